/*
 * Runs synchronous data-parallel training on Spark. Each epoch it broadcasts the driver's model
 * and train operation and runs NaiveTrainingWorker on every partition. It sums the workers'
 * derivatives through a ModelDerivAccumulator and reduces their metrics with MetricReducer, then
 * adjusts the summed derivatives and applies them to the driver-side model. Evaluation follows the
 * same broadcast-and-map-partitions path with NaiveEvalWorker but only reduces metrics.
 * initializeEngine must run first, and initializeTraining or initializeEval must set mModel before
 * an epoch or an evaluation.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann.EvalOperation;
import com.synovia.nn.proto.Adann.Hyperparams;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.Metrics;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.proto.Adann.SparkEngine;
import com.synovia.nn.proto.Adann.TrainOperation;
import com.synovia.nn.spark.BaseSparkEngine;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;

public class NaiveEngine extends BaseSparkEngine {

	private JavaSparkContext mSparkContext;
	private IModel mModel; // current model
	/**
	 * Created from the train conf's adjuster mode and state in initializeEngine and released in
	 * cleanup.
	 */
	private IAdjuster mGradAdjuster;
	/**
	 * Set only by initializeTraining and passed to the adjuster on every epoch.
	 */
	private Map<String, Hyperparams> mHyperparams;
	
	@Override
	public void initializeEngine(JavaSparkContext sc, SparkEngine engineData, TrainOperation trainOp, EvalOperation evalOp) {
		super.initializeEngine(sc, engineData, trainOp, evalOp);
		mSparkContext = sc;
		
		mGradAdjuster = AdjusterFactory.create(mSparkTrainConf.getGradientAdjusterMode());
		mGradAdjuster.setState(mSparkTrainConf.getGradientAdjusterState());
	}
	
	@Override
	protected void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd, MetricAccumulator trainMetricAccumulator, long iteration) throws IOException {
		// The model is serialized once on the driver and shared with every task through a
		// broadcast; the accumulator starts at null, which ModelDerivAccumulator treats as empty.
		Broadcast<ProtobufMessageWrapper<ModelData>> modelData = mSparkContext.broadcast(new ProtobufMessageWrapper<ModelData>(mModel.toProto()));
		Broadcast<ProtobufMessageWrapper<TrainOperation>> trainOp = mSparkContext.broadcast(new ProtobufMessageWrapper<TrainOperation>(mTrainOp));
		Accumulator<ProtobufMessageWrapper<ModelDerivatives>> accModelDeriv = mSparkContext.accumulator(null, new ModelDerivAccumulator());

		// treeAggregate is the action that runs the workers, so the derivative accumulator holds
		// every partition's contribution only after this returns; null zero plus MetricReducer
		// yields one combined metric proto.
		ProtobufMessageWrapper<MetricAccumulatorData> arrMetricData = trainRdd.mapPartitions(new NaiveTrainingWorker(
				mSparkTrainConf,
				modelData,
				trainOp,
				accModelDeriv))
				.treeAggregate(null, new MetricReducer(), new MetricReducer());		
		
		MetricAccumulatorData metricData = arrMetricData.getMessage(MetricAccumulatorData.newBuilder());
		MetricAccumulator metricAcc = new MetricAccumulator(metricData);
		
		// accumulates to trainMetricAccumulator
		trainMetricAccumulator.accumulate(metricAcc);

		// applies the derivatives to parameters
		DerivativeSet derivSet = new DerivativeSet();
		// Reads the summed derivatives of all partitions on the driver, after the action above has
		// completed.
		derivSet.fromProto(accModelDeriv.value().getMessage(ModelDerivatives.newBuilder()));

		// adjusts the derivatives before applying to the model parameters
		mGradAdjuster.adjust(derivSet, mHyperparams, iteration);

		// Update parameters with adjusted derivatives
		mModel.updateParameters(derivSet);
		
		// The derivatives are freed only after the model has consumed them.
		derivSet.free();
		
		// Both broadcasts are dropped each epoch because the next epoch broadcasts the updated
		// model afresh.
		modelData.destroy();
		trainOp.destroy();
	}
	
	@Override
	protected void updateTrainOp() {
		// nothing to do here
	}
	
	@Override
	protected void evalDataset(JavaRDD<DataBatchCpu> data, List<Metrics> monitoringMetrics,
			MetricAccumulator metricAccumulator, boolean training, DatasetType datasetType) {

		// convert from list of Adann.Metrics to an array of int
		int[] arrMetrics = new int[monitoringMetrics.size()];
		// Metrics travel to workers as their protobuf enum numbers, which NaiveEvalWorker turns
		// back with Metrics.valueOf.
		for (int i = 0; i < monitoringMetrics.size(); ++i){
			arrMetrics[i] = monitoringMetrics.get(i).getNumber();
		}
		
		// Evaluation broadcasts the current model; as in trainOneEpoch, the broadcasts are
		// destroyed once the workers have run.
		Broadcast<ProtobufMessageWrapper<ModelData>> modelData = mSparkContext.broadcast(new ProtobufMessageWrapper<ModelData>(mModel.toProto()));
		Broadcast<ProtobufMessageWrapper<EvalOperation>> evalOp = mSparkContext.broadcast(new ProtobufMessageWrapper<EvalOperation>(mEvalOp));
		
		// Passing the accumulator's dataset name makes each partition's metrics carry the same
		// dataset as the caller's accumulator.
		ProtobufMessageWrapper<MetricAccumulatorData> arrMetricData = data.mapPartitions(new NaiveEvalWorker(
				mSparkTrainConf,
				modelData, 
				evalOp,
				arrMetrics,
				metricAccumulator.getDataset()))
				.treeAggregate(null, new MetricReducer(), new MetricReducer());		
		modelData.destroy();
		evalOp.destroy();
		
		MetricAccumulatorData metricData = arrMetricData.getMessage(MetricAccumulatorData.newBuilder());
		
		LOG.info("Finish evalDataset");
		// accumulates to metricAccumulator
		metricAccumulator.accumulate(new MetricAccumulator(metricData));
	}
	

	@Override
	protected ModelData getModelData() {
		// Serializes the driver's current model, so it includes every update trainOneEpoch has
		// applied.
		return mModel.toProto();
	}

	
	@Override
	protected void initializeEval(IModel model) {
		mModel = model;
	}
	

	@Override
	protected void initializeTraining(IModel model) throws IOException {
		mModel = model;
		// Hyperparameters are read once here and reused by the adjuster for each epoch.
		mHyperparams = mModel.getHyperparams();
	}

	@Override
	protected void trainingCleanup() throws IOException {
	}

	@Override
	public void cleanup() {
		// The adjuster is nulled after cleanup, so a second cleanup call does nothing.
		if (mGradAdjuster != null) {
			mGradAdjuster.cleanup();
			mGradAdjuster = null;
		}
	}
}
