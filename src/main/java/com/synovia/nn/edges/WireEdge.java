/*
 * Passes the node 1 activations to node 2 unchanged, with no weights, and passes derivatives from
 * above straight down to node 1. Every derivative and parameter method does nothing, so this edge
 * never adds an entry to a derivative or parameter map.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

/** This edge connects two layers and passes
	node 1 activations through unchanged. It holds no weight parameters. */
public class WireEdge implements IEdge {
	private ILayer mNode1;
	private ILayer mNode2;
	private Adann.EdgeData mEdgeData;

	/**
	 * forward reshapes this output buffer to match node 1 and reuses it on later calls.
	 */
	private IMatrix mForwardVals = null;

	protected Adann.Hyperparams mWorkingHyperparams;


	public WireEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
		mNode1 = node1;
		mNode2 = node2;
		mEdgeData = Adann.EdgeData.newBuilder().mergeFrom(edgeData).build();
		mWorkingHyperparams = edgeData.getHyperParams().toBuilder().build();

		mNode1.addOutgoingEdge(this);
		mNode2.addIncomingEdge(this);
	}

	// From IEdge iface
	@Override
	public String getKey() {
		return "edge:wire:" + mNode1.getName() + ":" + mNode2.getName();
	}

	public ILayer getNode1() {
		return mNode1;
	}

	public ILayer getNode2() {
		return mNode2;
	}

	@Override
	public void initialize(Adann.Hyperparams globalHyperparams) {
		// Only the hyperparameters are merged, because the edge has no weights to build and no
		// buffers to free.
		mWorkingHyperparams = globalHyperparams.toBuilder().mergeFrom(mWorkingHyperparams).build();
	}

	public int[] computeOutputShape() {
		return null;
	}

	@Override
	public IMatrix forward() {
		IMatrix m = mNode1.getActivations();

		// The buffer is resized whenever node 1's activation shape changes. forward then returns a
		// copy, not node 1's own matrix.
		mForwardVals = ModelUtil.ensureShape(mForwardVals, m.shape());
		m.copyTo(mForwardVals);

		return mForwardVals;
	}

	@Override
	public void backward(IMatrix upperDeriv) {
		// The derivative is handed on unchanged because the forward pass is an identity copy.
		mNode1.accumulateDerivatives(upperDeriv, false);
	}



	// Derivatives and parameter updating

	@Override
	public void collectDerivatives(DerivativeSet derivSet) {
		// Do nothing
	}

	@Override
	public Adann.Hyperparams getHyperparams() {
		return mWorkingHyperparams;
	}

	@Override
	public Adann.EdgeData getEdgeData() {
		return mEdgeData;
	}

	@Override
	public void collectParameters(Map<String, Adann.Matrix> paramSet) {
		// Do nothing
	}

	/**
	 * Unlike the weighted edges, a missing key does not throw here.
	 */
	@Override
	public void setParameters(Map<String, Adann.Matrix> paramSet) {
		// Do nothing
	}

	@Override
	public void updateParameters(DerivativeSet derivSet) {
		// Do nothing
	}

	/** Drops references to data from previous matrix model. */
	@Override
	public void free() {
		mForwardVals = ModelUtil.ensureFreed(mForwardVals);
	}
}
