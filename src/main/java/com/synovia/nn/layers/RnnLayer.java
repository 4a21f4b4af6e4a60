package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.IMatrix.TransposeMode;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann.Hyperparams;
import com.synovia.nn.proto.Adann.LayerData;
import com.synovia.nn.proto.Adann.Matrix;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RNN layer
 * 
 * Notation: Given the input at time step t, denoted as x(t), the hidden layer activation of RNN is calculated as 
 * h(t) = act(W * x(t) + W' * h(t-1) + b) where h is the hidden layer, W is the weight matrix between input and hidden layer, 
 * W' is the weight between hidden layers bttw adjacent time steps, b is bias unit, and act is the activation function.
 * "act"s throughout this file refer to the activation of units in hidden layer, and "deriv"s refer to the derivative of the error function
 * with respect to these quantities, e.g., dE/dW, dE/dW', dE/db, dE/dact, in the implementation it may be changed to dE/dnet.
 * 
 * Implementation:
 * (1) mActivations = sum over incoming edges of (W * x(t)), similar to BaseLayer, 4D matrix
 * (2) mDeriv = sum of the derivatives passed in through accumulateDerivatives()
 * (3) mRecurrentWeight = W', as part of the model parameters
 * (4) mDerivRecurrentWeight = dE/dW', summed over time
 * (5) In forward step
 *   - act(0) = act(sum over (W * x(0)) + b)
 *   - for t > 0, acts(t) = act(W' * acts(t-1) + sum over (W * x(t)) + b)
 * (6) In backward step, 
 *   - for the last time step, derivNet = dE/dNet = dE/dact * dact/dNet, 
 *     where dE/dact = mDeriv[last], dact/dNet is calculated based on act function
 *   - derivBias = dE/db = sum over time of derivNet(t)
 *   - for t > 0, derivWPrime = sum over time (activations(t-1)' * derivNet(t))
 *   - for any time step, dE/dactPrev = dE/dact + dE/dnetNow * w_prime', note dE/dact is only from outside
 */
public class RnnLayer extends BaseLayer {
	private static final Logger LOG = LoggerFactory.getLogger(RnnLayer.class);
	// suffixes appended to getKey() to name this layer's entries in the parameter, derivative and hyperparameter maps
	public static final String WEIGHT_KEY = ":w_prime";
	public static final String BIAS_KEY = ":bias";

    private IMatrix mActivations;
    private IMatrix mDeriv;

	/** mBias is used for calculating activations(t); it is the actual parameter of the current layer and is updated at each iteration.
	 */
    private IMatrix mBias;
	
	// mDerivBias and mDerivBiasOld are handed to the optimizer through collectDerivatives()
	/**
	 * mDerivBias stores the gradient wrt mBias this iteration, and mDerivBiasOld stores from the previous iteration
	 */
	private IMatrix mDerivBias, mDerivBiasOld;
    private IMatrix mRecurrentWeight;

	/**
	 * mDerivRecurrentWeight is dE/dW where W is the weight matrix among hidden units.
	 * mDerivRecurrentWeight, mDerivRecurrentWeightOld are derivative wrt the recurrent weight at this and last iteration
	 */
    private IMatrix mDerivRecurrentWeight, mDerivRecurrentWeightOld;
    
	/** 
	 * mResetedDeriv == true if resetDerivatives() is called but before accumulateDerivatives() is called
	 */
	private boolean mResetedDeriv = true;
    
    /** mIgnoreNonlinearity keeps the ignoreNonlinearity flag of the first accumulateDerivatives() call;
     * later calls must pass the same value */
	private boolean mIgnoreNonlinearity = false;
    
    // hyperparameters for updating bias and weights
    private Hyperparams mHyperparamsBias;
    private Hyperparams mHyperparamsWeights;
    
    public RnnLayer (LayerData layerData) {
        super(layerData);

        mDimensions = ModelUtil.readProtoDimensions(layerData.getRnn().getDimensionsList(), getName());
        if (getHeight() != 1) {
        	throw new IllegalArgumentException(String.format("RnnLayer currently only support height = 1. Layer name = %s", getName())); 
        }
        if (getDepth() != 1) {
        	LOG.info("RnnLayer has its depth adapted to the data, therefore user doesn't need to set its depth");
        	LOG.info(String.format("Depth specified as %d, now being reset to 1.", getDepth()));
        	// Depth is the time axis and comes from the input data, so any configured value is
        	// replaced with 1.
        	mDimensions[2] = 1;
        }

        mHyperparamsBias = Hyperparams.newBuilder().build();
        // Field numbers 2 and 3 are the bias and weight hyperparameter fields of the RNN layer
        // proto. Each is merged only when present, otherwise defaults are kept.
        if (ProtoUtil.hasField(layerData.getRnn(), 2)) {
            mHyperparamsBias = mHyperparamsBias.toBuilder().mergeFrom(layerData.getRnn().getHyperParamsBias()).build();
        }
		
        mHyperparamsWeights = Hyperparams.newBuilder().build();
        if (ProtoUtil.hasField(layerData.getRnn(), 3)) {
            mHyperparamsWeights = mHyperparamsWeights.toBuilder().mergeFrom(layerData.getRnn().getHyperParamsWeights()).build();
        }
    }

    @Override
    public String getKey() {
        return "layer:" + "RNN" + ":" + getName();
    }

    @Override
	public void initialize(Hyperparams globalHyperparams) {
        // mWorkingHyperparams is set up in super.initialize
        super.initialize(globalHyperparams);
        
		// Layer-specific bias and weight settings are merged over the working hyperparameters, so
		// fields the layer sets override the global ones.
		mHyperparamsBias = mWorkingHyperparams.toBuilder().mergeFrom(mHyperparamsBias).build();
		mHyperparamsWeights = mWorkingHyperparams.toBuilder().mergeFrom(mHyperparamsWeights).build();

        // initialize() releases everything, including any parameters loaded by setParameters,
        // before creating fresh ones.
        free();   // re-init so only need to call this once

		// RNN layer only uses the "width" dimension, initialize one bias for each unit of the current layer
        mBias = ModelUtil.initialize(getWidth(), 1, 1, 1, mHyperparamsBias, /*fanIn=*/1.0f, /*fanOut=*/0.0f);
        
		// the recurrent weight matrix connects every hidden unit to every hidden unit of the next time step
        mRecurrentWeight = ModelUtil.initialize(getWidth(), 1, 1, getWidth(), mHyperparamsWeights, /*fanIn=*/getWidth(), /*fanOut=*/getWidth());
        
		// The check runs after the matrices are allocated. A failure here leaves the layer holding
		// initialized bias and weight matrices.
		if (!adaptDepth()) {
			throw new IllegalArgumentException("RnnLayer has to have adaptDepth=true.");
		}
	}

    @Override
    public void forward(boolean isTraining) {
        // aggregate the weighted activations, i.e., W * x
        boolean initialized = false;
        for (IEdge e : mIncomingEdges) {
            IMatrix act = e.forward();
            // make sure all the layers have the same dimensions
            if (act.getWidth() != getWidth() || act.getHeight() != getHeight()) {
                throw new IllegalArgumentException(String.format(
                    "Invalid input from edge %s", e.getKey()));
            }
            // The first edge's output sets the shape of mActivations, including its depth (time
            // steps). Later edges are summed into it.
            if (!initialized) {
            	mActivations = ModelUtil.ensureShape(mActivations, act.shape());
                act.copyTo(mActivations);
                initialized = true;
                continue;
            }
            mActivations.addi(act, 1.0f);
        }

        // act(0) = act(sum over (W * x(0)) + b), see notation in the head of the current file 
        IMatrix matSlice0 = mActivations.getSliceDepth(0);
        matSlice0.addBiasi(mBias);
        ModelUtil.applyNonlinearity(matSlice0, getHyperparams());
        mActivations.setSliceDepth(matSlice0, 0);

        // RNN nonlinearity: for t > 0, acts(t) = act(W' * acts(t-1) + sum over (W * x(t)) + b)
        IMatrix prevActSlice = matSlice0.copy(); // activations of the previous time step
        IMatrix tmpActs = MatrixFactory.getFactory().createMatrix(prevActSlice.shape(), 0.0f);
        for (int nDepth = mActivations.getDepth(), t = 1; t < nDepth; t++) {
            // tmpActs = acts(t-1) * W'. prevActSlice must hold the previous step's post-nonlinearity
            // activations, which is why matSlice0 is copied into it at the end of each iteration.
            prevActSlice.mult(mRecurrentWeight, TransposeMode.TRANSPOSE_MODE_NONE, tmpActs);
            // This reuses matSlice0 as the buffer for slice t. Slice 0 was already written back
            // into mActivations above, so nothing is lost.
            mActivations.getSliceDepth(t, matSlice0);
            matSlice0.addi(tmpActs, 1.0f);
            matSlice0.addBiasi(mBias);
            ModelUtil.applyNonlinearity(matSlice0, getHyperparams());
            mActivations.setSliceDepth(matSlice0, t);
            matSlice0.copyTo(prevActSlice);
        }
    	
        tmpActs.free();
        matSlice0.free();
        prevActSlice.free();
    }

    @Override
    public void backward() {
        if (!mDeriv.sameDims(mActivations, true)) { // allow to be 4d or 2d
            throw new IllegalArgumentException(String.format(
            	"Inconsistent dims between activations and deriv in layer %s", getName()));
        }
        
        final int T = mActivations.getDepth();
        // Needs at least two time steps. With one step, no recurrent gradient would ever be
        // formed.
        if (T < 2) {
            throw new IllegalArgumentException(String.format(
            	"The length of the time-series must be larger than 1. Layer: %s", getName()));
        }

        // keep the previous iteration's gradient of the recurrent weight, then reset the accumulator for this iteration
        mDerivRecurrentWeight = ModelUtil.ensureShape(mDerivRecurrentWeight, mRecurrentWeight.shape());
        mDerivRecurrentWeightOld = ModelUtil.ensureShape(mDerivRecurrentWeightOld, mRecurrentWeight.shape());
        mDerivRecurrentWeight.copyTo(mDerivRecurrentWeightOld);
        mDerivRecurrentWeight.setValue(0.0f);

		// mDerivBias and mDerivBiasOld have the dimension of mBias
        mDerivBias = ModelUtil.ensureShape(mDerivBias, mBias.shape());
        mDerivBiasOld = ModelUtil.ensureShape(mDerivBiasOld, mBias.shape());
        mDerivBias.copyTo(mDerivBiasOld);
        mDerivBias.setValue(0.0f);
        IMatrix tmpDerivBias = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0.0f);

        IMatrix activationSlice = MatrixFactory.getFactory().createMatrix(
        		new int[] { mActivations.getWidth(), mActivations.getHeight(), 1, mActivations.getSampleCount() });
        IMatrix derivSlice = MatrixFactory.getFactory().createMatrix(
        		new int[] { mDeriv.getWidth(), mDeriv.getHeight(), 1, mDeriv.getSampleCount() });
        IMatrix derivWeight = MatrixFactory.getFactory().createMatrix(mRecurrentWeight.shape(), 0.0f);
        IMatrix prevDeriv = MatrixFactory.getFactory().createMatrix(derivSlice.shape(), 0.0f);
        mActivations.getSliceDepth(T-1, activationSlice);
        // Walks time backwards. activationSlice already holds the last step's activations here.
        // Inside the loop it is reloaded with step t-1 only when t > 0. That slice is then the one
        // the next iteration (t-1) uses for its nonlinearity derivative.
        for (int t = T - 1; t >= 0; t--) {
            mDeriv.getSliceDepth(t, derivSlice);
            // prevDeriv is all zeros at t = T-1. At earlier steps it holds the gradient flowing
            // back from step t+1 through mRecurrentWeight. Adding it before the nonlinearity
            // derivative makes dE/dact the sum of outside and recurrent contributions.
            derivSlice.addi(prevDeriv, 1.0f);
            
            // calculate derivSlice = dE/dnet = dE/dact * dact/dnet, where dE/dact is derivSlice + prevDeriv;
            // skipped when the cost already gave dE/dnet (e.g. softmax with cross entropy)
            if (!mIgnoreNonlinearity) {
                ModelUtil.applyNonlinearityDeriv(activationSlice, getHyperparams(), derivSlice);
            }

            // Clipping is applied per time step to dE/dnet before it feeds the bias, weight and
            // recurrent gradients.
            float gradientClip = getHyperparams().getGradientClipping();
            if (gradientClip > 0) {
            	derivSlice.normClipi(gradientClip);
            }
            
            // mDeriv is overwritten with dE/dnet for step t. The incoming edges later receive
            // dE/dnet, not dE/dact, for every time step.
            mDeriv.setSliceDepth(derivSlice, t);
            
            // sum dE/dnet over depth and samples to get this time step's contribution to dE/db
            derivSlice.sum(new boolean[] { false, false, true, true }, tmpDerivBias);
            mDerivBias.addi(tmpDerivBias, 1.0f);

            if (t > 0) {
            	// mDerivRecurrentWeight += s_prime^(t-1)' * dE/dnet^(t)
                mActivations.getSliceDepth(t-1, activationSlice);
                // The recurrent weight gradient pairs activations(t-1) with dE/dnet(t). Step 0 has
                // no predecessor, so it adds nothing here and produces no prevDeriv.
                activationSlice.mult(derivSlice, TransposeMode.TRANSPOSE_MODE_THIS, derivWeight);
                mDerivRecurrentWeight.addi(derivWeight, 1.0f);

                // prevDeriv = dE/dnet * mRecurrentWeight' (to be added to derivSlice at time t-1)
                derivSlice.mult(mRecurrentWeight, TransposeMode.TRANSPOSE_MODE_OTHER, prevDeriv);
            }
        }

        // pass mDeriv to every incoming edge
        for (IEdge e : mIncomingEdges) {
        	// Every incoming edge must end at this layer.
        	assert e.getNode2() == this;
        	e.backward(mDeriv);
        }

        tmpDerivBias.free();
        activationSlice.free();
        derivSlice.free();
        derivWeight.free();
        prevDeriv.free();
    }

    @Override
    public void backward(IMatrix deriv) {
        // Gradients reach this layer only through accumulateDerivatives followed by backward().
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
        // The first call after resetDerivatives copies instead of adding, so stale values from the
        // previous pass are never accumulated.
        if (mResetedDeriv) {
            mDeriv = ModelUtil.ensureShape(mDeriv, upperDeriv.shape());
        	upperDeriv.copyTo(mDeriv);
        	mIgnoreNonlinearity = ignoreNonlinearity;
			mResetedDeriv = false;
		} else {
        	// mDeriv += upperDeriv
        	mDeriv.addi(upperDeriv, 1);
        	// ignoreNonlinearity must not vary between calls
			if (mIgnoreNonlinearity != ignoreNonlinearity) {
				throw new IllegalArgumentException("Inconsistent in ignoring the nonlinearity");
			}
        }
    }

    @Override
    public void collectDerivatives(DerivativeSet derivSet) {
        derivSet.put(getKey() + RnnLayer.BIAS_KEY, new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
        derivSet.put(getKey() + RnnLayer.WEIGHT_KEY, new DerivativePair(mDerivRecurrentWeight, mDerivRecurrentWeightOld, mRecurrentWeight));
    }

    @Override
    public void collectHyperparams(Map<String, Hyperparams> hyperparams) {
        hyperparams.put(getKey() + RnnLayer.BIAS_KEY, mHyperparamsBias);
        hyperparams.put(getKey() + RnnLayer.WEIGHT_KEY, mHyperparamsWeights);
    }

    @Override
    public void collectParameters(Map<String, Matrix> paramSet) {
        paramSet.put(getKey() + RnnLayer.BIAS_KEY, mBias.toProto());
        paramSet.put(getKey() + RnnLayer.WEIGHT_KEY, mRecurrentWeight.toProto());
    }

    @Override
    public void setParameters(Map<String, Matrix> paramSet) {
        // release all existing matrices before loading the parameters
        free();
        String k = getKey() + RnnLayer.BIAS_KEY;
        if (!paramSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        }
        mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));

        k = getKey() + RnnLayer.WEIGHT_KEY;
        if (!paramSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        }
        mRecurrentWeight = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
    }

    @Override
    public void updateParameters(DerivativeSet derivSet) {
        String k = getKey() + RnnLayer.BIAS_KEY;
        if (!derivSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
        }

        DerivativePair derivPair = derivSet.get(k);
        // If the derivative set holds this layer's own matrix, no copy is needed. Otherwise the
        // incoming update is copied in, allocating on first use.
        if (mDerivBias != derivPair.mNewDeriv) {
	        if (mDerivBias == null) {
	            mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
	        }

	        derivPair.mNewDeriv.copyTo(mDerivBias);
        }
        
        // The stored derivative is added directly, so it must already hold the step (with sign and
        // rate) computed by the optimizer.
        mBias.addi(mDerivBias, 1.0f);

        k = getKey() + RnnLayer.WEIGHT_KEY;
        if (!derivSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
        }

        derivPair = derivSet.get(k);
        if (mDerivRecurrentWeight != derivPair.mNewDeriv) {
	        if (mDerivRecurrentWeight == null) {
	            mDerivRecurrentWeight = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
	        }

	        derivPair.mNewDeriv.copyTo(mDerivRecurrentWeight);
        }

        // Same direct addition as for the bias.
        mRecurrentWeight.addi(mDerivRecurrentWeight, 1.0f);
    }

    @Override
    public void free() {
		mActivations = ModelUtil.ensureFreed(mActivations); 
		mDeriv = ModelUtil.ensureFreed(mDeriv);
		mBias = ModelUtil.ensureFreed(mBias);
		mRecurrentWeight = ModelUtil.ensureFreed(mRecurrentWeight);
		mDerivBias = ModelUtil.ensureFreed(mDerivBias);  
		mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
		mDerivRecurrentWeight = ModelUtil.ensureFreed(mDerivRecurrentWeight);
		mDerivRecurrentWeightOld = ModelUtil.ensureFreed(mDerivRecurrentWeightOld);
    }
}
