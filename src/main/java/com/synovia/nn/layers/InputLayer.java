/*
 * Holds the network's input batch: setData copies one data channel from a GPU batch into
 * mActivations with shape width x height x depth x sample count, and forward only applies optional
 * dropout to that matrix in place. With adaptDepth, the depth is recomputed from each batch's
 * sample size; otherwise the sample size must equal the layer size. The layer has no parameters,
 * so the derivative and parameter methods do nothing, and backward with an explicit derivative
 * throws.
 */
package com.synovia.nn.layers;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputLayer extends BaseLayer {
    private static final Logger LOG = LoggerFactory.getLogger(InputLayer.class);
    
    private IMatrix mActivations;
    private IMatrix mDropoutMask;

    public InputLayer(Adann.LayerData layerData) {
        super(layerData);
        mDimensions = ModelUtil.readProtoDimensions(layerData.getInput().getDimensionsList(), getName());

        // Depth starts at 1 and is replaced for each batch in setData.
        if (adaptDepth() && getDepth() != 1) {
            LOG.info("Since adaptDepth is enabled, the depth of the input layer is adapted depending on the data batches");
            mDimensions[2] = 1;
        }
    }
    
    /**
     * Sets the input batch.
     * 
     * Just as activations, the dimension is _ x numItems, depending on the dimension of the input layer.
     * 
     * @param dataBatch
     */
    public void setData(DataBatchGpu dataBatch) {
        IMatrix data = dataBatch.getChannel(mLayerData.getInput().getDataChannel());

        if (adaptDepth()) {
            // Depth is the sample size divided by width times height. For a 28x28 layer, a sample
            // of 2352 values gives depth 3, while 2353 fails the check below and throws.
            int newDepth = data.getSampleDim() / (getWidth() * getHeight());
            if (newDepth * getWidth() * getHeight() != data.getSampleDim()) {
                throw new IllegalArgumentException("Couldn't figure out the depth of data sample");
            }
            mDimensions[2] = newDepth;
        } else if (getSize() != data.getSampleDim()) {
            throw new IllegalArgumentException(String.format(
                    "Inconsistent data dimension (%d) and input layer size (%d)", data.getSampleDim(), getSize()));
        }

        int[] newShape = new int[] { getWidth(), getHeight(), getDepth(), data.getSampleCount() };
        mActivations = ModelUtil.ensureShape(mActivations, newShape);
        data.copyTo(mActivations);
    }

    @Override
    public String getKey() {
        return "layer:input:" + getName();
    }

    @Override
    public void forward(boolean istraining) {
        // If we have the dropout rate specified, we take the inputs with that rate
        float dropoutRate = getDropout();
        if (dropoutRate > 0) {
            if (istraining) {
                mDropoutMask = ModelUtil.ensureShape(mDropoutMask, mActivations.shape());
                mDropoutMask.randUniform(0f, 1f);
                mDropoutMask.greaterThani(dropoutRate);

                // The mask multiplies the stored batch in place, so setData must be called again
                // before each forward for the inputs to start unmodified.
                mActivations.multi(mDropoutMask);
            } else {
                // At test time the inputs are scaled by the keep probability, 1 - rate.
                mActivations.multi(1f - dropoutRate);
            }
        }
    }

    @Override
    public void backward() {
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
    }

    @Override
    public void accumulateDerivatives(IMatrix deriv, boolean ignoreNonlinearity) {
    }

    @Override
    public void collectDerivatives(DerivativeSet derivSet) {
    }

    @Override
    public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    }

    @Override
    public void setParameters(Map<String, Adann.Matrix> paramSet) {
    }

    @Override
    public void updateParameters(DerivativeSet derivSet) {
    }

    @Override
    public void free() {
        mActivations = ModelUtil.ensureFreed(mActivations);
        mDropoutMask = ModelUtil.ensureFreed(mDropoutMask);
    }
}
