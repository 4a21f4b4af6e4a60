/*
 * Trains on one partition without changing the model. It rebuilds the model from the broadcast,
 * runs the optimizer's forward and backward pass over each batch once, and sums the per-batch
 * derivatives. The sum reaches the driver through the Spark accumulator, and the driver applies it
 * to the model. Training metrics are returned as a single wrapped proto for MetricReducer.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.proto.Adann.TrainOperation;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

public class NaiveTrainingWorker implements
		FlatMapFunction<Iterator<DataBatchCpu>, ProtobufMessageWrapper<MetricAccumulatorData>>  {
	private static final long serialVersionUID = 27454209883716855L;

	private Broadcast<ProtobufMessageWrapper<TrainOperation>> mTrainOp;
	private Broadcast<ProtobufMessageWrapper<ModelData>> mModelData;
	/**
	 * Receives this partition's derivative sum; ModelDerivAccumulator merges the sums from all
	 * tasks.
	 */
	private Accumulator<ProtobufMessageWrapper<ModelDerivatives>> mAccModelDeriv;
	private int mGpuId;

	public NaiveTrainingWorker(SparkTrainConf sparkTrainConf,
			Broadcast<ProtobufMessageWrapper<ModelData>> modelParam,
			Broadcast<ProtobufMessageWrapper<TrainOperation>> trainOp,
			Accumulator<ProtobufMessageWrapper<ModelDerivatives>> accModelDeriv) {
		mGpuId = sparkTrainConf.getGpuId();
		mTrainOp = trainOp;
		mModelData = modelParam;
		mAccModelDeriv = accModelDeriv;
	}

	@Override
	public Iterable<ProtobufMessageWrapper<MetricAccumulatorData>> call(
			Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {
		TrainOperation trainOp = mTrainOp.getValue().getMessage(TrainOperation.newBuilder());
		
		// The seed comes from the train operation, so every partition initializes the matrix
		// backend with the same seed.
		MatrixFactory.initialize(trainOp.getRandomSeed(), mGpuId);
		IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());

		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		sparkDataIterator.setAutoLoop(false);
		// Batches are sized by the optimizer rather than by the train operation directly.
		sparkDataIterator.setBatchSize(optimizer.getBatchSize());
		sparkDataIterator.setShuffle(false);
				
		// Running total for this partition: each batch's derivatives are added into this set in
		// turn.
		SparkDerivativeSet finalDerivSet = new SparkDerivativeSet();

		MetricAccumulator metricAccumulator = new MetricAccumulator("train");

		IModel model = ModelFactory.create(mModelData.getValue().getMessage(ModelData.newBuilder()));

		DataBatchGpu batch = sparkDataIterator.next();
		
		int i = 0;
		while (batch != null) {
			
			// forward + backward
			DerivativeSet derivSetBatch = optimizer.forwardAndBackward(model, batch, metricAccumulator);

			// accumulates derivative set
			finalDerivSet.accumulate(derivSetBatch, 1);
			++i;
			batch = sparkDataIterator.next();			
		}
		
		// Added once per task after all batches; a partition with no batches still adds the proto
		// of its never-accumulated set.
		mAccModelDeriv.add(new ProtobufMessageWrapper<ModelDerivatives>(finalDerivSet.toProto()));
		
		// The proto was built above, so the native model, iterator and derivative set can all be
		// freed before returning.
		model.free();
		sparkDataIterator.free();
		finalDerivSet.free();

		List<ProtobufMessageWrapper<MetricAccumulatorData>> lsRet = new ArrayList<ProtobufMessageWrapper<MetricAccumulatorData>>();
		// Training metrics are tagged with the dataset name "train" for the driver's merge.
		lsRet.add(new ProtobufMessageWrapper<MetricAccumulatorData>(metricAccumulator.toProto()));
		return lsRet;
	}
	
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}		

}
