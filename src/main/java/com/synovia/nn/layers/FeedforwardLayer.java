/*
 * Implements a fully connected layer: forward sums the outputs of all incoming edges, adds a bias,
 * applies the configured nonlinearity and optional dropout, and keeps the result in mActivations.
 * Backpropagation is split across calls: after resetDerivatives, upper layers push deltas through
 * accumulateDerivatives, then backward turns them into dC/dz, hands them to each incoming edge and
 * reduces them into the bias gradient. The bias is the only parameter held here, and it is
 * exchanged with the model under the key from getKey through collectParameters, setParameters,
 * collectDerivatives and updateParameters.
 */
package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

public class FeedforwardLayer extends BaseLayer {
    private IMatrix mActivations; // a_i = g_i(z_i) = g_i(sum_j w_ij * a_j^prev + b_i)
    private IMatrix mDeriv; // dC/dz_i
    private IMatrix mBias; // Bias vector
    /**
     * Bias gradient from the latest backward, summed over items (and over depth when depth is
     * adapted), with the same shape as mBias.
     */
    private IMatrix mDerivBias;
    // Derivative from the previous iteration, not used to update parameters.
    private IMatrix mDerivBiasOld; 
    /**
     * Keep/drop mask from the last training forward; backward reuses it, so with dropout on, a
     * backward must follow a training-mode forward.
     */
    private IMatrix mDropoutMask;
    /**
     * True until the first accumulateDerivatives after a reset; decides whether the next delta
     * replaces mDeriv or adds to it.
     */
    private boolean mResetedDeriv = true;
    /**
     * Set by the first accumulation after a reset; when true, backward skips multiplying by the
     * nonlinearity derivative.
     */
    private boolean mIgnoreNonlinearity = false;

    public FeedforwardLayer(Adann.LayerData layerData) {
        super(layerData);
        mDimensions = ModelUtil.readProtoDimensions(layerData.getFeedforward().getDimensionsList(), getName());
    }

    @Override
    public String getKey() {
        // Identifies the bias in parameter and derivative maps, so setParameters and
        // updateParameters find only entries stored under this exact string.
        return "layer:feedforward:" + getName();
    }

    @Override
    public void initialize(Adann.Hyperparams globalHyperparams) {
        super.initialize(globalHyperparams);

        // Drops every buffer, including any old bias, so a re-initialize starts from empty state;
        // activations and derivative buffers are recreated on later use.
        free();

        // With adaptDepth the bias has depth 1 and is shared across every depth slice of the
        // input.
        int depth = adaptDepth() ? 1 : getDepth();
        mBias = ModelUtil.initialize(getWidth(), getHeight(), depth, 1, this.getHyperparams(), 1.0f, 0.0f);
    }

    @Override
    public void forward(boolean istraining) {
        // Copy the output of the first edge, then add the outputs of the others
        boolean initialized = false;
        for (IEdge e : mIncomingEdges) {
            IMatrix act = e.forward();
            // Only width and height are checked, so depth and item count come from the first
            // edge's output.
            if (act.getWidth() != getWidth() || act.getHeight() != getHeight()) {
                throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
            }
            if (!initialized) {
                // At least one incoming edge is needed for mActivations to hold this call's sum.
                mActivations = ModelUtil.ensureShape(mActivations, act.shape());
                act.copyTo(mActivations);
                initialized = true;
            } else {
                mActivations.addi(act, 1f);
            }
        }
        mActivations.addBiasi(mBias);

        ModelUtil.applyNonlinearity(mActivations, this.getHyperparams());

        float dropoutRate = this.getDropout();
        if (dropoutRate > 0) {
            if (istraining) {
                mDropoutMask = ModelUtil.ensureShape(mDropoutMask, mActivations.shape());
                mDropoutMask.randUniform(0f, 1f);
                // Entries whose uniform draw exceeds the rate are kept, so roughly a fraction 1 -
                // rate survives; with rate 0.2 about 80% of units pass.
                mDropoutMask.greaterThani(dropoutRate);
                mActivations.multi(mDropoutMask);
            } else {
                // At test time every unit is scaled by the keep probability instead, so the
                // expected activation matches training; with rate 0.2 values are multiplied by
                // 0.8.
                mActivations.multi(1f - dropoutRate);
            }
        }
    }

    @Override
    public void backward() {
        // mDeriv exists only after accumulateDerivatives has run since the last reset, and its
        // shape must equal that of the activations.
        if (!mDeriv.sameDims(mActivations, false)) {
            throw new IllegalArgumentException(String.format(
                    "Inconsistent dims between mActivations and deriv in layer %s", this.getName()));
        }

        if (this.getDropout() > 0) {
            // Units dropped in forward sent no signal, so their deltas are zeroed with the same
            // mask.
            mDeriv.multi(mDropoutMask);
        }

        if (!mIgnoreNonlinearity) {
            // The derivative is computed from the stored post-activation values, turning dC/da
            // into dC/dz inside mDeriv.
            ModelUtil.applyNonlinearityDeriv(mActivations, this.getHyperparams(), mDeriv);
        }

        for (IEdge e : mIncomingEdges) {
            assert e.getNode2() == this;
            // Each edge receives the finished dC/dz and works out its own gradients from it.
            e.backward(mDeriv);
        }

        if (mDerivBias == null) {
            mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0f);
        }

        if (mDerivBiasOld == null) {
            mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0f);
        }

        // The previous gradient is saved before the new sum overwrites mDerivBias, so
        // collectDerivatives can hand out both.
        mDerivBias.copyTo(mDerivBiasOld);
        if (this.adaptDepth()) {
            // Sums over the item dimension, and also over depth when adaptDepth is on, so the
            // result matches the depth-1 bias.
            mDeriv.sum(new boolean[] { false, false, true, true }, mDerivBias);
        } else {
            mDeriv.sum(new boolean[] { false, false, false, true }, mDerivBias);
        }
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
        // Several upper layers may send deltas. The first after a reset replaces mDeriv and fixes
        // the nonlinearity flag; later ones add to it and must pass the same flag or an exception
        // is thrown.
        if (mResetedDeriv) {
            mDeriv = ModelUtil.ensureShape(mDeriv, upperDeriv.shape());
            upperDeriv.copyTo(mDeriv);
            mIgnoreNonlinearity = ignoreNonlinearity;
            mResetedDeriv = false;
        } else {
            mDeriv.addi(upperDeriv, 1f);
            if (mIgnoreNonlinearity != ignoreNonlinearity) {
                throw new IllegalArgumentException("Inconsistent in ignoring the nonlinearity");
            }
        }
    }

    @Override
    public void collectDerivatives(DerivativeSet derivSet) {
        // Passes this layer's own gradient, previous gradient and bias matrices under its key.
        derivSet.put(this.getKey(), new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
    }

    @Override
    public void collectParameters(Map<String, Adann.Matrix> paramSet) {
        paramSet.put(this.getKey(), mBias.toProto());
    }

    @Override
    public void setParameters(Map<String, Adann.Matrix> paramSet) {
        String k = getKey();
        if (!paramSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        }

        // Activations and derivative buffers are freed along with the old bias; backward later
        // recreates the gradient buffers with the new bias shape.
        free();

        mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
    }

    @Override
    public void updateParameters(DerivativeSet derivSet) {
        String k = getKey();
        if (!derivSet.containsKey(k)) {
            throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
        }

        DerivativePair derivPair = derivSet.get(k);
        
        // Firstly, copy the bias derivative from DerivativeSet into the local matrix, if needed
        if (mDerivBias != derivPair.mNewDeriv) {
            if (mDerivBias == null) {
                mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0f);
            }
            derivPair.mNewDeriv.copyTo(mDerivBias);
        }

        // Then use that local matrix to update the parameters
        mBias.addi(mDerivBias, 1.f);
    }

    @Override
    public void free() {
        mActivations = ModelUtil.ensureFreed(mActivations);
        mDeriv = ModelUtil.ensureFreed(mDeriv);
        mBias = ModelUtil.ensureFreed(mBias);
        mDerivBias = ModelUtil.ensureFreed(mDerivBias);
        mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
        mDropoutMask = ModelUtil.ensureFreed(mDropoutMask);
    }
}
