package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

/**
 * Fully connected layer: concatenates its depth-1 inputs, multiplies them by mWeights, then adds a
 * bias and applies the nonlinearity.
 */
public class DbnOutputLayer extends BaseLayer {

	public static final String WEIGHT_KEY = ":weights";
	public static final String BIAS_KEY = ":bias";

	private IMatrix mConcatInput = null;
	private IMatrix mActivations;
	private IMatrix mBias;
	private IMatrix mWeights = null;

	private IMatrix mDerivBias = null;
	private IMatrix mDerivBiasOld = null;

	private IMatrix mDerivWeights = null;
	private IMatrix mDerivWeightsOld = null;

	private boolean mIgnoreNonlinearity;

	// this is just kind of "backup"; data we might need during computation to
	// compute derivatives if we did modify mConcatInput
	private IMatrix mInput = null;

	public DbnOutputLayer(Adann.LayerData layerData) {
		super(layerData);
		// since the DbnOutputLayer is fully-connected, we can read its
		// dimension now
		mDimensions = ModelUtil.readProtoDimensions(layerData.getDbnOutput().getDimensionsList(), getName());
	}

	@Override
	public String getKey() {
		return "layer:dbn_output:" + getName();
	}

	@Override
	public void initialize(Adann.Hyperparams globalHyperparams) {
		super.initialize(globalHyperparams);

		free();
		// With adaptDepth() the bias has depth 1 no matter what the configured depth is.
		int myDepth = adaptDepth() ? 1 : getDepth();
		mBias = ModelUtil.initialize(getWidth(), getHeight(), myDepth, 1, getHyperparams(), 1.0f, 0.0f);

	}

	@Override
	public void forward(boolean isTraining) {
		// First concatenate the inputs from all edges
		boolean initialized = false;
		for (IEdge e : mIncomingEdges) {
			IMatrix act = e.forward();

			// only inputs of depth 1 are accepted
			if (act.getDepth() != 1 || getDepth() != 1) {
				throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
			}
			if (!initialized) {
				// The first edge's activations set the shape; later ones are appended to them.
				mConcatInput = ModelUtil.ensureShape(mConcatInput, act.shape());
				act.copyTo(mConcatInput);
				initialized = true;
			} else {
				// Each further edge's features are appended to the first edge's, so the weight
				// rows follow the order of mIncomingEdges.
				mConcatInput.concatenatei(act);
			}
		}

		mInput = ModelUtil.ensureShape(mInput, mConcatInput.shape());
		mConcatInput.copyTo(mInput);

		mActivations = ModelUtil.ensureShape(mActivations, new int[] { getWidth(), 1, 1, mConcatInput.getSampleCount() });

		// Weights are created lazily on the first forward(), since the feature count (the
		// concatenated input width) is unknown before it.
		if (mWeights == null) {
			mWeights = ModelUtil.initialize(getWidth(), 1, 1, mConcatInput.getWidth(), getHyperparams(), 1.0f, 0.0f);
		}

		// if incoming activation is of shape: width = numfeature, height =
		// sampleCount
		// mWeights should be: Width = numunits, height = numfeature
		// activation = act*weights (matrix multiplication)
		mConcatInput.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mActivations);

		mActivations.addBiasi(mBias);
		ModelUtil.applyNonlinearity(mActivations, getHyperparams());
	}

	@Override
	public void backward() {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}


	@Override
	public void backward(IMatrix topDeriv) {
		
		if (mDerivBias == null) {
			mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0f);
		}
		
		if (mDerivBiasOld == null) {
			mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0f);
		}

		if (mDerivWeights == null) {
			mDerivWeights = MatrixFactory.getFactory().createMatrix(mWeights.shape(), 0f);
		}

		if (mDerivWeightsOld == null) {
			mDerivWeightsOld = MatrixFactory.getFactory().createMatrix(mDerivWeights.shape(), 0f);
		}
		if (!mIgnoreNonlinearity) {
			ModelUtil.applyNonlinearityDeriv(mActivations, getHyperparams(), topDeriv);
		}

		// update bias
		mDerivBias.copyTo(mDerivBiasOld);
		// Summing over the sample dimension only gives one bias gradient per unit.
		topDeriv.sum(new boolean[] { false, false, false, true }, mDerivBias);

		// update weights
		mDerivWeights.copyTo(mDerivWeightsOld);
		// "~" means we take the transpose of the left matrix, not the transpose
		// of the full expression
		mConcatInput.mult(topDeriv, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, mDerivWeights);
		
		// mDerivWeights has to be multiplied by #samples and divided by batch size ... but both just happens to cancel out
	}

	@Override
	public IMatrix getActivations() {
		return mActivations;
	}

	@Override
	public void resetDerivatives() {
	}

	@Override
	public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
		// Only the flag is stored; the derivative itself comes in later through
		// backward(topDeriv).
		mIgnoreNonlinearity = ignoreNonlinearity;
	}

	/**
	 * Collect from DbnOutputLayer both the derivative for bias and the weights
	 */
	@Override
	public void collectDerivatives(DerivativeSet derivSet) {
		derivSet.put(getKey() + BIAS_KEY, new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
		derivSet.put(getKey() + WEIGHT_KEY, new DerivativePair(mDerivWeights, mDerivWeightsOld, mWeights));
	}

    @Override
    public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams) {
        // Bias and weights are both registered under the layer's working hyperparameters.
        hyperparams.put(getKey() + BIAS_KEY, mWorkingHyperparams);
        hyperparams.put(getKey() + WEIGHT_KEY, mWorkingHyperparams);
    }

	@Override
	public void collectParameters(Map<String, Adann.Matrix> paramSet) {
		// Parameters that were never created are left out, e.g. weights before the first
		// forward().
		if (mBias != null) {
			paramSet.put(getKey() + BIAS_KEY, mBias.toProto());
		}

		if (mWeights != null) {
			paramSet.put(getKey() + WEIGHT_KEY, mWeights.toProto());
		}
	}

	@Override
	public void setParameters(Map<String, Adann.Matrix> paramSet) {
		// Reloading frees everything first, so derivatives and activations have to be rebuilt by a
		// forward and a backward pass.
		free();

		String k = getKey() + BIAS_KEY;
		if (!paramSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
		}
		mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));

		k = getKey() + WEIGHT_KEY;
		if (!paramSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
		}
		mWeights = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
	}

	@Override
	public void updateParameters(DerivativeSet derivSet) {

		// bias
		String k = getKey() + BIAS_KEY;
		if (!derivSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}
		DerivativePair derivPair = derivSet.get(k);
		// Copies only when the set holds a different matrix; when it holds mDerivBias itself the
		// update uses it directly.
		if (mDerivBias != derivPair.mNewDeriv) { // only copy if explicitly instructed to do so
            if (mDerivBias == null) {
                // create a new matrix with the same dimension as the old one
                mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
            }
            derivPair.mNewDeriv.copyTo(mDerivBias);
		}
		// w = w + eta*deriv
		mBias.addi(mDerivBias, 1.0f);

		// weights
		k = getKey() + WEIGHT_KEY;

		if (!derivSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}
		derivPair = derivSet.get(k);
		if (mDerivWeights != derivPair.mNewDeriv) { // only copy if explicitly instructed to do so
            if (mDerivWeights == null) {
                // create a new matrix with the same dimension as the old one
                mDerivWeights = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
            }
            derivPair.mNewDeriv.copyTo(mDerivWeights);
		}
		// w = w + eta*deriv
		mWeights.addi(mDerivWeights, 1.0f);

	}

	@Override
	public void free() {
		mActivations = ModelUtil.ensureFreed(mActivations);
		mInput = ModelUtil.ensureFreed(mInput);
		mConcatInput = ModelUtil.ensureFreed(mConcatInput);

		mBias = ModelUtil.ensureFreed(mBias);
		mWeights = ModelUtil.ensureFreed(mWeights);

		mDerivBias = ModelUtil.ensureFreed(mDerivBias);
		mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
		
		mDerivWeights = ModelUtil.ensureFreed(mDerivWeights);
		mDerivWeightsOld = ModelUtil.ensureFreed(mDerivWeightsOld);
	}
}
