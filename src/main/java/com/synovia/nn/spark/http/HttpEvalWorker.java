/*
 * Evaluates a model on one Spark partition and reports the results to the parameter server. It
 * fetches the eval operation and the model over HTTP, then walks the partition's batches once,
 * unshuffled, at the eval batch size. For each batch it computes the requested metrics into an
 * accumulator tagged with the dataset name, and at the end it posts that accumulator back. It then
 * frees the model and the iterator and returns a single 1. The fields hold only a String, ints and
 * an int array, so Java serialization can ship the function to executors.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.http.beans.request.EvalMetricUpdateRequestBean;
import com.synovia.nn.spark.http.beans.request.EvalOpRequestBean;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.response.EvalOpResponseBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEvalWorker implements FlatMapFunction<Iterator<DataBatchCpu>, Integer> {
  private static final Logger LOG = LoggerFactory.getLogger(HttpEvalWorker.class);
  private static final long serialVersionUID = 4725512899361957947L;

  /**
   * IP address of ParamServer
   */
  private String mParamServerAddress;
  /**
   * port where ParamServer is listening
   */
  private int mParamServerPort;
  /**
   * metrics for evaluation
   */
  private int[] mArrMetrics;

  /**
   * Tags the accumulator, so the server files these metrics under the name the driver later reads
   * back.
   */
  private String mDatasetName;

  /**
   * GPU index handed to MatrixFactory.initialize before any matrix work starts.
   */
  private int mGpuId;

  public HttpEvalWorker(SparkTrainConf sparkTrainConf, int paramServerPort, int[] arrMetrics, String datasetName) {
    this.mParamServerAddress = sparkTrainConf.getParamServerAddress();
    this.mParamServerPort = paramServerPort;
    this.mArrMetrics = arrMetrics;
    this.mDatasetName = datasetName;
    this.mGpuId = sparkTrainConf.getGpuId();
  }

  private String getUrl() {
    return String.format("%s:%d/", mParamServerAddress, mParamServerPort);
  }

  @Override
  public Iterable<Integer> call(Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {
    // Evaluation uses a fixed seed of 42, while training takes its seed from the train operation.
    MatrixFactory.initialize(42L, mGpuId);

    // Both requests go to the same URL and differ only in bean type. A response of another bean
    // type would fail the cast with ClassCastException.
    EvalOpResponseBean evalOpResponseBean = (EvalOpResponseBean) HttpUtils.sendRequest(getUrl(), new EvalOpRequestBean(), LOG);
    Adann.EvalOperation evalOp = evalOpResponseBean.mMessage.getMessage(Adann.EvalOperation.newBuilder());

    ModelResponseBean modelResponse = (ModelResponseBean) HttpUtils.sendRequest(getUrl(), new ModelRequestBean(), LOG);
    IModel model = ModelFactory.create(modelResponse.mMessage.getMessage(Adann.ModelData.newBuilder()));

    IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
    // With auto-looping off, next() returns null once the partition is exhausted, and that is what
    // ends the loop below.
    sparkDataIterator.setAutoLoop(false);
    sparkDataIterator.setBatchSize(evalOp.getBatchSize());
    sparkDataIterator.setShuffle(false);

    MetricAccumulator metricAccumulator = new MetricAccumulator(mDatasetName);
    // On an empty partition this is null, so the loop is skipped and an empty accumulator is still
    // posted.
    DataBatchGpu batch = sparkDataIterator.next();
    List<Adann.Metrics> lsMetrics = new ArrayList<Adann.Metrics>();
    // Rebuilds the enum list from the numbers the driver sent.
    for (int iMetric : mArrMetrics) {
      lsMetrics.add(Adann.Metrics.valueOf(iMetric));
    }

    while(batch != null) {
      IMatrix output = model.forward(batch, false);
      model.getCost().computeMetrics(output, batch, lsMetrics, metricAccumulator, false);
      batch = sparkDataIterator.next();
    }

    // The server's reply is ignored, and a failed send throws before the frees below run.
    HttpUtils.sendRequest(getUrl(), new EvalMetricUpdateRequestBean(metricAccumulator.toProto()), LOG);

    model.free();
    sparkDataIterator.free();

    // One element per partition, which the driver sums to count finished partitions.
    List<Integer> lsRet = new ArrayList<Integer>();
    lsRet.add(1);
    return lsRet;
  }

  /**
   * Uses default serialization, the same as having no custom hooks.
   */
  private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    aInputStream.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    aOutputStream.defaultWriteObject();
  }
}
