/*
 * Shared base for cost functions: it looks up the target channel and an optional second channel in
 * a GPU batch, using the channel names in the cost settings, and turns model output into
 * monitoring metrics. computeMetrics chooses the per-sample path or the depth-aware path depending
 * on whether the second-channel field is set. It then computes each requested metric against the
 * labels and adds it to the accumulator, weighted by the batch's sample count. Subclasses supply
 * the error signal and report whether the top nonlinearity is bypassed.
 */
package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for cost functions
 * 
 */
public abstract class BaseCost implements ICost
{
    protected Adann.ModelData.CostData mCostData;
    private static final Logger LOG = LoggerFactory.getLogger(BaseCost.class);

    public BaseCost(Adann.ModelData.CostData costData)
    {
        mCostData = Adann.ModelData.CostData.newBuilder(costData).build();
    }

    /**
     * Get the desired data from the batch of data
     */
    protected IMatrix getTargetDataChannel(DataBatchGpu dataBatchGpu)
    {
        String sChannel = mCostData.getTargetDataChannel();
        // check that this batch actually holds the field specified by the cost func
        if (!dataBatchGpu.hasChannel(sChannel)) {
            // Null tells callers the batch has no labels, which metric computation tolerates
            // outside training; getChannel would throw instead.
            return null;
        }
        return dataBatchGpu.getChannel(sChannel);
    }

    protected IMatrix getSecondDataChannel(DataBatchGpu dataBatchGpu)
    {
        // Unlike the target lookup this does not check presence first, so a missing channel makes
        // DataBatchGpu.getChannel throw.
        return dataBatchGpu.getChannel(mCostData.getSecondDataChannel());
    }

    protected boolean hasSecondDataChannel()
    {
        // Tests explicit presence of the field rather than its value, and this decides both which
        // metric path runs and whether subclasses normalize their error signal.
        return ProtoUtil.hasField(mCostData, Adann.ModelData.CostData.SECOND_DATA_CHANNEL_FIELD_NUMBER);
    }

    @Override
    public void computeMetrics(IMatrix output, DataBatchGpu dataBatch, List<Adann.Metrics> monitoringMetrics,
            MetricAccumulator metricAccumulator, boolean training)
    {
        if (hasSecondDataChannel()) {
            computeMetricsWithDepth(output, dataBatch, monitoringMetrics, metricAccumulator, training);
        } else {
            computeMetricsWithoutDepth(output, dataBatch, monitoringMetrics, metricAccumulator, training);
        }
    }

    private void computeMetricsWithoutDepth(IMatrix output, DataBatchGpu dataBatch, List<Adann.Metrics> monitoringMetrics,
            MetricAccumulator metricAccumulator, boolean training)
    {
        IMatrix labels = getTargetDataChannel(dataBatch);
        // Missing labels are fatal only in training; during evaluation the batch just contributes
        // no metrics.
        if (labels == null)
        {
            if (training)
                throw new IllegalArgumentException("You can't train a model without a 'label' channel");
            return;
        }

        for (Adann.Metrics m : monitoringMetrics) {
            float metricVal;
            switch (m) {
                case METRICS_CLASSIFICATION_ERROR_RATE:
                    metricVal = output.classificationErrorRate(labels);
                    break;
                case METRICS_CROSS_ENTROPY:
                    metricVal = output.crossEntropy(labels);
                    break;
                case METRICS_MEAN_SQUARED_ERROR:
                    metricVal = output.meanSquareError(labels);
                    break;
                case METRICS_NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
                    // This metric exists only in the depth-aware form, so without a second channel
                    // it is rejected.
                    throw new UnsupportedOperationException("Unimplemented metric");
                default:
                    throw new UnsupportedOperationException("Unimplemented metric without depth: " + m.toString());
            }

            // A NaN stops the run after logging the output and labels, so it never reaches the
            // running totals.
            if (Float.isNaN(metricVal))
            {
                LOG.error("NaN metric");
                LOG.error("Output: " + output.toString());
                LOG.error("Labels: " + labels.toString());
                throw new IllegalArgumentException(String.format("NaNNNNN: %s %d", m, output.getSampleCount()));
            }
            int n = output.getSampleCount();
            // Adds the batch total rather than the mean so batches of different size weigh
            // correctly: a 0.25 error rate on 128 samples adds 32 over 128.
            metricAccumulator.accumulate(m, metricVal*n, n);
        }
    }

    private void computeMetricsWithDepth(IMatrix output, DataBatchGpu dataBatch, List<Adann.Metrics> monitoringMetrics,
            MetricAccumulator metricAccumulator, boolean training)
    {
        IMatrix labels = getTargetDataChannel(dataBatch);
        // The second channel is handed to every depth-aware metric alongside the labels.
        IMatrix secondChannelData = getSecondDataChannel(dataBatch);
        if (labels == null)
        {
            if (training)
                throw new IllegalArgumentException("You can't train a model without a 'label' channel");
            return;
        }

        for (Adann.Metrics m : monitoringMetrics) {
            float metricVal;
            switch (m) {
                case METRICS_CLASSIFICATION_ERROR_RATE:
                    metricVal = output.classificationErrorRateRnn(labels, secondChannelData);
                    break;
                case METRICS_CROSS_ENTROPY:
                    metricVal = output.crossEntropyRnn(labels, secondChannelData);
                    break;
                case METRICS_MEAN_SQUARED_ERROR:
                    metricVal = output.mseRnn(labels, secondChannelData);
                    break;
                case METRICS_NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
                    // Only this path supports the Bernoulli metric.
                    metricVal = output.negativeBernoulliLogLikelihoodRnn(labels, secondChannelData);
                    break;
                default:
                    throw new UnsupportedOperationException("Unimplemented metric with depth: " + m.toString());
            }

            if (Float.isNaN(metricVal))
            {
                LOG.error("NaN metric");
                LOG.error("Output: " + output.toString());
                LOG.error("Labels: " + labels.toString());
                throw new IllegalArgumentException(String.format("NaNNNNN: %s %d", m, output.getSampleCount()));
            }
            int n = output.getSampleCount();
            metricAccumulator.accumulate(m, metricVal*n, n);
        }
    }
}
