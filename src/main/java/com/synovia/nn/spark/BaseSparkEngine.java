package com.synovia.nn.spark;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.metrics.MetricSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.SgdOptimizer;
import com.synovia.nn.optimization.termination.ITerminationCriterion;
import com.synovia.nn.optimization.termination.TerminationCriteriaFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.ISparkDataset;
import com.synovia.nn.spark.util.SparkUtil;
import com.synovia.nn.util.ModelUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives epoch-based training and evaluation. Subclasses supply the per-epoch training, the
 * evaluation and the model storage.
 */
public abstract class BaseSparkEngine implements ISparkEngine {
    protected enum DatasetType {TRAIN_SET, VALIDATION_SET, TEST_SET};
    
    protected static final Logger LOG = LoggerFactory.getLogger(BaseSparkEngine.class);
    
    protected SparkTrainConf mSparkTrainConf;
    
    protected Adann.TrainOperation mTrainOp;
    
    protected Adann.EvalOperation mEvalOp;

    /**
     * Initialize the engine
     * 
     * @param sc
     * @param engineData
     * @param trainOp
     * @param evalOp
     */
    @Override
    public void initializeEngine(JavaSparkContext sc, Adann.SparkEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
        // As in SgdOptimizer.fit, the model selection metric is monitored, so that the workers
        // accumulate it.
        if (trainOp.getOptimizer().hasSgd())
            trainOp = trainOp.toBuilder().setOptimizer(trainOp.getOptimizer().toBuilder()
                    .setSgd(SgdOptimizer.monitorSelectionCriteria(trainOp.getOptimizer().getSgd()))).build();
        mTrainOp = trainOp;
        mEvalOp = evalOp;
        mSparkTrainConf = new SparkTrainConf(engineData, trainOp);
    }
    /**
     * Train a model
     * 
     * @param model
     * @param dataset
     * @throws IOException 
     */
    @Override
    public void fit(IModel model, ISparkDataset dataset) throws IOException {
        JavaRDD<DataBatchCpu> trainRdd = dataset.trainSet();
        JavaRDD<DataBatchCpu> validationRdd = dataset.valSet();
        JavaRDD<DataBatchCpu> testRdd = dataset.testSet();

        // Repartitions before persisting so that the cached layout is the one that training uses.
        trainRdd = trainRdd.repartition(mSparkTrainConf.getNumberOfPartitions());
        SparkUtil.persistDataset(trainRdd, mSparkTrainConf.getPersistTrainSet(), "train", LOG);
        SparkUtil.persistDataset(validationRdd, mSparkTrainConf.getPersistValSet(), "validation", LOG);
        SparkUtil.persistDataset(testRdd, mSparkTrainConf.getPersistTestSet(), "test", LOG);
        
        /* ================== Compute the number of iterations for an epoch ================== */
        long count = trainRdd.count();
        long batchSize = mSparkTrainConf.getBatchSize();
        // Ceiling division. For example, count 105 with batch size 10 gives 11 iterations.
        int iterationsPerEpoch = (int) (count / batchSize) + (count % batchSize == 0 ? 0 : 1);
        LOG.info(String.format("Training size: %d, Batch size: %d, number of partitions: %d", count, batchSize,
                mSparkTrainConf.getNumberOfPartitions()));

        ITerminationCriterion terminationCriterion = TerminationCriteriaFactory.create(mSparkTrainConf
                .getTerminationCriteria());

        MetricSet metrics = new MetricSet(mTrainOp.getMetricsList());

        MetricAccumulator trainMetricAccumulator = new MetricAccumulator("train");
        Adann.Metrics modelSelectionMetric = mSparkTrainConf.getModelSelectionCriteria();
        Adann.ModelData bestModelData = model.toProto();
        // NaN marks "no best yet", which isBestModel accepts as an improvement.
        float bestMetric = Float.NaN;

        float trainingSampleFraction = mSparkTrainConf.getTrainingSampleFraction();

        long lastEvalIndex = -1, lastCheckpointIndex = -1;
        // Resumes from the step stored in the model, so a checkpointed model continues its
        // iteration count.
        long startIter = model.getLastTrainingStep(), iteration, lastIteration = startIter;
        long lastRecordedTime = System.nanoTime();
        boolean bJustEvaluate = false;

        /* ================== Iterates ================== */
        if (trainingSampleFraction * count < 1.0f) {
            throw new IllegalArgumentException("Training sample fraction is too small");
        }

        initializeTraining(model);

        // The iteration counter advances a whole epoch at a time. The termination criterion sees
        // the best metric so far, which may be NaN.
        for (iteration = startIter; !terminationCriterion.stopTraining(iteration, bestMetric); iteration += iterationsPerEpoch) {
            LOG.info("Iteration: " + iteration);

            // Take the samples
            JavaRDD<DataBatchCpu> trainRddSample = trainRdd.sample(false, trainingSampleFraction, 42 + iteration);

            trainOneEpoch(trainRddSample, trainMetricAccumulator, iteration);

            bJustEvaluate = false;

            // Update the train op
            mTrainOp = Adann.TrainOperation.newBuilder(mTrainOp).setLastIteration(iteration).build();
            updateTrainOp();

            float modelSelectionMetricValue;

            // Check whether to evaluate
            long newEvalIdx = checkEval(iteration, lastEvalIndex);
            // checkStep returns a new index only when a multiple of the eval interval has been
            // crossed since the last eval.
            if (newEvalIdx != lastEvalIndex) {
                lastEvalIndex = newEvalIdx;

                LOG.info(String.format("Iteration: %d. Going to evaluate", iteration));
                modelSelectionMetricValue = evalWhenTraining(metrics, trainMetricAccumulator,
                        modelSelectionMetric, validationRdd, testRdd, iteration);

                // The epoch that starts at iteration has been trained, so the count runs to its
                // end.
                printLog(metrics, iteration, iteration + iterationsPerEpoch - lastIteration, System.nanoTime() - lastRecordedTime);

                lastIteration = iteration + iterationsPerEpoch;
                lastRecordedTime = System.nanoTime();
                mTrainOp = Adann.TrainOperation.newBuilder(mTrainOp).clearMetrics().addAllMetrics(metrics.getAllMetrics())
                        .build();
                updateTrainOp();

                // check whether to write the best model
                if (isBestModel(modelSelectionMetric, bestMetric, modelSelectionMetricValue)) {
                    LOG.info(String.format("Writing the best model. Current best metric: %f, new best metric: %f",
                            bestMetric, modelSelectionMetricValue));
                    bestMetric = modelSelectionMetricValue;

                    // Stores the step with the best snapshot so that a model restored from it
                    // resumes at that step.
                    bestModelData = getModelData().toBuilder().setLastTrainingStep(iteration).build();
                    ModelUtil.checkpointModelBest(bestModelData, mTrainOp, LOG);
                }
                bJustEvaluate = true;
            }

            long newCheckpointIdx = checkCheckpoint(iteration, lastCheckpointIndex);
            if (newCheckpointIdx != lastCheckpointIndex) {
                lastCheckpointIndex = newCheckpointIdx;
                ModelUtil.checkpointModel(getModelData().toBuilder().setLastTrainingStep(iteration).build(),
                        mTrainOp, iteration, LOG);
            }
        }

        // Check whether to do another iteration of evaluation
        if (!bJustEvaluate) {
            float newModelSelectionMetric = evalWhenTraining(metrics, trainMetricAccumulator,
                    modelSelectionMetric, validationRdd, testRdd, iteration);
            printLog(metrics, iteration, iteration - lastIteration, System.nanoTime() - lastRecordedTime);
            if (isBestModel(modelSelectionMetric, bestMetric, newModelSelectionMetric)) {
                LOG.info(String.format("Writing the best model. Current best metric: %f, new best metric: %f",
                        bestMetric, newModelSelectionMetric));
                // In this branch bestMetric is not updated, because training has ended.
                bestModelData = getModelData().toBuilder().setLastTrainingStep(iteration).build();
                ModelUtil.checkpointModelBest(bestModelData, mTrainOp, LOG);
            }
        }

        // Leaves the caller's model at the best snapshot, not at the final weights.
        model.fromProto(bestModelData);

        trainingCleanup();
        // As in eval, the sets persisted here are unpersisted when done.
        trainRdd.unpersist();
        if (validationRdd != null) validationRdd.unpersist();
        if (testRdd != null) testRdd.unpersist();
    }
    
    /**
     * Use the model to evaluate a dataset only
     * 
     * @param model
     * @param dataset
     */
    @Override
    public void eval(IModel model, ISparkDataset dataset) {
        initializeEval(model);
        
        List<Adann.Metrics> lsMetrics;
        // An empty metrics list in the eval operation means that every Metrics enum value is
        // computed.
        if (mEvalOp.getPerformanceMetricsCount() == 0) {
            lsMetrics = new ArrayList<Adann.Metrics>(Arrays.asList(Adann.Metrics.values()));
        } else {
            lsMetrics = mEvalOp.getPerformanceMetricsList();
        }

        /* Eval on the training set */
        JavaRDD<DataBatchCpu> rdd = dataset.trainSet();
        if (mEvalOp.getIncludeTrainSet() && rdd != null) {
            SparkUtil.persistDataset(rdd, mSparkTrainConf.getPersistTrainSet(), "training", LOG);
            MetricAccumulator metricAccumulator = new MetricAccumulator("train");

            evalDataset(rdd, lsMetrics, metricAccumulator, false, DatasetType.TRAIN_SET);
            LOG.info("Finish evaluating the training set.");
            LOG.info(metricAccumulator.toString());
            // Each set is unpersisted after evaluation, and only one set is cached at a time.
            rdd.unpersist();
        } else {
            LOG.warn("Skipped the training set because it is not included or empty");
        }

        /* Eval on the validation set */
        rdd = dataset.valSet();
        if (mEvalOp.getIncludeValidationSet() && rdd != null) {
            SparkUtil.persistDataset(rdd, mSparkTrainConf.getPersistValSet(), "validation", LOG);
            MetricAccumulator metricAccumulator = new MetricAccumulator("validation");

            evalDataset(rdd, lsMetrics, metricAccumulator, false, DatasetType.VALIDATION_SET);
            LOG.info("Finish evaluating the validation set.");
            LOG.info(metricAccumulator.toString());
            rdd.unpersist();
        } else {
            LOG.warn("Skipped the validation set because it is not included or empty");
        }

        /* Eval on the test set */
        rdd = dataset.testSet();
        if (mEvalOp.getIncludeTestSet() && rdd != null) {
            SparkUtil.persistDataset(rdd, mSparkTrainConf.getPersistTestSet(), "test", LOG);
            MetricAccumulator metricAccumulator = new MetricAccumulator("test");

            evalDataset(rdd, lsMetrics, metricAccumulator, false, DatasetType.TEST_SET);
            LOG.info("Finish evaluating the test set.");
            LOG.info(metricAccumulator.toString());
            rdd.unpersist();
        } else {
            LOG.warn("Skipped the test set because it is not included or empty");
        }
    }

    /**
     * Initialization before training.
     * 
     * @param model the neural network model
     * @throws IOException 
     */
    abstract protected void initializeTraining(IModel model) throws IOException;
    
    /**
     * The training of the model per epoch.
     * 
     * @param trainRdd The RDD containing training dataset
     * @param metricAccumulator the metric accumulator
     * @param iteration current iteration
     * @throws IOException 
     */
    abstract protected void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd,
            MetricAccumulator metricAccumulator, long iteration) throws IOException;

    /**
     * Update the information in the TrainOp.
     */
    abstract protected void updateTrainOp();
    
    /**
     * Evaluate a dataset using the current model.
     * 
     * @param rdd the RDD containing the information
     * @param metrics the metrics to be computed
     * @param metricAccumulator the metricAccumulator 
     * @param useSample whether to use the sample of the dataset instead
     * @param datasetType the type of dataset
     */
    abstract protected void evalDataset(JavaRDD<DataBatchCpu> rdd, List<Adann.Metrics> metrics,
            MetricAccumulator metricAccumulator, boolean useSample, DatasetType datasetType);
    
    /**
     * Get the model data
     * 
     * @return the model data
     */
    abstract protected Adann.ModelData getModelData();

    /**
     * Cleanup operations after training.
     * 
     * @throws IOException
     */
    abstract protected void trainingCleanup() throws IOException;

    /**
     * Initialization before evaluation
     * 
     * @param model
     */
    abstract protected void initializeEval(IModel model);
    
    /**
     * Evaluate when training
     * 
     * @param metrics the metrics set
     * @param trainMetricAccumulator the metric accumlator for training set
     * @param modelSelectionMetric the metric used to select best model
     * @param validationRdd validation set
     * @param testRdd test set
     * @param iteration the current iteration
     * @return
     */
    private float evalWhenTraining(MetricSet metrics, MetricAccumulator trainMetricAccumulator,
            Adann.Metrics modelSelectionMetric, JavaRDD<DataBatchCpu> validationRdd,
            JavaRDD<DataBatchCpu> testRdd, long iteration) {
        // Flushes the training metrics accumulated since the last eval and resets them for the
        // next window.
        metrics.add(trainMetricAccumulator, iteration);
        float modelSelectionMetricValue = trainMetricAccumulator.getAccumulatedMetric(modelSelectionMetric);
        trainMetricAccumulator.reset();

        if (validationRdd != null) {
            MetricAccumulator validMetricAccumulator = new MetricAccumulator("valid");
            evalDataset(validationRdd, mSparkTrainConf.getMonitoringMetricsList(), validMetricAccumulator, true,
                    DatasetType.VALIDATION_SET);
            metrics.add(validMetricAccumulator, iteration);
            // When a validation set exists, its metric replaces the training metric for model
            // selection. The test set is never used for selection.
            modelSelectionMetricValue = validMetricAccumulator.getAccumulatedMetric(modelSelectionMetric);
        }
        if (testRdd != null) {
            MetricAccumulator testMetricAccumulator = new MetricAccumulator("test");
            evalDataset(testRdd, mSparkTrainConf.getMonitoringMetricsList(), testMetricAccumulator, true,
                    DatasetType.TEST_SET);
            metrics.add(testMetricAccumulator, iteration);
        }

        return modelSelectionMetricValue;
    }
    
    /**
     * Check whether the model is the best model
     * 
     * @param modelSelectionMetric the metric used to select the best model 
     * @param bestMetric current best metric value
     * @param currentMetric new metric value
     * @return
     */
    private boolean isBestModel(Adann.Metrics modelSelectionMetric, float bestMetric, float currentMetric) {
        switch (modelSelectionMetric) {
        case METRICS_CLASSIFICATION_ERROR_RATE:
        case METRICS_MEAN_SQUARED_ERROR:
            // All supported metrics are lower-is-better. Any other metric throws an exception.
            return Float.isNaN(bestMetric) || bestMetric > currentMetric;
        case METRICS_CROSS_ENTROPY:
            return Float.isNaN(bestMetric) || bestMetric > currentMetric;
        default:
            throw new IllegalArgumentException("Unrecognized model selection criteria: " + modelSelectionMetric.toString());
        }
    }

    /**
     * Print to log the metric value and the time spent on one evaluation
     * 
     * @param metrics
     * @param trainStep
     * @param elapsedIterations
     * @param elapsedTime
     */
    private void printLog(MetricSet metrics, long trainStep, long elapsedIterations, long elapsedTime) {
        LOG.info("Iteration " + trainStep + "\n" + metrics.toString());
        // elapsedIterations is 0 only when no epoch ran; the float division then logs NaN.
        LOG.info(String.format("%.2f secs for %d iterations, %.2f seconds per iteration", elapsedTime / 1e9f,
                elapsedIterations, (elapsedTime / 1e9f / elapsedIterations)));
    }

    private long checkEval(long iter, long lastEvalIndex) {
        return checkStep(iter, lastEvalIndex, mTrainOp.getEvalAfterIterations());

    }

    private long checkCheckpoint(long iter, long lastCheckpointIndex) {
        return checkStep(iter, lastCheckpointIndex, mTrainOp.getCheckpointAfterIterations());

    }

    /**
     * Returns a multiple of step when iter has moved into a later step bucket than lastIter, and
     * otherwise returns lastIter unchanged. For example, step 100, lastIter 100 and iter 250 give
     * 200. A step of 0 throws ArithmeticException.
     */
    private long checkStep(long iter, long lastIter, long step) {
        long newVal = iter / step;
        if (newVal > lastIter / step) {
            lastIter = newVal * step;
        }

        return lastIter;
    }
}
