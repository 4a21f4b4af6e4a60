/*
 * Maps the configured cost function kind to its implementation, passing the model's top
 * nonlinearity so each constructor can reject combinations it does not support; unknown kinds
 * throw.
 */
package com.synovia.nn.cost;

import com.synovia.nn.proto.Adann;

/**
 * The cost function factory
 */
public class CostFactory
{
    /**
     * Create the specified cost function
     */
    public static ICost create(Adann.ModelData.CostData costData, Adann.Hyperparams.Nonlinearity modelTopNonlinearity)
    {
        switch (costData.getCostFunction()) {
            case CROSS_ENTROPY:
                return new CrossEntropy(costData, modelTopNonlinearity);

            case MEAN_SQUARED_ERROR:
                return new MeanSquaredError(costData, modelTopNonlinearity);

            case NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
                return new NegativeBernoulliLogLikelihood(costData, modelTopNonlinearity);

            default:
                throw new UnsupportedOperationException("Unimplemented cost function: "
                        + costData.getCostFunction().toString());
        }
    }
}
