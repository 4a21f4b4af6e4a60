/*
 * Evaluates one partition. It rebuilds the model from the broadcast proto and streams the
 * partition's batches through forward passes, with no shuffling or looping. The requested metrics
 * are collected into one MetricAccumulator named after the dataset. A single wrapped metric proto
 * per partition is returned for the driver to merge with MetricReducer.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann.EvalOperation;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.Metrics;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

public class NaiveEvalWorker implements FlatMapFunction<Iterator<DataBatchCpu>, ProtobufMessageWrapper<MetricAccumulatorData>> {
	private static final long serialVersionUID = 2439937607944392755L;

	private Broadcast<ProtobufMessageWrapper<EvalOperation>> mEvalOp;
	private Broadcast<ProtobufMessageWrapper<ModelData>> mModelData;

	private String mDatasetName;
	private int[] mArrMetrics;
	private int mGpuId;

	public NaiveEvalWorker(SparkTrainConf sparkTrainConf,
			Broadcast<ProtobufMessageWrapper<ModelData>> modelData,
			Broadcast<ProtobufMessageWrapper<EvalOperation>> evalOp, int[] arrMetrics,			
			String sDatasetName) {
		mModelData = modelData;
		mEvalOp = evalOp;
		mDatasetName = sDatasetName;
		// The metric numbers are copied, so later changes to the caller's array do not alter what
		// this task evaluates.
		mArrMetrics  = Arrays.copyOf(arrMetrics, arrMetrics.length);
		mGpuId = sparkTrainConf.getGpuId();
	}

	@Override
	public Iterable<ProtobufMessageWrapper<MetricAccumulatorData>> call(
			Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {
		// Broadcast values are unwrapped here, on the executor, rather than in the constructor
		// that runs on the driver.
		EvalOperation evalOp = mEvalOp.getValue().getMessage(EvalOperation.newBuilder());

		// Sets up the matrix backend on the configured GPU, using the constant seed 42 instead of
		// any seed from the eval operation.
		MatrixFactory.initialize(42, mGpuId);
		
		IModel model = ModelFactory.create(mModelData.getValue().getMessage(
				ModelData.newBuilder()));

		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		// With auto-loop off, next returns null once the partition's batches are used up, which
		// ends the loop below.
		sparkDataIterator.setAutoLoop(false);
		sparkDataIterator.setBatchSize(evalOp.getBatchSize());
		sparkDataIterator.setShuffle(false);

		MetricAccumulator metricAccumulator = new MetricAccumulator(mDatasetName);

		DataBatchGpu batch = sparkDataIterator.next();
		
		List<Metrics> lsMetrics = new ArrayList<Metrics>();
		// Turns the protobuf numbers from the driver back into Metrics values.
		for (int i:mArrMetrics) {
			lsMetrics.add(Metrics.valueOf(i));
		}
		
		while (batch != null) {
			// forward 
			IMatrix output = model.forward(batch, false);
			model.getCost().computeMetrics(output, batch, lsMetrics, metricAccumulator, false);
			batch = sparkDataIterator.next();
		}
		
		// Model and iterator are freed here; only the metric proto leaves the task.
		model.free();
		sparkDataIterator.free();
		
		// Exactly one element per partition, so treeAggregate merges as many protos as there are
		// partitions.
		List<ProtobufMessageWrapper<MetricAccumulatorData>> lsRet = new ArrayList<ProtobufMessageWrapper<MetricAccumulatorData>>();
		lsRet.add(new ProtobufMessageWrapper<MetricAccumulatorData>(
				metricAccumulator.toProto()));
		return lsRet;
	}
	
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}			
	
}
