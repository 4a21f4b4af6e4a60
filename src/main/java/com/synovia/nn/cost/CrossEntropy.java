/*
 * Cross-entropy cost that requires a softmax top layer and builds its error signal from output and
 * target, optionally normalized by the second channel and then averaged over the batch's sample
 * count.
 */
package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

/**
 * Cross entropy (aka multiclass logistic regression / categorical cross entropy) cost function.
 * 
 * Binary cross-entropy is a special case.
 */
public class CrossEntropy extends BaseCost
{
    public CrossEntropy(Adann.ModelData.CostData costData, Adann.Hyperparams.Nonlinearity modelTopNonlinearity)
    {
        super(costData);

        // Construction fails for any other top nonlinearity, so the error signal below can assume
        // softmax.
        if (modelTopNonlinearity != Adann.Hyperparams.Nonlinearity.SOFTMAX)
        {
            throw new IllegalArgumentException("CrossEntropy is only implemented with SOFTMAX currently");
        }
    }

    @Override
    public void computeErrorSignal(IMatrix output, DataBatchGpu dataBatch, IMatrix error)
    {
        // The result is written into the caller-supplied error matrix, not into output.
        output.add(getTargetDataChannel(dataBatch), -1.0f, error);
        if (hasSecondDataChannel())
        {
            error.flagNormalize(getSecondDataChannel(dataBatch));
        }
        // Dividing by the sample count turns the signal into a batch mean; 64 samples scale each
        // entry by 1/64.
        error.multi(1.0f / error.getSampleCount());
    }

    @Override
    public boolean bypassTopNonlinearity()
    {
        // Returns true, matching the constructor's softmax requirement.
        return true;
    }
}
