package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;

import java.util.List;

/**
 * The interface of all cost functions
 * 
 */
public interface ICost
{
    /**
     * Compute the error signal of the last layer given the layer output and labels
     * 
     * @param layerOutput: The output of this layer
     * @param dataBatch: The data batch holding the labels
     * @param error: The computed error signal
     */
    public void computeErrorSignal(IMatrix layerOutput, DataBatchGpu dataBatch, IMatrix error);

    /**
     * When true, the error signal is already taken with respect to the pre-activation, so
     * backpropagation must skip the top nonlinearity's derivative.
     */
    public boolean bypassTopNonlinearity();

    public void computeMetrics(IMatrix output, DataBatchGpu dataBatch, List<Adann.Metrics> monitoringMetrics,
            MetricAccumulator metricAccumulator, boolean training);
}
