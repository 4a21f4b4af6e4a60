package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * Convolution-style layer: sums all incoming edge outputs, adds a per-depth bias, applies the
 * nonlinearity, then optionally pools. Only the bias is learned here; edge weights belong to the
 * edges.
 */
public class CnnLayer extends BaseLayer {

	private IMatrix mActivations;
	private IMatrix mActivationsWithoutPooling;

	/**
	 * Written by backward(); with pooling it is rebuilt from mDerivPooled by the pool-backward
	 * call, without pooling it is a plain copy.
	 */
	private IMatrix mDeriv;			// derivative is only part of objectives after pooling
									// this is dJ / dZ (Z = activation before pooling and nonlinearity)
	private IMatrix mDerivPooled;	// derivative that comes to cnn from the upper layers
									// this is dJ / dF (F = activations after pooling, i.e. the true output of the layer)

	private IMatrix mBias = null;
	private IMatrix mDerivBias;
	private IMatrix mDerivBiasOld;

	private IMatrix mDropoutMask;

	/**
	 * Filled by maxPool in forward() and read by maxPoolBackward in backward(), so backward() must
	 * follow a forward() on the same batch.
	 */
	private IMatrix mMaxIdx = null;

	/**
	 * True means the next accumulateDerivatives call overwrites mDerivPooled instead of adding to
	 * it.
	 */
	private boolean mResetedDeriv = true;
	private boolean mIgnoreNonlinearity = false;

	private int mPoolingHeight;
	private int mPoolingWidth;
	private int mPadW;
	private int mPadH;
	private int mStrideH;
	private int mStrideW;
	private Adann.CnnLayerData.PoolingMode mPoolMode;

	// other members describe the layer structure
	private int[] mInputDimensions;
	private int[] mOutputDimensions;

	public CnnLayer(Adann.LayerData layerData) {
		super(layerData);

		// read the configurable options
		mPoolMode = layerData.getCnn().getPoolingMode();
		// Pooling size, padding and stride are read only when pooling is on; with POOL_NONE they
		// stay 0 and are never used.
		if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
			// field 1 is the pooling height
			if (! ProtoUtil.hasField(layerData.getCnn(), 1))
				throw new IllegalArgumentException("Height was not defined in the protobuf file");
			mPoolingHeight = (int) layerData.getCnn().getHeight();

			// field 2 is the pooling width
			if (! ProtoUtil.hasField(layerData.getCnn(), 2))
				throw new IllegalArgumentException("Width was not defined in the protobuf file");
			mPoolingWidth = (int) layerData.getCnn().getWidth();

			mPadH = (int) layerData.getCnn().getPadH();
			mPadW = (int) layerData.getCnn().getPadW();

			mStrideH = (int) layerData.getCnn().getStrideH();
			mStrideW = (int) layerData.getCnn().getStrideW();
		}

		// the actual dimensions are read from the edges (as for all layers except
		// the DbnInputLayer)

	}

	@Override
	public String getKey() {
		return "layer:cnn:" + getName();
	}

	/***
	 * Initialization of CnnLayer checks that there is consistency between the
	 * dimension specified by edges and the actual input (it throws an exception
	 * if there is inconsistency)
	 * 
	 ***/
	@Override
	public void initialize(Adann.Hyperparams globalHyperparams) {
		super.initialize(globalHyperparams);

		mInputDimensions = null;
		// Edges that return a null shape are skipped. Every non-null shape must equal the first
		// one, otherwise the layer cannot sum the inputs element-wise.
		for (IEdge e : mIncomingEdges) {
			int[] shape = e.computeOutputShape();

			if (shape != null) {
				if (mInputDimensions == null) {
					mInputDimensions = shape;
				}

				if (!Arrays.equals(mInputDimensions, shape)) {
					throw new IllegalArgumentException(String.format("Inconsistent input dimension for layer %s",
							getName()));
				}
			}
		}

		// At least one edge must report a shape, or the layer has no dimensions at all.
		if (mInputDimensions == null) {
			throw new IllegalArgumentException(String.format("Couldn't compute the input dimension for layer %s",
					getName()));
		}

		// Pooling changes only width and height; depth and the fourth entry come over unchanged
		// from the input.
		mOutputDimensions = mInputDimensions.clone();
		if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
			int[] arr = MathUtil.getPoolDimension(mInputDimensions[0], mInputDimensions[1], mPoolingWidth,
					mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH);
			mOutputDimensions[0] = arr[0];
			mOutputDimensions[1] = arr[1];
		}
		mDimensions = mOutputDimensions.clone();

		// Flattening folds width*height*depth into the first dimension, e.g. 4x4x8 becomes
		// 128x1x1. mOutputDimensions keeps the unflattened shape so backward() can reshape the
		// derivative back.
		if (mLayerData.getCnn().getFlatten()) {
			mDimensions[0] *= mDimensions[1] * mDimensions[2];
			mDimensions[1] = 1;
			mDimensions[2] = 1;
		}

		// Frees any buffers from an earlier run before the bias is created, so a re-initialize
		// starts with fresh state.
		free();

		// One bias value per input channel (depth), added in forward() through addBiasDepthi.
		mBias = ModelUtil.initialize(1, 1, mInputDimensions[2], 1, getHyperparams(), 1.0f, 0.0f);
		// number of weights don't need to be initialized (we don't need to
		// learn them, only need to make sure the sumchannels* parameters are
		// such that dimensionality is preserved
	}

	@Override
	public void forward(boolean isTraining) {
		// First accumulate the inputs (= W*X+b) from all edges,add bias, and apply nonlinearity
		boolean initialized = false;
		for (IEdge e : mIncomingEdges) {
			IMatrix act = e.forward();

			// on multiple input edges, all input dimensions should agree
			if (act.getWidth() != mInputDimensions[0] || act.getHeight() != mInputDimensions[1]
					|| act.getDepth() != mInputDimensions[2]) {
				throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
			}

			// The first edge sets the buffer shape and is copied; the others are added on top, so
			// the result is the sum over all edges.
			if (!initialized) {
				mActivationsWithoutPooling = ModelUtil.ensureShape(mActivationsWithoutPooling, act.shape());
				act.copyTo(mActivationsWithoutPooling);
				initialized = true;
			} else {
				mActivationsWithoutPooling.addi(act, 1.0f);
			}

		}
		mActivationsWithoutPooling.addBiasDepthi(mBias);
		ModelUtil.applyNonlinearity(mActivationsWithoutPooling, getHyperparams());

		// only compute the max index if we actually want to do max pooling,
		// otherwise copy direcly the values
		if (mPoolMode == Adann.CnnLayerData.PoolingMode.POOL_NONE) {
			mActivations = ModelUtil.ensureShape(mActivations, mActivationsWithoutPooling.shape());
			mActivationsWithoutPooling.copyTo(mActivations);
		} else {
			// 1x1x1x1 placeholders; the pooling calls are given these and write the pooled results
			// into them.
			if (mMaxIdx == null) {
				mMaxIdx = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 });
			}
			if (mActivations == null) {
				mActivations = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 });
			}

			switch (mPoolMode) {
				case POOL_MAX:
					mActivationsWithoutPooling.maxPool(mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH,
							mMaxIdx, mActivations);
					break;
				case POOL_AVG:
					mActivationsWithoutPooling.averagePool(mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW,
							mStrideH, mActivations);
					break;
				default:
					throw new UnsupportedOperationException("Not implemented pooling mode: " + mPoolMode.toString());
			}
		}

		// TODO: properly implement
		// apply dropout on the output (i,e. multiply the appropriate cells with 0.)
		final float dropoutRate = getDropout();
		// Training multiplies by a random 0/1 mask that is kept for backward(); at test time every
		// output is scaled by 1 - rate, e.g. rate 0.25 gives a factor of 0.75.
		if (dropoutRate > 0) {
			if (isTraining) {
				// *during training* choose randomly which neurons to drop
				// that is assuming here that mActivations are arranged in one column 
				// (i.e. each sample has just 1 activation... this is wrong)
				// TODO we need to modify CNN to support multiple input samples arranged in columns
				mDropoutMask = ModelUtil.ensureShape(mDropoutMask, mActivations.shape());
				mDropoutMask.randUniform(0f, 1f); // randomly-initiate matrix
				mDropoutMask.greaterThani(dropoutRate); // will set 1's where
														// drop rate < value,
														// and 0 otherwise
				mActivations.multi(mDropoutMask);
			} else {
				// *during testing* we need to drop neurons for all activations,
				// so we drop proportionally according to the rate
				mActivations.multi(1f - dropoutRate);
			}
		}

		// The output dimension is depth=1 x width = sample dimension x height = 1
		// and each sample is represented in one column
		if (mLayerData.getCnn().getFlatten()) {
			// Shape becomes (values per sample, 1, 1, sample count), so each sample ends up as one
			// column for the next layers.
			mActivations.reshape(new int[] { mActivations.getSampleDim(), 1, 1, mActivations.getSampleCount() });
		}
	}

	/**
	 * Backpropagating CNN is little bit difficult because of pooling (which
	 * most of the time can get compressed into a 3D matrix mActivations) ==>
	 * But we could keep the reverse relation from mActivations backward to
	 * mDeriv
	 */
	@Override
	public void backward() {
		// every row in mActivations is an output neuron, and every column in mActivations corresponds to an example
		if (!mDerivPooled.sameDims(mActivations, false)) {
			throw new IllegalArgumentException(String.format("Inconsistent dims between mActivations and deriv in layer %s", getName()));
		}

		// reshape deriv
		if (mLayerData.getCnn().getFlatten()) {
			assert (mDerivPooled.getSampleDim() == mOutputDimensions[0]*mOutputDimensions[1]*mOutputDimensions[2]);
			// Restores the width x height x depth layout taken from mOutputDimensions, which is
			// what the pool-backward routines expect.
			mDerivPooled.reshape(new int[] { mOutputDimensions[0], mOutputDimensions[1], mOutputDimensions[2], mDerivPooled.getSampleCount() });
		}
		
		// mask the derivative for the droposed units
		if (getDropout() > 0) {
			// only pass non-dropped weights back
			mDerivPooled.multi(mDropoutMask);
		}

		if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {

			// hope that it won't resize as matrix changes
			if (mDeriv == null) {
				mDeriv = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 });
			}

			switch (mPoolMode) {
				case POOL_MAX:
					mDerivPooled.maxPoolBackward(mInputDimensions[0], mInputDimensions[1],
							mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH, mMaxIdx, mDeriv);
					break;

				case POOL_AVG:
					mDerivPooled.averagePoolBackward(mInputDimensions[0], mInputDimensions[1],
							mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH, mDeriv);
					break;

				default:
					throw new UnsupportedOperationException("Not implemented pooling mode: " + mPoolMode.toString());
			}
		} else {
			// nobody uses here derivPooled so if there is no pooling just copy
			// derivPooled into deriv
			mDeriv = ModelUtil.ensureShape(mDeriv, mDerivPooled.shape());
			mDerivPooled.copyTo(mDeriv);

		}

		// backpropagate nonlinearity
		// we have to remember to back-propagate it wrt. mActivationsWithoutPooling (which are Z != F)
		if (!mIgnoreNonlinearity) {
			if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
				ModelUtil.applyNonlinearityDeriv(mActivationsWithoutPooling, getHyperparams(), mDeriv);
			} else {
				ModelUtil.applyNonlinearityDeriv(mActivations, getHyperparams(), mDeriv);
			}
		}

		// now backpropagate the derivatives for all edges
		for (IEdge e : mIncomingEdges) {
			// Every incoming edge gets the same dJ/dZ, matching the sum taken in forward().
			assert (e.getNode2() == this);
			e.backward(mDeriv);
		}

		if (mDerivBias == null) {
			if (mBias == null) {
				throw new IllegalArgumentException("mBias can only be read after running forward at least once first");
			}
			mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0f);
		}
		
		if (mDerivBiasOld == null) {
			mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0f);
		}
		
		// update bias
		mDerivBias.copyTo(mDerivBiasOld);
		// Sums over width, height and samples, giving one value per depth, which matches the shape
		// of mBias.
		mDeriv.sum(new boolean[] { true, true, false, true }, mDerivBias);	
	}

	@Override
	public void backward(IMatrix deriv) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}

	@Override
	public IMatrix getActivations() {
		return mActivations;
	}

	@Override
	public void resetDerivatives() {
		mResetedDeriv = true;
	}

	@Override
	public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {

		// The first call after resetDerivatives sets the derivative and the nonlinearity flag;
		// later calls add to it and must use the same flag.
		if (mResetedDeriv) {
			mDerivPooled = ModelUtil.ensureShape(mDerivPooled, upperDeriv.shape());
			upperDeriv.copyTo(mDerivPooled);
			mIgnoreNonlinearity = ignoreNonlinearity;
			mResetedDeriv = false;
		} else {
			mDerivPooled.addi(upperDeriv, 1.0f);
			if (mIgnoreNonlinearity != ignoreNonlinearity) {
				throw new IllegalArgumentException("Inconsistent in ignoring the nonlinearity");
			}
		}

	}

	/**
	 * Collect from CnnLayer only the derivative for the bias
	 */
	@Override
	public void collectDerivatives(DerivativeSet derivSet) {
		if (mBias == null) {
			throw new IllegalArgumentException("mBias is equal to null");
		}

		derivSet.put(getKey(), new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
	}

	@Override
	public void collectParameters(Map<String, Adann.Matrix> paramSet) {
		if (mBias == null) {
			throw new IllegalArgumentException("mBias is equal to null");
		}
		paramSet.put(getKey(), mBias.toProto());
	}

	@Override
	public void setParameters(Map<String, Adann.Matrix> paramSet) {
		final String k = getKey();
		if (!paramSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
		}

		// free() also drops the cached activations and derivatives, so a forward pass is needed
		// before backward().
		free();
		mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
	}

	@Override
	public void updateParameters(DerivativeSet derivSet) {
		final String k = getKey();
		if (!derivSet.containsKey(k)) {
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		}
		
		DerivativePair derivPair = derivSet.get(k);
		
		// When the set still holds this layer's own matrix there is nothing to copy; otherwise the
		// external derivative is copied into mDerivBias.
		if (mDerivBias != derivPair.mNewDeriv) {
		    // copy only if explicitly instructed to do so
            if (mDerivBias == null) {
                // create a new matrix with the same dimension as the old one
                mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
            }
            derivPair.mNewDeriv.copyTo(mDerivBias);
		}
		
		// The derivative is added as it is, so any sign or learning-rate scaling must already be
		// in it.
		mBias.addi(mDerivBias, 1.0f);
	}

	@Override
	public void free() {
		mActivations = ModelUtil.ensureFreed(mActivations);
		mActivationsWithoutPooling = ModelUtil.ensureFreed(mActivationsWithoutPooling);
		mDeriv = ModelUtil.ensureFreed(mDeriv);
		mDerivPooled = ModelUtil.ensureFreed(mDerivPooled);
		mBias = ModelUtil.ensureFreed(mBias);
		mDerivBias = ModelUtil.ensureFreed(mDerivBias);
		mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
		mDropoutMask = ModelUtil.ensureFreed(mDropoutMask);
		mMaxIdx = ModelUtil.ensureFreed(mMaxIdx);
	}
}
