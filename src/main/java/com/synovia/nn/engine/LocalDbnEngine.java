/*
 * Runs DBN training and evaluation in-process. The constructor initializes the static
 * MatrixFactory with the train operation's random seed and the engine's GPU id, and cleanup tears
 * it down, so fit and eval belong between the two. Training is handed to the model itself, while
 * eval runs one Evaluator over each requested split that is present, in train, validation, test
 * order.
 */
package com.synovia.nn.engine;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDbnEngine implements IEngine {
    private static final Logger LOG = LoggerFactory.getLogger(LocalDbnEngine.class);
    private Adann.TrainOperation mTrainOp;
    private Adann.EvalOperation mEvalOp;

    public LocalDbnEngine(Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
        mTrainOp = trainOp;
        mEvalOp = evalOp;
        MatrixFactory.initialize(trainOp.getRandomSeed(), engineData.getGpuId());
    }

    @Override
    public void fit(IModel model, IDataset dataset) {
        // A missing train set only logs an error; fit returns without training and without
        // throwing.
        if (dataset.trainSet() == null) {
            LOG.error("Empty training set, can not perform training.");
        } else {
            // The model runs its own training with the train operation; no optimizer is built
            // here, unlike the feedforward engine.
            model.trainModel(dataset, mTrainOp);
        }
    }

    @Override
    public void eval(IModel model, IDataset dataset) {
        // One Evaluator serves all three splits, while each split gets its own MetricAccumulator
        // in evaluate.
        Evaluator evaluator = new Evaluator(mEvalOp);

        if (mEvalOp.getIncludeTrainSet() && dataset.trainSet() != null)
            evaluate(evaluator, model, dataset.trainSet(), "train");
        else
            LOG.warn("Ignoring the train set because it is not included or it is empty");

        if (mEvalOp.getIncludeValidationSet() && dataset.validationSet() != null)
            evaluate(evaluator, model, dataset.validationSet(), "validation");
        else
            LOG.warn("Ignoring the validation set because it is not included or it is empty");

        if (mEvalOp.getIncludeTestSet() && dataset.testSet() != null)
            evaluate(evaluator, model, dataset.testSet(), "test");
        else
            LOG.warn("Ignoring the test set because it is not included or it is empty");
    }

    /**
     * Passing the split name also makes Evaluator write representations for it; the accumulated
     * metrics are logged once the pass is done.
     */
    private void evaluate(Evaluator evaluator, IModel model, IDataIterator dataIter, String datasetName) {
        MetricAccumulator metricAccumulator = new MetricAccumulator(datasetName);
        evaluator.evaluate(model, dataIter, metricAccumulator, datasetName);
        LOG.info("Finish evaluating dataset: " + datasetName);
        LOG.info(metricAccumulator.toString());
    }

    @Override
    public void cleanup() {
        MatrixFactory.cleanup();
    }
}
