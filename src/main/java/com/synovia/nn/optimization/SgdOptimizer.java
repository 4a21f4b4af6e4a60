/*
 * Trains a model with mini-batch stochastic gradient descent: each iteration draws a training
 * batch, runs a forward and backward pass, lets the configured gradient adjuster turn raw
 * derivatives into update steps, and applies them. At the evaluation interval it folds the
 * accumulated training metrics and any validation or test results into a metric set. It keeps the
 * best model snapshot by the selection metric, which is the validation value when a validation set
 * exists and the training value otherwise. It writes checkpoints on a separate interval. Adjuster
 * state and metrics are written back into the train operation so checkpoints can resume training.
 */
package com.synovia.nn.optimization;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.metrics.MetricSet;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.optimization.termination.ITerminationCriterion;
import com.synovia.nn.optimization.termination.TerminationCriteriaFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stochastic gradient descent optimizer
 *
 */
public class SgdOptimizer implements IOptimizer {
	private static final Logger LOG = LoggerFactory.getLogger(SgdOptimizer.class);

	/**
	 * Configuration for this run; fit rebuilds it to add the selection metric to the monitoring
	 * list and to store the adjuster state at each evaluation.
	 */
	private Adann.SgdOptimizer mOptimizerData;
	/**
	 * Chosen from the gradient-adjust mode; it owns any history matrices, which are freed at the
	 * end of fit.
	 */
	private IAdjuster mGradientAdjuster = null;

	public SgdOptimizer(Adann.SgdOptimizer op) {
		mOptimizerData = op;
		mGradientAdjuster = AdjusterFactory.create(op.getGradientAdjust());
		// Restores saved per-parameter history, so a resumed run continues its adaptive rates
		// instead of starting from zeros.
		mGradientAdjuster.setState(mOptimizerData.getAdjusterState());
	}

	/**
	 * Get training batch size
	 */
	@Override
	public long getBatchSize() {
		return mOptimizerData.getBatchSize();
	}

	/**
	 * The optimizer data with its model selection metric among the monitoring metrics: otherwise
	 * evaluation would never accumulate the value used to pick the best model.
	 */
	public static Adann.SgdOptimizer monitorSelectionCriteria(Adann.SgdOptimizer optimizerData) {
		if(!optimizerData.getMonitoringMetricsList().contains(optimizerData.getModelSelectionCriteria())) {
			String sInfo = "Model selection criteria is set to " + optimizerData.getModelSelectionCriteria() + ", but you are not monitoring it. I will add it into the monitoring metric list.";
			LOG.info(sInfo);
			// Protobuf messages are immutable, so a modified copy is returned and callers must use
			// the return value.
			return Adann.SgdOptimizer.newBuilder(optimizerData)
					.addMonitoringMetrics(optimizerData.getModelSelectionCriteria()).build();
		}
		return optimizerData;
	}

	/**
	 * Fit the model on the training set, periodically evaluating on the
	 * validation/test sets, keeping the best model and checkpointing.
	 */
	@Override
	public void fit(IModel model, IDataset dataset, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
		// Stored back into the field so forwardAndBackward and the evaluator both compute the
		// selection metric.
		mOptimizerData = monitorSelectionCriteria(mOptimizerData);
		
		IDataIterator trainSet = dataset.trainSet();
		IDataIterator validationSet = dataset.validationSet();
		IDataIterator testSet = dataset.testSet();

		// training set is mandatory
		if (trainSet == null) {
			throw new IllegalArgumentException("Couldn't find training set");
		}
		trainSet.setBatchSize(mOptimizerData.getBatchSize());
		// With auto loop on, the training iterator never runs out, so only the termination
		// criterion ends the loop.
		trainSet.setAutoLoop(true);
		// Do not auto loop on validation/test set as we stop once we get through the whole
		// set once.
		if(validationSet != null) {
			validationSet.setBatchSize(mOptimizerData.getBatchSize());
		}
		if(testSet != null) {
			testSet.setBatchSize(mOptimizerData.getBatchSize());
		}

		Evaluator evaluator = new Evaluator(evalOp);
		Map<String, Adann.Hyperparams> hyperparamsMap = model.getHyperparams();
		MetricSet metricSet = new MetricSet(trainOp.getMetricsList());
		MetricAccumulator trainMetricAccumulator = new MetricAccumulator("train");
		Adann.ModelData bestModelData = null;
		ITerminationCriterion terminationCriteria = TerminationCriteriaFactory.create(mOptimizerData.getTerminationCriteria());
		// NaN means nothing has been evaluated yet, so the first evaluated value always becomes
		// the best.
		float bestMetric = Float.NaN;
		// resume from the model's last training step
		long startIter = model.toProto().getLastTrainingStep();
		// Start of the timing window reported by printLog.
		long lastIteration = startIter;
		long lastRecordedTime = System.nanoTime();
		// The counter continues from the model's saved step, so evaluation, checkpoint and
		// learning-rate schedules pick up where they left off.
		for (long iter = startIter; !terminationCriteria.stopTraining(iter, bestMetric); iter++) {
			// Frees cached matrices from the previous iteration; the model's own matrices are
			// kept.
			MatrixFactory.getFactory().clearCaches(); // clean up data from previous iteration, keep only model data
			DataBatchGpu batch = trainSet.next();
			fitOneBatch(model, hyperparamsMap, batch, trainMetricAccumulator, iter);

			// Records progress in the train operation so that checkpoints carry the latest
			// iteration.
			trainOp = Adann.TrainOperation.newBuilder(trainOp).setLastIteration(iter).build();

			if (checkEval(trainOp, iter)) {
				MatrixFactory.getFactory().clearCaches(true); // clean up data from previous iteration, keep only model data
				metricSet.add(trainMetricAccumulator, iter);
				// get training metric for model selection
				float modelSelectionMetricValue = trainMetricAccumulator.getAccumulatedMetric(mOptimizerData.getModelSelectionCriteria());
				// The value is read before the reset, and the reset makes the next evaluation
				// cover only the iterations after this one.
				trainMetricAccumulator.reset();

				// evaluate on validation set
				if(validationSet != null) {
					MetricAccumulator validMetricAccumulator = new MetricAccumulator("valid");
					evaluator.evaluate(model, validationSet, mOptimizerData.getMonitoringMetricsList(), validMetricAccumulator, null);
					metricSet.add(validMetricAccumulator, iter);
					// get validation metric for model selection
					modelSelectionMetricValue = validMetricAccumulator.getAccumulatedMetric(mOptimizerData.getModelSelectionCriteria());
				}

				// evaluate on test set
				if(testSet != null) {
					MetricAccumulator testMetricAccumulator = new MetricAccumulator("test");
					evaluator.evaluate(model, testSet, mOptimizerData.getMonitoringMetricsList(), testMetricAccumulator, null);
					metricSet.add(testMetricAccumulator, iter);
				}

				// print training progress
				long elapsedTime = System.nanoTime() - lastRecordedTime;
				lastRecordedTime = System.nanoTime();
				long elapsedIterations = iter - lastIteration + 1;
				lastIteration = iter;
				printLog(metricSet, iter, elapsedIterations, elapsedTime);

				// store optimizer state and metrics in the train operation
				mOptimizerData = mOptimizerData.toBuilder().setAdjusterState(mGradientAdjuster.collectState()).build();
				// Metrics are cleared first because getAllMetrics returns the full set; appending
				// would duplicate earlier entries.
				trainOp = Adann.TrainOperation.newBuilder(trainOp).clearMetrics()
						.addAllMetrics(metricSet.getAllMetrics())
						.setOptimizer(trainOp.getOptimizer().toBuilder().setSgd(mOptimizerData)).build();

				// TODO: take multiple metrics into account
				boolean bestModel;
				switch (mOptimizerData.getModelSelectionCriteria()) {
					case METRICS_CROSS_ENTROPY:
					case METRICS_MEAN_SQUARED_ERROR:
					case METRICS_CLASSIFICATION_ERROR_RATE:
					case METRICS_NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
						// All four criteria are treated as lower-is-better: with bestMetric 0.40,
						// a value of 0.35 is a new best and 0.45 is not.
						bestModel = (Float.isNaN(bestMetric) || bestMetric > modelSelectionMetricValue);
						break;
					default:
						throw new IllegalArgumentException("Unrecognized model selection criteria: "
								+ mOptimizerData.getModelSelectionCriteria().toString());
				}

				if (bestModel) {
					bestMetric = modelSelectionMetricValue;
					// The snapshot records this step so that a run resumed from the best
					// checkpoint restarts its schedules here.
					bestModelData = model.toProto().toBuilder().setLastTrainingStep(iter).build();
					ModelUtil.checkpointModelBest(bestModelData, trainOp, LOG);
				}
			}

			// checkpoint current model
			if (checkCheckpoint(trainOp, iter)) {
				ModelUtil.checkpointModel(model.toProto().toBuilder().setLastTrainingStep(iter).build(), trainOp, iter,
						LOG);
			}
		}
		// Releases the adjuster's history matrices once training stops.
		mGradientAdjuster.cleanup();

		if (bestModelData != null) {
			// Leaves the caller with the best-evaluated weights rather than those of the last
			// iteration; with no improvement recorded, the last weights stay.
			model.fromProto(bestModelData);
		}
	}

	@Override
	public void fit(IModel model, ILayer layer, IDataset dataset, Adann.TrainOperation trainOp) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}

	@Override
	public DerivativeSet forwardAndBackward(IModel model, DataBatchGpu batch,
			MetricAccumulator metricAccumulator) {
		// forward pass
		IMatrix output = model.forward(batch, true);

		// Adds this batch's monitored metrics to the caller's accumulator, which fit later reads
		// and resets at each evaluation.
		model.getCost().computeMetrics(output, batch, mOptimizerData.getMonitoringMetricsList(), metricAccumulator, true);

		// backward pass for derivatives
		IMatrix error = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 });
		model.getCost().computeErrorSignal(output, batch, error);

		// The cost decides whether back-propagation skips the top layer's nonlinearity.
		DerivativeSet derivSet = model.collectDerivatives(error, model.getCost()
				.bypassTopNonlinearity());

		error.free();
		return derivSet;
	}

	@Override
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}


	@Override
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch, MetricAccumulator metricAccumulator) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}

	private void fitOneBatch(IModel model, Map<String, Adann.Hyperparams> hyperparamsMap, DataBatchGpu batch,
			MetricAccumulator metricAccumulator, long trainingStep) {
		DerivativeSet derivSet = forwardAndBackward(model, batch, metricAccumulator);
		// compute parameter updates with gradient adjuster
		mGradientAdjuster.adjust(derivSet, hyperparamsMap, trainingStep);

		model.updateParameters(derivSet);
	}

	private boolean checkEval(Adann.TrainOperation trainOp, long iter) {
		// With an interval of 100, iterations 0, 100 and 200 evaluate; a run starting at step 0
		// evaluates on its first iteration.
		return (iter % trainOp.getEvalAfterIterations()) == 0;
	}

	private boolean checkCheckpoint(Adann.TrainOperation trainOp, long iter) {
		return (iter % trainOp.getCheckpointAfterIterations()) == 0;
	}

	private void printLog(MetricSet metrics, long trainStep, long elapsedIterations, long elapsedTime) {
		LOG.info("Iteration " + trainStep + "\n" + metrics.toString());
		// Seconds per iteration is the window time divided by its iteration count; for example,
		// 5e9 ns over 50 iterations prints 5.00 secs and 0.10 seconds per iteration.
		LOG.info(String.format("%.2f secs for %d iterations, %.2f seconds per iteration", elapsedTime / 1e9f,
				elapsedIterations, elapsedTime / 1e9f / elapsedIterations));
	}
}
