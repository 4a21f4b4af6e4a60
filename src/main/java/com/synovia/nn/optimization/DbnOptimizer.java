/*
 * Trains one layer of a model at a time by stochastic gradient descent, looping over training
 * batches until its termination criterion says stop. Each step clears matrix caches, runs forward
 * and backward for the chosen layer, lets the gradient adjuster modify the derivatives and updates
 * only that layer. After every step the adjuster's state is copied into the optimizer proto and
 * the train operation, so periodic checkpoints carry what is needed to resume. The whole-model fit
 * and forwardAndBackward variants throw UnsupportedOperationException.
 */
package com.synovia.nn.optimization;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.layers.DbnOutputLayer;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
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

public class DbnOptimizer implements IOptimizer {
	private static final Logger LOG = LoggerFactory.getLogger(DbnOptimizer.class);

	private Adann.SgdOptimizer mOptimizerData;
	/**
	 * Created from the proto's gradient adjust settings and given its saved state in the
	 * constructor, so a resumed run continues from that state.
	 */
	private IAdjuster mGradientAdjuster;

	public DbnOptimizer(Adann.SgdOptimizer optimizerData) {
		mOptimizerData = optimizerData;
		mGradientAdjuster = AdjusterFactory.create(optimizerData.getGradientAdjust());

		// resume from saved adjuster state
		mGradientAdjuster.setState(mOptimizerData.getAdjusterState());
	}

	@Override
	public long getBatchSize() {
		return mOptimizerData.getBatchSize();
	}

	@Override
	public void fit(IModel model, IDataset dataset, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}

	@Override
	public void fit(IModel model, ILayer layer, IDataset dataset, Adann.TrainOperation trainOp) {
		// work on a copy of the optimizer data
		mOptimizerData = Adann.SgdOptimizer.newBuilder(mOptimizerData).build();

		IDataIterator trainSet = dataset.trainSet();
		IDataIterator validationSet = dataset.validationSet();
		IDataIterator testSet = dataset.testSet();
		ITerminationCriterion terminationCritera = TerminationCriteriaFactory.create(mOptimizerData
				.getTerminationCriteria());

		// Only the training set is required; a null validation or test set is allowed.
		if (trainSet == null)
			throw new IllegalArgumentException("Couldn't find training set");

		trainSet.setBatchSize(mOptimizerData.getBatchSize());
		// The loop below calls next() with no end-of-data check and stops only through the
		// termination criterion.
		trainSet.setAutoLoop(true);
		if (validationSet != null)
			validationSet.setBatchSize(mOptimizerData.getBatchSize());
		if (testSet != null)
			testSet.setBatchSize(mOptimizerData.getBatchSize());

		// get hyperparams of model, will be used to adjust derivative
		Map<String, Adann.Hyperparams> hyperparamsMap = model.getHyperparams();

		// train the model
		long startIter = model.toProto().getLastTrainingStep();
		// Counting resumes at the model's stored last training step; for a fresh model at step 0,
		// step 0 already logs and checkpoints, since 0 is a multiple of any interval.
		long lastIteration = startIter;
		long lastRecordedTime = System.nanoTime();

		// The criterion sees the iteration and NaN, since no validation score is computed in this
		// loop.
		for (long iter = startIter; !terminationCritera.stopTraining(iter, Float.NaN); iter++) {

			// clear all caches before a new batch
			MatrixFactory.getFactory().clearCaches();
			DataBatchGpu batch = trainSet.next();
			// Forward, backward
			fitOneBatch(model, layer, hyperparamsMap, batch, iter);

			// update the state of adjuster
			mOptimizerData = mOptimizerData.toBuilder().setAdjusterState(mGradientAdjuster.collectState()).build();

			// update trainOp with the latest iteration and optimizer state
			trainOp = trainOp.toBuilder().setLastIteration(iter)
					.setOptimizer(trainOp.getOptimizer().toBuilder().setSgd(mOptimizerData)).build();

			// log progress
			if (checkEval(trainOp, iter)) {
				MatrixFactory.getFactory().clearCaches(true);

				long elapsedTime = System.nanoTime() - lastRecordedTime;
				lastRecordedTime = System.nanoTime();
				// Counts both ends; starting at step 0 with a log at step 0 gives 0 - 0 + 1 = 1
				// iteration.
				long elapsedIterations = iter - lastIteration + 1;
				lastIteration = iter;

				printLog(iter, elapsedIterations, elapsedTime);
			}

			// checkpoint this model
			if (checkCheckpoint(trainOp, iter)) {
				// The checkpointed proto gets the current step as its last training step while the
				// model's own data stays as loaded; the trainOp saved with it holds the adjuster
				// state.
				ModelUtil.checkpointModel(model.toProto().toBuilder().setLastTrainingStep(iter).build(), trainOp, iter,
						LOG);
			}
		}

		// Runs only when the loop exits normally; an exception inside the loop skips it.
		mGradientAdjuster.cleanup();
	}

	@Override
	public DerivativeSet forwardAndBackward(IModel model, DataBatchGpu batch, MetricAccumulator metricAccumulator) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}

	@Override
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch) {
		// Uses the layer-specific forward and collectDerivatives(layer), so no cost or target
		// enters this path.
		model.forward(batch, layer, true);
		return model.collectDerivatives(layer);
	}

	@Override
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch,
			MetricAccumulator metricAccumulator) {
		// Unlike the other variant, this runs the full network and scores its output with the
		// model's cost, recording the monitoring metrics into the accumulator.
		IMatrix output = model.forward(batch, true);
		model.getCost().computeMetrics(output, batch, mOptimizerData.getMonitoringMetricsList(), metricAccumulator,
				true);

		// A 1x1x1x1 matrix is allocated as the destination passed to computeErrorSignal.
		IMatrix error = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 });

		// compute error signal
		model.getCost().computeErrorSignal(output, batch, error);

		// backward, get derivatives
		layer.accumulateDerivatives(null, model.getCost().bypassTopNonlinearity());
		// accumulateDerivatives gets null rather than the error; the error reaches the layer
		// through collectDerivatives(layer, error), after which it is freed.
		DerivativeSet derivSet = model.collectDerivatives(layer, error);

		// no longer needed
		error.free();

		return derivSet;
	}

	private void fitOneBatch(IModel model, ILayer layer, Map<String, Adann.Hyperparams> hyperparamsMap, DataBatchGpu batch,
			long trainingStep) {
		// derivatives
		DerivativeSet derivSet;
		// Only a DbnOutputLayer is trained through the cost and targets, with a new accumulator
		// for each batch; every other layer uses the layer-only path.
		if (layer instanceof DbnOutputLayer) {
			MetricAccumulator trainMetricAccumulator = new MetricAccumulator("train");
			derivSet = forwardAndBackward(model, layer, batch, trainMetricAccumulator);
		} else {
			derivSet = forwardAndBackward(model, layer, batch);
		}

		// adjust gradient
		mGradientAdjuster.adjust(derivSet, hyperparamsMap, trainingStep);
		// update parameters
		layer.updateParameters(derivSet);
	}

	private boolean checkEval(Adann.TrainOperation trainOp, long iter) {
		// True when the step is a multiple of the interval; e.g. with 100, steps 0, 100 and 200.
		// An interval of 0 makes the long modulo throw ArithmeticException.
		return (iter % trainOp.getEvalAfterIterations() == 0);
	}

	private boolean checkCheckpoint(Adann.TrainOperation trainOp, long iter) {
		// Same rule as checkEval, with the checkpoint interval.
		return (iter % trainOp.getCheckpointAfterIterations() == 0);
	}

	private void printLog(long trainStep, long elapsedIterations, long elapsedTime) {
		LOG.info("Iteration " + trainStep + "\n");
		// Nanoseconds are turned into seconds; e.g. 2.5e9 ns over 5 iterations prints 2.50 secs
		// and 0.50 seconds per iteration.
		LOG.info(String.format("%.2f secs for %d iterations, %.2f seconds per iteration", elapsedTime / 1e9f,
				elapsedIterations, (elapsedTime / 1e9f) / elapsedIterations));
	}
}
