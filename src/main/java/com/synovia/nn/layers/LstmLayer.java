package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an LSTM layer over time slices stored along depth. Height must be 1, and width D is the
 * hidden size.
 */
public class LstmLayer extends BaseLayer {
	private static final Logger LOG = LoggerFactory.getLogger(LstmLayer.class);

	public static final String WEIGHT_KEY = ":w_prime";
	public static final String BIAS_KEY = ":bias";

	// The ifog matrices hold the 4 LSTM components i-gate, f-gate, o-gate, g-layer stacked along the width
	private IMatrix mActivations;
	private IMatrix mActivationsIfog;
	private IMatrix mIfog;
	private IMatrix mC;
	private IMatrix mDeriv;
	private IMatrix mIfogDeriv;

	private IMatrix mBias;
	private IMatrix mDerivBias;
	private IMatrix mDerivBiasOld;

	private IMatrix mRecurrentWeight; // Recurrent Weight/Matrix: dim = 4D \times
										// D
	private IMatrix mDerivRecurrentWeight;
	private IMatrix mDerivRecurrentWeightOld;

	// True when the next accumulated derivative replaces the stored one instead of being added
	private boolean mResetedDeriv = true;

	// Whether the accumulated derivatives ignore the nonlinearity; must be consistent across accumulations
	private boolean mIgnoreNonlinearity = false;

	// Field unique to LayerData.Rnn:
	private Adann.Hyperparams mHyperparamsBias;
	private Adann.Hyperparams mHyperparamsWeights;

	public LstmLayer(Adann.LayerData layerData) {
		super(layerData);

		mDimensions = ModelUtil.readProtoDimensions(layerData.getLstm().getDimensionsList(), getName());
		if (getHeight() != 1)
			throw new IllegalArgumentException(String.format(
					"LstmLayer currently only support height = 1. Layer name = %s", getName()));

		// The depth is adapted to the data (time-series length), so the configured depth is reset to 1
		if (getDepth() != 1) {
			LOG.info("LstmLayer has its depth adapted to the data, therefore user doesn't need to set its depth");
			LOG.info(String.format("Depth specified as %d, now being reset to 1.", getDepth()));
			// Index 2 is depth. It is fixed to 1 here because forward takes the real time length
			// from the input edges.
			mDimensions[2] = 1;
		}

		// Extract hyperparmeters
		mHyperparamsBias = Adann.Hyperparams.newBuilder().build();
		// Field numbers 2 and 3 of the LSTM layer data are checked for presence, so an empty message
		// is kept when a field is absent.
		if (ProtoUtil.hasField(layerData.getLstm(), 2))
			mHyperparamsBias = mHyperparamsBias.toBuilder().mergeFrom(layerData.getLstm().getHyperParamsBias()).build();
		mHyperparamsWeights = Adann.Hyperparams.newBuilder().build();
		if (ProtoUtil.hasField(layerData.getLstm(), 3))
			mHyperparamsWeights = mHyperparamsWeights.toBuilder().mergeFrom(layerData.getLstm().getHyperParamsWeights())
					.build();
	}

	@Override
	public String getKey() {
		// Parameter, derivative and hyperparam maps all key on this prefix plus BIAS_KEY or
		// WEIGHT_KEY, so it must stay unique per layer name.
		return "layer:LSTM:" + getName();
	}

	@Override
	public void initialize(Adann.Hyperparams hyperparams) {
		super.initialize(hyperparams);
		// mergeFrom lets the values set on this layer win over the working hyperparams. Fields
		// that are not set fall back to them.
		mHyperparamsBias = mWorkingHyperparams.toBuilder().mergeFrom(mHyperparamsBias).build();
		mHyperparamsWeights = mWorkingHyperparams.toBuilder().mergeFrom(mHyperparamsWeights).build();

		// free releases any earlier parameters and buffers before new ones are allocated. The same
		// happens in setParameters.
		free();
		// Each LSTM gate has dimension D = width ==> 4D rows for all the 4 gates
		mBias = ModelUtil.initialize(getWidth() * 4, 1, 1, 1, mHyperparamsBias, 1, 0);
		mRecurrentWeight = ModelUtil.initialize(getWidth() * 4, 1, 1, getWidth(), mHyperparamsWeights, getWidth(),
				getWidth());

		// This check runs after allocation. A layer that fails it still holds freshly allocated
		// parameters.
		if (!adaptDepth()) {
			throw new IllegalArgumentException("LstmLayer has to have adaptDepth=true. ");
		}
	}

	@Override
	public void forward(boolean isTraining) {

		// Collect activations from all input edges and sum them up
		boolean initialized = false;
		for (IEdge e : mIncomingEdges) {
			// All edges pushing to this layer must have the same shape; last dim is sampleCount (convention)
			IMatrix act = e.forward();
			// Each edge must deliver all four gate channels, 4 x width wide. Depth (time length)
			// and sample count come from the edge, and the first edge fixes them.
			if (act.getWidth() != 4 * getWidth() || act.getHeight() != getHeight())
				throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));

			if (!initialized) {
				// The first edge is copied and later edges are added. The buffers are only
				// reshaped when the incoming shape changes.
				mActivationsIfog = ModelUtil.ensureShape(mActivationsIfog, act.shape());
				mIfog = ModelUtil.ensureShape(mIfog, mActivationsIfog.shape());
				mActivations = ModelUtil.ensureShape(mActivations, new int[] { getWidth(), getHeight(), act.getDepth(),
						act.getSampleCount() });
				mC = ModelUtil.ensureShape(mC, mActivations.shape());

				act.copyTo(mActivationsIfog);
				initialized = true;
			} else {
				mActivationsIfog.addi(act, 1);
			}
		}

		// localC starts at zero and carries the cell state from one slice to the next. The first
		// lstmCi call therefore sees no previous cell.
		IMatrix localC = MatrixFactory.getFactory().createMatrix(
				new int[] { getWidth(), getHeight(), 1, mActivations.getSampleCount() }, 0f);
		IMatrix localH = MatrixFactory.getFactory().createMatrix(
				new int[] { getWidth(), getHeight(), 1, mActivations.getSampleCount() }, 0f);
		IMatrix actSlice = MatrixFactory.getFactory().createMatrix(
				new int[] { getWidth(), getHeight(), 1, mActivations.getSampleCount() }, 0f);

		IMatrix matSlice0 = mActivationsIfog.getSliceDepth(0);
		matSlice0.addBiasi(mBias);
		matSlice0.lstmNonlinearityi();
		// Save to derivatives matrix for backpropagation
		mIfog.setSliceDepth(matSlice0, 0);

		// Compute the cell state: element-wise
		localC.lstmCi(matSlice0);
		mC.setSliceDepth(localC, 0);

		// Compute the hidden output
		localC.copyTo(localH);
		localH.lstmHi(matSlice0);
		mActivations.setSliceDepth(localH, 0);

		IMatrix tmpIfog = MatrixFactory.getFactory().createMatrix(matSlice0.shape());
		// Only slices from t = 1 on get a recurrent term: the hidden output of slice t-1 times
		// mRecurrentWeight (D wide to 4D wide) is added to this slice's input before the bias and
		// nonlinearity. Slice 0 has no previous output.
		for (int t = 1; t < mActivationsIfog.getDepth(); t++) {
			mActivations.getSliceDepth(t - 1, actSlice);

			actSlice.mult(mRecurrentWeight, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, tmpIfog);
			// matSlice0 is reused as the buffer for every slice. The nonlinearity runs in place on
			// this copy, so mActivationsIfog keeps the raw summed edge input.
			mActivationsIfog.getSliceDepth(t, matSlice0);
			matSlice0.addi(tmpIfog, 1);
			matSlice0.addBiasi(mBias);
			matSlice0.lstmNonlinearityi();
			// Save to derivatives matrix for backpropagation
			mIfog.setSliceDepth(matSlice0, t);

			localC.lstmCi(matSlice0);
			mC.setSliceDepth(localC, t);

			localC.copyTo(localH);
			localH.lstmHi(matSlice0);
			mActivations.setSliceDepth(localH, t);
		}
		localC.free();
		localH.free();
		actSlice.free();
		matSlice0.free();
		tmpIfog.free();
	}

	@Override
	public void backward() {
		// Derivatives are accumulated by addition, therefore the shape of deriv and activations must match
		if (!mDeriv.sameDims(mActivations, true)) {
			throw new IllegalArgumentException(String.format("Inconsistent dims between activations and deriv in layer %s",
					getName()));
		}

		int T = mActivations.getDepth();
		// One slice would leave the recurrent weight with no derivative, so at least two time
		// slices are required.
		if (T < 2) {
			throw new IllegalArgumentException(String.format(
					"The length of the time-series must be larger than 1. Layer: %s", getName()));
		}

		mDerivRecurrentWeight = ModelUtil.ensureShape(mDerivRecurrentWeight, mRecurrentWeight.shape());
		mDerivRecurrentWeightOld = ModelUtil.ensureShape(mDerivRecurrentWeightOld, mRecurrentWeight.shape());
		mIfogDeriv = ModelUtil.ensureShape(mIfogDeriv, new int[] { getWidth() * 4, getHeight(),
				mActivations.getDepth(), mActivations.getSampleCount() });
		// The previous step's derivatives are kept as the "old" values before the new ones are
		// zeroed and summed over all slices.
		mDerivRecurrentWeight.copyTo(mDerivRecurrentWeightOld);
		mDerivRecurrentWeight.setValue(0);
		mDerivBias = ModelUtil.ensureShape(mDerivBias, mBias.shape());
		mDerivBiasOld = ModelUtil.ensureShape(mDerivBiasOld, mBias.shape());
		mDerivBias.copyTo(mDerivBiasOld);
		mDerivBias.setValue(0);
		IMatrix tmpDerivBias = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0f);

		IMatrix derivSlice = MatrixFactory.getFactory().createMatrix(
				new int[] { mDeriv.getWidth(), mDeriv.getHeight(), 1, mDeriv.getSampleCount() });
		IMatrix derivWeight = MatrixFactory.getFactory().createMatrix(mRecurrentWeight.shape(), 0f);
		IMatrix prevDeriv = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0f);
		IMatrix prevDerivC = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0f);
		IMatrix prevH = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0f);
		IMatrix tmpIfog = MatrixFactory.getFactory().createMatrix(
				new int[] { getWidth() * 4, getHeight(), 1, mActivations.getSampleCount() });
		IMatrix tmpC = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0f);
		IMatrix tmpC0 = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0f);

		// Propagate the derivatives from the last time slice: for t=T, dhnext=0
		for (int t = T - 1; t >= 0; t--) {
			// mDeriv has the same shape as mActivations
			mDeriv.getSliceDepth(t, derivSlice);
			// This adds the hidden-output gradient that the slice t+1 pass sent back through
			// mRecurrentWeight.
			derivSlice.addi(prevDeriv, 1);

			// Gradient clipping with norm
			float gradientClip = mWorkingHyperparams.getGradientClipping();
			// Clipping is off when the value is zero or negative. It is applied per slice, after
			// the later-slice gradient has been added.
			if (gradientClip > 0)
				derivSlice.normClipi(gradientClip);

			mIfog.getSliceDepth(t, tmpIfog);
			mC.getSliceDepth(t, tmpC);
			if (t > 0) {
				mC.getSliceDepth(t - 1, tmpC0);
			} else {
				// No previous cell state at the first time slice
				tmpC0.setValue(0);
			}

			// Derivatives of all the four ifog channels of this time slice
			IMatrix dIfog = derivSlice.lstmDerivIfog(tmpIfog, tmpC, tmpC0, prevDerivC);

			// Derivative of the cell state, passed on to the previous time slice
			IMatrix newDerivC = derivSlice.lstmDerivC(tmpIfog, tmpC, prevDerivC);
			// Pass new to prev
			newDerivC.copyTo(prevDerivC);
			newDerivC.free();

			mIfogDeriv.setSliceDepth(dIfog, t);

			// Bias Derivative: Sum up on depth and sample dimension
			dIfog.sum(new boolean[] { false, false, true, true }, tmpDerivBias);
			mDerivBias.addi(tmpDerivBias, 1);
			// Slice 0 used no recurrent input, so it adds nothing to the weight derivative and
			// sends nothing further back. The prevDeriv left from t = 1 is not read again.
			if (t > 0) {

				// Compute & Accumulate derivatives for Recurrent Weight:
				// if t==0, no timeslice t-1 to incur use of Recurrent Weight; i.e. h0 = nil
				mActivations.getSliceDepth(t - 1, prevH);
				// prevH is D wide and dIfog is 4D wide. The transposed product has the same shape
				// as mRecurrentWeight.
				prevH.mult(dIfog, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, derivWeight);
				mDerivRecurrentWeight.addi(derivWeight, 1);

				// Backpropagate the gradient to the previous time step
				dIfog.mult(mRecurrentWeight, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, prevDeriv);
			}
			dIfog.free();
		}

		// Backpropagate to incoming edges
		for (IEdge e : mIncomingEdges) {
			assert (e.getNode2() == this);
			// Every incoming edge gets the same derivative matrix over all four gate channels and
			// all time slices, because forward summed their outputs.
			e.backward(mIfogDeriv);
		}

		tmpDerivBias.free();
		derivSlice.free();
		derivWeight.free();
		prevDeriv.free();
		prevDerivC.free();
		prevH.free();
		tmpIfog.free();
		tmpC.free();
		tmpC0.free();
	}

	@Override
	public void backward(IMatrix derivatives) {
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
	public void accumulateDerivatives(IMatrix preDerivative, boolean ignoreNonlinearity) {
		// The first call after resetDerivatives replaces mDeriv and sets its shape. Later calls
		// add to it and must pass the same ignoreNonlinearity flag.
		if (mResetedDeriv) {
			mDeriv = ModelUtil.ensureShape(mDeriv, preDerivative.shape());
			preDerivative.copyTo(mDeriv);
			mIgnoreNonlinearity = ignoreNonlinearity;
			mResetedDeriv = false;
		} else {
			mDeriv.addi(preDerivative, 1);
			if (mIgnoreNonlinearity != ignoreNonlinearity)
				throw new IllegalArgumentException("Inconsistent in ignoring the nonlinearity");
		}
	}

	@Override
	public void collectDerivatives(DerivativeSet derivMap) {
		derivMap.put(getKey() + BIAS_KEY, new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
		derivMap.put(getKey() + WEIGHT_KEY,
				new DerivativePair(mDerivRecurrentWeight, mDerivRecurrentWeightOld, mRecurrentWeight));
	}

	@Override
	public void collectHyperparams(Map<String, Adann.Hyperparams> hyperSet) {
		hyperSet.put(getKey() + BIAS_KEY, mHyperparamsBias);
		hyperSet.put(getKey() + WEIGHT_KEY, mHyperparamsWeights);
	}

	@Override
	public void collectParameters(Map<String, Adann.Matrix> paramSet) {
		paramSet.put(getKey() + BIAS_KEY, mBias.toProto());
		paramSet.put(getKey() + WEIGHT_KEY, mRecurrentWeight.toProto());
	}

	@Override
	public void setParameters(Map<String, Adann.Matrix> paramSet) {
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
		mRecurrentWeight = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
	}

	@Override
	public void updateParameters(DerivativeSet derivData) {
		String k = getKey() + BIAS_KEY;
		if (!derivData.containsKey(k))
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		DerivativePair derivPair = derivData.get(k);
		// Usually the pair already references this.mDerivBias; otherwise copy the derivatives in
		if (mDerivBias != derivPair.mNewDeriv) {
			if (mDerivBias == null)
				mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
			derivPair.mNewDeriv.copyTo(mDerivBias);
		}
		// The derivative is added as it stands. Any learning rate or sign must already be applied
		// to it.
		mBias.addi(mDerivBias, 1);
		k = getKey() + WEIGHT_KEY;
		if (!derivData.containsKey(k))
			throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
		derivPair = derivData.get(k);
		// Same logic as above
		if (mDerivRecurrentWeight != derivPair.mNewDeriv) {
			if (mDerivRecurrentWeight == null)
				mDerivRecurrentWeight = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
			derivPair.mNewDeriv.copyTo(mDerivRecurrentWeight);
		}
		mRecurrentWeight.addi(mDerivRecurrentWeight, 1);
	}

	@Override
	public void free() {
		mActivations = ModelUtil.ensureFreed(mActivations);
		mActivationsIfog = ModelUtil.ensureFreed(mActivationsIfog);
		mIfog = ModelUtil.ensureFreed(mIfog);
		mC = ModelUtil.ensureFreed(mC);
		mDeriv = ModelUtil.ensureFreed(mDeriv);
		mIfogDeriv = ModelUtil.ensureFreed(mIfogDeriv);

		mBias = ModelUtil.ensureFreed(mBias);
		mDerivBias = ModelUtil.ensureFreed(mDerivBias);
		mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);

		mRecurrentWeight = ModelUtil.ensureFreed(mRecurrentWeight);
		mDerivRecurrentWeight = ModelUtil.ensureFreed(mDerivRecurrentWeight);
		mDerivRecurrentWeightOld = ModelUtil.ensureFreed(mDerivRecurrentWeightOld);
	}
}
