package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

/**
 * A cost function that supports variable depth neural nets. More specifically, this is a multi cross entropy that
 * computes the error as if the data points were replicated
 * 
 */
public class NegativeBernoulliLogLikelihood extends BaseCost
{
    public NegativeBernoulliLogLikelihood(Adann.ModelData.CostData costData,
            Adann.Hyperparams.Nonlinearity modelTopNonlinearity)
    {
        super(costData);

        // The derivative kernel works on raw linear outputs, so only a LINEAR top layer is
        // accepted.
        if (modelTopNonlinearity != Adann.Hyperparams.Nonlinearity.LINEAR)
        {
            throw new IllegalArgumentException("NegativeBernoulliLogLikelihood is only implemented with LINEAR currently");
        }
    }

    @Override
    public void computeErrorSignal(IMatrix output, DataBatchGpu dataBatch, IMatrix error)
    {
        // The derivative already includes any link function, so the top nonlinearity is bypassed;
        // it is then normalized and divided by the batch size like the other costs.
        output.negativeBernoulliLogLikelihoodRnnDeriv(getTargetDataChannel(dataBatch), error);
        if (hasSecondDataChannel())
        {
            error.flagNormalize(getSecondDataChannel(dataBatch));
        }
        error.multi(1.0f / error.getSampleCount());
    }

    @Override
    public boolean bypassTopNonlinearity()
    {
        return true;
    }
}
