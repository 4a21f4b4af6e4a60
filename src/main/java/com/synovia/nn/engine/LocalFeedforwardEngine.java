/*
 * Runs feedforward training and evaluation in-process. The constructor initializes the static
 * MatrixFactory with the train operation's random seed and the engine's GPU id, and cleanup tears
 * it down, so fit and eval belong between the two. fit picks an optimizer from the train operation
 * and hands it the model, the dataset and both operations; eval scores each requested split that
 * the dataset provides.
 */
package com.synovia.nn.engine;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An engine driver that runs locally
 */
public class LocalFeedforwardEngine implements IEngine {
    private static final Logger LOG = LoggerFactory.getLogger(LocalFeedforwardEngine.class);
    private Adann.TrainOperation mTrainOp;
    private Adann.EvalOperation mEvalOp;

    public LocalFeedforwardEngine(Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
        mTrainOp = trainOp;
        mEvalOp = evalOp;
        MatrixFactory.initialize(trainOp.getRandomSeed(), engineData.getGpuId());
    }

    @Override
    public void fit(IModel model, IDataset dataset) {
        // The optimizer kind comes from the train operation on every fit call; the eval operation
        // is passed along too, so the optimizer receives the evaluation settings as well.
        IOptimizer optimizer = OptimizerFactory.create(mTrainOp.getOptimizer());
        optimizer.fit(model, dataset, mTrainOp, mEvalOp);
    }

    @Override
    public void eval(IModel model, IDataset dataset) {
        Evaluator evaluator = new Evaluator(mEvalOp);
        // A split is evaluated only when its include flag is set and the dataset provides it; an
        // include flag of true with a null train set just logs a warning.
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
     * Each split gets a fresh accumulator named after it, so train, validation and test metrics
     * never mix; the name also reaches Evaluator, which then writes representations.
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
