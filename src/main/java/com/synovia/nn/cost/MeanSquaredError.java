/*
 * Mean squared error cost that accepts any top nonlinearity; its error signal is built like the
 * cross-entropy one, optionally normalized by the second channel and averaged over the sample
 * count.
 */
package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

/**
 * Mean squared error cost function
 * 
 */
public class MeanSquaredError extends BaseCost
{
    public MeanSquaredError(Adann.ModelData.CostData costData, Adann.Hyperparams.Nonlinearity modelTopNonlinearity)
    {
        // The nonlinearity argument is accepted without any check.
        super(costData);
    }

    @Override
    public void computeErrorSignal(IMatrix output, DataBatchGpu dataBatchGpu, IMatrix outError)
    {
        output.add(getTargetDataChannel(dataBatchGpu), -1.0f, outError);
        if (hasSecondDataChannel())
        {
            outError.flagNormalize(getSecondDataChannel(dataBatchGpu));
        }
        outError.multi(1.0f / outError.getSampleCount());
    }

    @Override
    public boolean bypassTopNonlinearity()
    {
        // Returns false, unlike the softmax-only cross entropy.
        return false;
    }
}
