/*
 * Connects node 1 to node 2 through a weight matrix with four times as many rows as node 2 is
 * wide, which matches the four LSTM gates. It registers itself with both layers when constructed.
 * After initialize, forward multiplies the node 1 activations by the weights. backward computes
 * the weight derivatives, saves the previous ones and passes derivatives down to node 1.
 * Derivatives and weights are exchanged with outside maps under the getKey string, and
 * updateParameters adds the stored derivative to the weights.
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

/** This EDGE connects two layers,
 implements the feed-forward procedure,
 and holds the appropriate weight parameters. */
public class LstmEdge implements IEdge {
	private ILayer mNode1;
	private ILayer mNode2;
	private Adann.EdgeData mEdgeData;

	/**
	 * With node 2 width 10 and node 1 width 6, initialize requests 40 by 6 weights.
	 */
	protected IMatrix mWeights;

	/**
	 * Created lazily by backward with the shape of mWeights. Until then, collectDerivatives hands
	 * over null.
	 */
	private IMatrix mDeriv = null;
	private IMatrix mDerivOld = null;
	private IMatrix mForwardVals = null;
	private IMatrix mBackwardVals = null;

	/**
	 * Holds the edge's own settings until initialize merges them over the global ones.
	 */
	protected Adann.Hyperparams mWorkingHyperparams;


	public LstmEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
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
		// Layers named in and h1 give edge:lstm:in:h1. The prefix keeps this key distinct from a
		// feedforward edge between the same two layers.
		return "edge:lstm:" + mNode1.getName() + ":" + mNode2.getName();
	}

	@Override
	public ILayer getNode1() {
		return mNode1;
	}

	@Override
	public ILayer getNode2() {
		return mNode2;
	}

	@Override
	public void initialize(Adann.Hyperparams globalHyperparams) {
		// Edge settings override global ones. As in FeedforwardEdge, old buffers are freed here.
		mWorkingHyperparams = globalHyperparams.toBuilder().mergeFrom(mWorkingHyperparams).build();
		free();

		// Weight matrix converts from size of 1st node to 4 times the size of 2nd node
		// Thus matrix is (2nd length * 4) x (1st length)

		// Times 4 for the 4 LSTM gates
		mWeights = ModelUtil.initialize(mNode2.getWidth() * 4, 1, 1, mNode1.getWidth(),
				getHyperparams(), mNode1.getSize(), mNode2.getSize());
	}

	@Override
	public int[] computeOutputShape() {
		return null;
	}

	@Override
	public IMatrix forward() {
		if (mForwardVals == null) {
			// The same buffer is filled and returned on every call, so a caller keeping it sees it
			// overwritten by the next forward.
			mForwardVals = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
		}

		mNode1.getActivations().mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mForwardVals);
		return mForwardVals;
	}

	@Override
	public void backward(IMatrix upperDeriv) {
		// Rejects derivatives of the wrong size before any buffer is touched.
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

		// Must run before the next mult overwrites mDeriv, or the previous derivatives are lost.
		mDeriv.copyTo(mDerivOld);	// Keep the previous derivatives

		// Transposed node 1 activations times upperDeriv gives the derivative for all four gate
		// blocks at once.
		mNode1.getActivations().mult(upperDeriv, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, mDeriv);

		if (mBackwardVals == null) {
			mBackwardVals = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
		}

		// Multiplying by the transposed weights brings the four-times-wide derivative back to node
		// 1's side.
		upperDeriv.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, mBackwardVals);
		mNode1.accumulateDerivatives(mBackwardVals, false);
	}


	// Derivatives and parameter updating

	@Override
	public void collectDerivatives(DerivativeSet derivSet) {
		// Passes this edge's own matrix objects.
		derivSet.put(getKey(), new DerivativePair(mDeriv, mDerivOld, mWeights));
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
		paramSet.put(getKey(), mWeights.toProto());
	}

	@Override
	public void setParameters(Map<String, Adann.Matrix> paramSet) {
		final String k = getKey();

		if (!paramSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}

		// Buffers shaped for the old weights are dropped, and backward re-creates them when it
		// next runs.
		free();

		mWeights = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
	}

	@Override
	public void updateParameters(DerivativeSet derivSet) {
		final String k = getKey();
		if (!derivSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}

		// Replace old derivatives with the new ones.
		DerivativePair derivPair = derivSet.get(k);
		// When the set still holds this edge's own mDeriv object, there is nothing to copy.
		if (mDeriv != derivPair.mNewDeriv) {
			if (mDeriv == null) {
				mDeriv = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
			}
			derivPair.mNewDeriv.copyTo(mDeriv);
		}

		// The factor is 1.0f, so the stored derivative must already carry any step size and sign.
		mWeights.addi(mDeriv, 1.0f);
	}

	/** Drops references to data from previous matrix model. */
	@Override
	public void free() {
		mWeights = ModelUtil.ensureFreed(mWeights);

		mDeriv = ModelUtil.ensureFreed(mDeriv);
		mDerivOld = ModelUtil.ensureFreed(mDerivOld);
		mForwardVals = ModelUtil.ensureFreed(mForwardVals);
		mBackwardVals = ModelUtil.ensureFreed(mBackwardVals);
	}
}
