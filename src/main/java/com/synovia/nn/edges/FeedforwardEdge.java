/*
 * Connects a lower layer (node 1) to an upper layer (node 2) through a weight matrix, and
 * registers itself with both layers when constructed. initialize merges the hyperparameters and
 * builds the weights. forward multiplies the node 1 activations by the weights. backward computes
 * the weight derivatives, keeps the previous ones and sends derivatives down to node 1. The
 * derivative and parameter methods exchange matrices with outside maps under the getKey string, so
 * backward has to run before derivatives are collected.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

/** This edge connects two layers,
	implements the feed-forward procedure,
	and holds the appropriate weight parameters. */
public class FeedforwardEdge implements IEdge {
	private ILayer mNode1;
	private ILayer mNode2;
	private Adann.EdgeData mEdgeData;

	/**
	 * Null until initialize or setParameters runs, and forward, backward and updateParameters all
	 * read it.
	 */
	protected IMatrix mWeights = null;

	/**
	 * This holds the latest weight derivatives and mDerivOld holds the previous ones, both shaped
	 * like mWeights and created lazily by backward.
	 */
	private IMatrix mDeriv = null;
	private IMatrix mDerivOld = null;
	private IMatrix mForwardVals = null;
	private IMatrix mBackwardVals = null;

	/**
	 * Starts as the edge's own hyperparameters, and initialize later places them over the global
	 * ones.
	 */
	protected Adann.Hyperparams mWorkingHyperparams;


	public FeedforwardEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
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
		// Layers named in and h1 give edge:feedforward:in:h1, and saved parameters are found again
		// only under that exact key.
		return "edge:feedforward:" + mNode1.getName() + ":" + mNode2.getName();
	}

	public ILayer getNode1() {
		return mNode1;
	}

	public ILayer getNode2() {
		return mNode2;
	}

	@Override
	public void initialize(Adann.Hyperparams globalHyperparams) {
		// The global set is the base and the edge's settings are merged on top, so a value set on
		// the edge replaces the global one.
		mWorkingHyperparams = globalHyperparams.toBuilder().mergeFrom(mWorkingHyperparams).build();

		// Drops derivative and output buffers sized for the old weights before new weights of
		// possibly new widths are built.
		free();

		// Weight matrix converts from the size of 1st node to size of 2nd node
		// Thus matrix is (2nd length) x (1st length)
		mWeights = ModelUtil.initialize(mNode2.getWidth(), 1, 1, mNode1.getWidth(),
			getHyperparams(), mNode1.getSize(), mNode2.getSize());
	}

	public int[] computeOutputShape() {
		return null;
	}

	public IMatrix forward() {

		// TODO: Figure out dimensions
		if (mForwardVals == null) {
			// The same buffer is filled and returned on every call, so a result kept by a caller
			// is overwritten by the next forward.
			mForwardVals = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
		}

		mNode1.getActivations().mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mForwardVals);
		return mForwardVals;
	}

	public void backward(IMatrix upperDeriv) {
		if (upperDeriv.getWidth() != mWeights.getWidth()) {
			throw new IllegalArgumentException(String.format("Inconsistent dimension between derivatives (%d) " +
				"and number of nodes (%d)", upperDeriv.getWidth(), mWeights.getWidth()));
		}

		// Lazy init
		if (mDeriv == null) {
			mDeriv = MatrixFactory.getFactory().createMatrix(mWeights.shape(), 0.0f);
		}

		// Lazy init
		if (mDerivOld == null) {
			mDerivOld = MatrixFactory.getFactory().createMatrix(mDeriv.shape(), 0.0f);
		}

		// Must come before the mult below, which overwrites mDeriv, or the previous derivatives
		// would be lost.
		mDeriv.copyTo(mDerivOld);	// Keep the previous derivatives

		// Transposed node 1 activations times upperDeriv gives the weight derivative.
		mNode1.getActivations().mult(upperDeriv, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, mDeriv);

		// TODO: Figure out dimensions
		if (mBackwardVals == null) {
			mBackwardVals = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
		}

		// upperDeriv times the transposed weights maps the derivative back to node 1's side before
		// node 1 accumulates it.
		upperDeriv.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, mBackwardVals);
		mNode1.accumulateDerivatives(mBackwardVals, false);
	}



	// Derivatives and parameter updating

	public void collectDerivatives(DerivativeSet derivSet) {
		// Passes this edge's own matrix objects, and before any backward call mDeriv and mDerivOld
		// are still null.
		derivSet.put(getKey(), new DerivativePair(mDeriv, mDerivOld, mWeights));
	}

	public Adann.Hyperparams getHyperparams() {
		return mWorkingHyperparams;
	}

	public Adann.EdgeData getEdgeData() {
		return mEdgeData;
	}

	public void collectParameters(Map<String, Adann.Matrix> paramSet) {
		paramSet.put(getKey(), mWeights.toProto());
	}

	public void setParameters(Map<String, Adann.Matrix> paramSet) {
		final String k = getKey();

		if (!paramSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}

		// Derivative buffers shaped for the old weights go too, and backward re-creates them
		// lazily.
		free();

		mWeights = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
	}

	public void updateParameters(DerivativeSet derivSet) {
		final String k = getKey();
		if (!derivSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}

		// Replace old derivatives with the new ones.
		DerivativePair derivPair = derivSet.get(k);
		// When the set already holds this very mDeriv object, its contents are current and the
		// copy is skipped.
		if (mDeriv != derivPair.mNewDeriv) {
			if (mDeriv == null) {
				mDeriv = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
			}
			derivPair.mNewDeriv.copyTo(mDeriv);
		}

		// The factor is 1.0f, so any step size or sign has to be folded into the derivative
		// already.
		mWeights.addi(mDeriv, 1.0f);
	}

	/** Drops references to data from previous matrix model. */
	public void free() {
		mWeights = ModelUtil.ensureFreed(mWeights);

		mDeriv = ModelUtil.ensureFreed(mDeriv);
		mDerivOld = ModelUtil.ensureFreed(mDerivOld);
		mForwardVals = ModelUtil.ensureFreed(mForwardVals);
		mBackwardVals = ModelUtil.ensureFreed(mBackwardVals);
	}
}
