/*
 * Scores a model on one data iterator in a single ordered pass. The eval operation chooses the
 * metrics, using every Adann.Metrics value when none are listed, and optionally a temporary batch
 * size. Each batch is forwarded, its metrics are added to the caller's accumulator, and when a
 * dataset name is given the layer representations are written through a RepresentationExtractor.
 */
package com.synovia.nn.evaluation;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Evaluator {
    private static final Logger LOG = LoggerFactory.getLogger(Evaluator.class);
    private Adann.EvalOperation mEvalOp;

    public Evaluator(Adann.EvalOperation evalOp) {
        mEvalOp = evalOp.toBuilder().build();
    }

    public void evaluate(IModel model, IDataIterator dataset, MetricAccumulator metricAccumulator, String datasetName) {
        List<Adann.Metrics> lsMetrics;

        if (mEvalOp.getPerformanceMetricsCount() == 0) {
            lsMetrics = new ArrayList<>();
            lsMetrics.addAll(Arrays.asList(Adann.Metrics.values()));
        } else
            lsMetrics = mEvalOp.getPerformanceMetricsList();

        evaluate(model, dataset, lsMetrics, metricAccumulator, datasetName);
    }

    public void evaluate(IModel model, IDataIterator dataset, List<Adann.Metrics> metrics, MetricAccumulator metricAccumulator, String datasetName) {
        // -1 marks that the batch size was not overridden, so nothing is restored at the end.
        long oldBatchSize = -1;

        // The batch size is checked for presence rather than value, so the eval batch size applies
        // only when explicitly set.
        if (mEvalOp.hasField(Adann.EvalOperation.getDescriptor().findFieldByNumber(Adann.EvalOperation.BATCH_SIZE_FIELD_NUMBER))) {
            oldBatchSize = dataset.getBatchSize();
            dataset.setBatchSize(mEvalOp.getBatchSize());
        }

        // Evaluation must see each sample once and in a fixed order: no looping back, no
        // shuffling, and a start from the first batch.
        dataset.setAutoLoop(false);
        dataset.setShuffle(false);
        dataset.reset();

        RepresentationExtractor repExtractor = null;

        if (datasetName != null) {
            repExtractor = new RepresentationExtractor(mEvalOp, model.getName(), datasetName);
        }

        // next() returning null ends the pass, which relies on auto-loop having been turned off
        // above.
        for (DataBatchGpu batch = dataset.next(); batch != null; batch = dataset.next()) {
            // Caches are cleared before each batch so data held for the previous batch is dropped.
            MatrixFactory.getFactory().clearCaches();
            IMatrix output = model.forward(batch, false);
            model.getCost().computeMetrics(output, batch, metrics, metricAccumulator, false);

            // Extraction follows the forward pass because it reads the activations that pass left
            // in the model.
            if (repExtractor != null)
                repExtractor.extract(model);
        }

        if (repExtractor != null) {
            LOG.info("Done writing representations to " + repExtractor.getOutputPath());
            repExtractor.close();
        }

        // restore batch size for further use
        if (oldBatchSize > 0)
            dataset.setBatchSize(oldBatchSize);
    }
}
