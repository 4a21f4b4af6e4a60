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

/**
 * Restricted Boltzmann machine layer. The forward pass computes the hidden activations from the concatenated
 * input; the backward pass computes bias, visible bias and weight derivatives by contrastive divergence.
 */
public class RbmLayer extends BaseLayer {
    public static final String WEIGHT_KEY = ":weights";
    public static final String BIAS_KEY = ":bias";
    public static final String VIS_BIAS_KEY = ":vis_bias";

    // Concatenation of activations from incoming layers (bottom reference)
    private IMatrix mConcatInput = null;
    private IMatrix mActivations;

    // Number of contrastive divergence steps
    private int mNcd;

    // Standard deviation of the Gaussian distribution, for Gaussian RBMs
    private float mSigma;

    // Type of RBM layer either "Binary" or "Gaussian"
    private String mRbmType;

    // Hidden bias
    private IMatrix mBias;

    // Visible Bias
    private IMatrix mVisBias = null;

    // Filter weights
    private IMatrix mWeights = null;

    // Bias derivatives
    private IMatrix mDerivBias = null;
    private IMatrix mDerivBiasOld = null;
    
    // VBias Derivatives
    private IMatrix mDerivVisBias = null;
    private IMatrix mDerivVisBiasOld = null;
    
    // Filter weight derivatives
    private IMatrix mDerivWeights = null;
    private IMatrix mDerivWeightsOld = null;

    private IMatrix mInput = null;

    /**
     * Constructs an RbmLayer from a name and proto definition.
     *
     * @param layerData The name and proto definition of the layer.
     */
    public RbmLayer(Adann.LayerData layerData) {
        super(layerData);

        // The dimensions come from the RBM sub-message of the proto.
        mDimensions = ModelUtil.readProtoDimensions(layerData.getRbm().getDimensionsList(), getName());

        // Read Number of Contrastive Divergence iterations for the layers (proto field 2)
        if (ProtoUtil.hasField(layerData.getRbm(), 2))
            mNcd = (int) layerData.getRbm().getNCD();
        else
            mNcd = 1;

        switch (layerData.getRbm().getType()) {
            case GAUSSIAN_RBM:
                // Initialize standard deviation for Gaussian neurons (proto field 4)
                if (ProtoUtil.hasField(layerData.getRbm(), 4))
                    mSigma = layerData.getRbm().getSigma();
                else
                    mSigma = 1.0f;

                mRbmType = "Gaussian";
                break;

            case BINARY_RBM:
                mRbmType = "Binary";
                break;

            default:
                // Only Gaussian and Binary types are accepted, so mRbmType is always one of those
                // two strings after construction.
                throw new UnsupportedOperationException("Unimplemented rbm type: "
                        + layerData.getRbm().getType().toString());
        }
    }

    @Override
    public String getKey() {
        // Parameter, derivative and hyperparameter keys are built from this prefix plus the suffix
        // constants.
        return "layer:rbm:" + getName();
    }

    @Override
    public void initialize(Adann.Hyperparams globalHyperparams) {
        super.initialize(globalHyperparams);
        // Freeing here also drops the weights and visible bias, so forward recreates them from the
        // next input.
        free();

        // When the depth adapts, the bias uses depth 1 instead of the configured depth.
        final int depth = adaptDepth() ? 1 : getDepth();
        mBias = ModelUtil.initialize(getWidth(), getHeight(), depth, 1, getHyperparams(), 1.0f, 0.f);
    }

    @Override
    public void forward(boolean isTraining) {
        // Concatenate the output of all the incoming edges; every input and this layer must have depth 1.
        boolean initialized = false;
        for (IEdge e : mIncomingEdges) {
            IMatrix act = e.forward();
            // Inputs are concatenated only when every incoming activation and this layer have
            // depth 1. Any other depth throws.
            if (act.getDepth() == 1 && getDepth() == 1) {
                // The buffer is shaped from the first edge's activation; later ones are appended
                // to it.
                if (!initialized) {
                    mConcatInput = ModelUtil.ensureShape(mConcatInput, act.shape());
                    act.copyTo(mConcatInput);
                    initialized = true;
                } else {
                    mConcatInput.concatenatei(act);
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
            }
        }
        
        // Keep a copy of the input for contrastive divergence in backward()
        mInput = ModelUtil.ensureShape(mInput, mConcatInput.shape());
        // A separate copy keeps the input for contrastive divergence even when mConcatInput is
        // reshaped on the next forward pass.
        mConcatInput.copyTo(mInput);

        // Reshape the activations matrix to match the input sample count
        mActivations = ModelUtil.ensureShape(mActivations, new int[] { getWidth(), 1, 1, mConcatInput.getSampleCount() });

        // Initialize Weights using the input Dimensions
        if (mWeights == null) {
            // Weights are created lazily because the input width is known only after the first
            // concatenation. The shape is layer width by input width.
            mWeights = ModelUtil.initialize(getWidth(), 1, 1, mConcatInput.getWidth(), getHyperparams(), 1.0f, 0.f);
        }
        
        // The visible bias is not read from the proto, so it is created here on first use
        if (mVisBias == null) {   
            // The visible bias has one entry per input unit.
            mVisBias = MatrixFactory.getFactory().createMatrix(new int[] {mConcatInput.getWidth(), 1, 1, 1});
        }

        // Hidden activations: sigmoid(input * W + b)
        mConcatInput.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mActivations);
        mActivations.addBiasi(mBias);
        // The logistic function puts each hidden activation in the range (0, 1).
        mActivations.logistici();
    }

    private void binary_rbm_CD() {
        // Step 1: Compute Activations of Hidden Units with Training Data
        // xi * W + b then run sigmoid on product
        
        IMatrix aEH = MatrixFactory.getFactory().createMatrix(new int[] {1,1,1,1});
        IMatrix aH = MatrixFactory.getFactory().createMatrix(new int[] {1,1,1,1});
        IMatrix bEH = MatrixFactory.getFactory().createMatrix(new int[] {1,1,1,1});
        IMatrix bV = MatrixFactory.getFactory().createMatrix(new int[] {1,1,1,1});
        // Each step samples hidden states and then reconstructs the visible units. The first step
        // starts from the stored training input; later steps start from the previous visible
        // sample bV. That gives mNcd steps of Gibbs sampling.
        for (int i =0; i< mNcd; i++) {
            
            if (i == 0) {
                // The positive-phase hidden probabilities aEH are kept for the whole call because
                // the bias and weight derivatives use them after the loop.
                mInput.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, aEH);
                aEH.addBiasi(mBias);
                aEH.logistici();
                
                // Sample Matrix from Alpha H 
                aH.resize(aEH.shape());
                aEH.copyTo(aH);
                // Binary hidden states are drawn from the probabilities in place, so aEH must be
                // copied first to keep the probabilities.
                aH.randBernoullii();
            } else {
                bV.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, bEH);
                bEH.addBiasi(mBias);
                bEH.logistici();
                
                // Sample Matrix from Beta H 
                aH.resize (bEH.shape());
                bEH.copyTo(aH);
                aH.randBernoullii();
            }
            
            // Step 2: Compute Activations of Visible Units with After sampling from Step 1
            // 1. aH * W' + c then run sigmoid on product
            aH.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, bV);
            bV.addBiasi(mVisBias);
            bV.logistici();
            // The visible reconstruction is sampled to binary states, and these feed the next step
            // or the final negative phase.
            bV.randBernoullii();
        }
        // Negative-phase hidden probabilities are computed from the final visible sample after the
        // loop ends.
        bV.mult(mWeights, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, bEH);
        bEH.addBiasi(mBias);
        bEH.logistici();
        
        IMatrix aTMP = MatrixFactory.getFactory().createMatrix(new int[] {aEH.getWidth(), 1, 1, bV.getWidth()});
        // This is the positive statistic, input transposed times the hidden probabilities, with
        // one entry per input-unit and hidden-unit pair.
        mInput.mult(aEH, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, aTMP);
        
        IMatrix bTMP = MatrixFactory.getFactory().createMatrix(new int[] {aEH.getWidth(), 1, 1, bV.getWidth()});
        // This is the negative statistic, built the same way from the reconstruction and its
        // hidden probabilities.
        bV.mult(bEH, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, bTMP);

        // DELTA BIAS - 
        // keep track of previous times delta bias
        if (mDerivBias == null) {
            mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0.0f);
        }
        
        if (mDerivBiasOld == null) {
            mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0.0f);
        }
        // The previous derivative is saved before it is overwritten, so collectDerivatives can
        // hand out both the current and the prior step.
        mDerivBias.copyTo(mDerivBiasOld);
        // Summing over the sample axis (the fourth dimension) gives one value per hidden unit.
        bEH.sum(new boolean[]{false, false, false, true}, mDerivBias);
        IMatrix aEHSum = MatrixFactory.getFactory().createMatrix(bEH.shape(), 0.0f);
        aEH.sum(new boolean[]{false, false, false, true}, aEHSum);        
        // The bias derivative is the negative-phase sum minus the positive-phase sum. For example,
        // with sums 1.2 and 2.0 the result is -0.8.
        mDerivBias.addi(aEHSum, -1.0f);
        
        // DELTA VISBIAS
        if (mDerivVisBias == null) {
            mDerivVisBias = MatrixFactory.getFactory().createMatrix(mVisBias.shape(), 0.0f);
        }
        
        if (mDerivVisBiasOld == null) {
            mDerivVisBiasOld = MatrixFactory.getFactory().createMatrix(mDerivVisBias.shape(), 0.0f);
        }
        
        mDerivVisBias.copyTo(mDerivVisBiasOld);
        bV.sum(new boolean[]{false, false, false, true}, mDerivVisBias);
        IMatrix inputSum = MatrixFactory.getFactory().createMatrix(mVisBias.shape(), 0.0f);
        mInput.sum(new boolean[]{false, false, false, true}, inputSum);        
        // The visible bias derivative is the reconstruction sum minus the input sum over all
        // samples.
        mDerivVisBias.addi(inputSum, -1.0f);
        
        // DELTA WEIGHTS
        if (mDerivWeights == null) {
            mDerivWeights = MatrixFactory.getFactory().createMatrix(mWeights.shape(), 0.0f);
        }
        if (mDerivWeightsOld == null) {
            mDerivWeightsOld = MatrixFactory.getFactory().createMatrix(mDerivWeights.shape(), 0.0f);
        }
        
        mDerivWeights.copyTo(mDerivWeightsOld);
        bTMP.copyTo(mDerivWeights);
        // The weight derivative is the negative statistic minus the positive one.
        mDerivWeights.addi(aTMP, -1.0f);
        
        // free resources
        aH.free();
        aEH.free();
        bEH.free();
        bV.free();
        aEHSum.free();
        inputSum.free();
        aTMP.free();
        bTMP.free();
    }
    
    @Override
    public void backward() {
       // Only binary RBMs train. A Gaussian layer throws on backward.
       if (mRbmType.equals("Binary"))
           binary_rbm_CD();
       else 
           throw new UnsupportedOperationException("Unimplemented Gaussian RBM");
    }

    @Override
    public void backward(IMatrix deriv) {
        // This layer computes its derivatives from its own input, so derivatives from an upper
        // layer are not accepted.
        throw new UnsupportedOperationException("Unimplemented method, should not be called");
    }

    @Override
    public IMatrix getActivations() {
        return mActivations;
    }

    @Override
    public void resetDerivatives() {
        // Empty: the derivatives are overwritten on each backward() pass
    }

    @Override
    public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
        // There is no upstream derivative path, so accumulation is not supported.
        throw new UnsupportedOperationException("Unimplemented method, should not be called");
    }

    @Override
    public void collectDerivatives(DerivativeSet derivSet) {
        // retrieve all derivatives for bias, vis_bias and weights
        derivSet.put(getKey() + BIAS_KEY, new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
        derivSet.put(getKey() + VIS_BIAS_KEY, new DerivativePair(mDerivVisBias, mDerivVisBiasOld, mVisBias));
        derivSet.put(getKey() + WEIGHT_KEY, new DerivativePair(mDerivWeights, mDerivWeightsOld, mWeights));
    }

    @Override
    public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams) {
        // All three parameter groups share the same working hyperparameters.
        hyperparams.put(getKey() + BIAS_KEY, mWorkingHyperparams);
        hyperparams.put(getKey() + VIS_BIAS_KEY, mWorkingHyperparams);
        hyperparams.put(getKey() + WEIGHT_KEY, mWorkingHyperparams);
    }

    @Override
    public void collectParameters(Map<String, Adann.Matrix> paramSet) {
        // The weights and visible bias exist only after the first forward pass or setParameters,
        // so missing matrices are skipped.
        if (mBias != null)
            paramSet.put(getKey() + BIAS_KEY, mBias.toProto());

        if (mVisBias != null)
            paramSet.put(getKey() + VIS_BIAS_KEY, mVisBias.toProto());
        
        if (mWeights != null)
            paramSet.put(getKey() + WEIGHT_KEY, mWeights.toProto());
    }

    @Override
    public void setParameters(Map<String, Adann.Matrix> paramSet) {
        // All buffers are freed first, including the derivatives. The three parameter matrices are
        // then rebuilt from the map, and each one is required.
        free();
        
        // Bias
        String k = getKey() + BIAS_KEY;
        if (!paramSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
        
        // Vis Bias
        k = getKey() + VIS_BIAS_KEY;
        if (!paramSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        mVisBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
        
        // Weights
        k = getKey() + WEIGHT_KEY;
        if (!paramSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        mWeights = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
    }

    @Override
    public void updateParameters(DerivativeSet derivSet) {
        
        // Bias
        String k = getKey() + BIAS_KEY;
        if (!derivSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
        DerivativePair derivPair = derivSet.get(k);
        // If the set already holds this layer's own matrix, no copy is needed. Otherwise the
        // incoming derivative is copied into a buffer that is created on first use.
        if (mDerivBias != derivPair.mNewDeriv) {
            if (mDerivBias == null)
                mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
            derivPair.mNewDeriv.copyTo(mDerivBias);
        }
        // The stored derivative is added with factor 1, so its sign sets the direction of the
        // update.
        mBias.addi(mDerivBias, 1.0f);

        // Vis Bias
        k = getKey() + VIS_BIAS_KEY;
        if (!derivSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
        derivPair = derivSet.get(k);
        if (mDerivVisBias != derivPair.mNewDeriv) {
            if (mDerivVisBias == null)
                mDerivVisBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
            derivPair.mNewDeriv.copyTo(mDerivVisBias);
        }
        mVisBias.addi(mDerivVisBias, 1.0f);
        
        // Weights
        k = getKey() + WEIGHT_KEY;
        if (!derivSet.containsKey(k))
            throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
        derivPair = derivSet.get(k);
        if (mDerivWeights != derivPair.mNewDeriv) {
            if (mDerivWeights == null)
                mDerivWeights = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
            derivPair.mNewDeriv.copyTo(mDerivWeights);
        }
        mWeights.addi(mDerivWeights, 1.0f);
    }

    @Override
    public void free() {
        mActivations = ModelUtil.ensureFreed(mActivations);
        mInput = ModelUtil.ensureFreed(mInput);
        mConcatInput = ModelUtil.ensureFreed(mConcatInput);
        mBias = ModelUtil.ensureFreed(mBias);
        mVisBias = ModelUtil.ensureFreed(mVisBias);
        mWeights = ModelUtil.ensureFreed(mWeights);
        mDerivBias = ModelUtil.ensureFreed(mDerivBias);
        mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
        mDerivVisBias = ModelUtil.ensureFreed(mDerivVisBias);
        mDerivVisBiasOld = ModelUtil.ensureFreed(mDerivVisBiasOld);
        mDerivWeights = ModelUtil.ensureFreed(mDerivWeights);
        mDerivWeightsOld = ModelUtil.ensureFreed(mDerivWeightsOld);
    }
}
