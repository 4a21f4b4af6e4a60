/*
 * Trains on one Spark partition against the parameter server and returns a single 1. It first
 * pulls the train operation, which seeds matrix setup and builds the optimizer whose batch size
 * drives the data iterator. It then walks the batches once, fetching a fresh model on the first
 * batch and every mFetchLag batches, and summing the per-batch derivatives. Every mUpdateLag
 * batches it posts the summed derivatives and training metrics, tagged with the timestamp of the
 * model they came from, then clears both. A final post sends any remainder before the model,
 * iterator and derivative set are freed.
 */
package com.synovia.nn.spark.http;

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
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainOpRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;
import com.synovia.nn.spark.http.beans.response.TrainOpResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTrainingWorker implements FlatMapFunction<Iterator<DataBatchCpu>, Integer> {
  private static final Logger LOG = LoggerFactory.getLogger(HttpTrainingWorker.class);
  private static final long serialVersionUID = 5506868783835792044L;

  /**
   * IP address of ParamServer
   */
  private String mParamServerAddress;
  /**
   * port where ParamServer is listening
   */
  private int mParamServerPort;
  /**
   * How many batches to process before refetching model from ParamServer
   */
  private int mFetchLag;
  /**
   * How many batches to process before updating ParamServer with the latest Deriv.
   */
  private int mUpdateLag;

  /**
   * GPU index handed to MatrixFactory.initialize, which runs only after the train operation is
   * known.
   */
  private int mGpuId;

  public HttpTrainingWorker(SparkTrainConf sparkTrainConf, int paramServerPort) {
    this.mParamServerAddress = sparkTrainConf.getParamServerAddress();
    this.mParamServerPort = paramServerPort;
    this.mFetchLag = sparkTrainConf.getFetchLag();
    this.mUpdateLag = sparkTrainConf.getUpdateLag();
    this.mGpuId = sparkTrainConf.getGpuId();
  }

  private String getUrl() {
    // Only ":port/" is appended, so the configured address must include the scheme.
    return String.format("%s:%d/", mParamServerAddress, mParamServerPort);
  }

  @Override
  public Iterable<Integer> call(Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {
    // first, get the trainOp
    TrainOpResponseBean trainOpResponseBean = (TrainOpResponseBean) HttpUtils.sendRequest(getUrl(), new TrainOpRequestBean(), LOG);
    Adann.TrainOperation trainOp = trainOpResponseBean.mMessage.getMessage(Adann.TrainOperation.newBuilder());

    // The seed comes from the driver's train operation, so this call must follow the trainOp fetch
    // and precede any model or matrix creation.
    MatrixFactory.initialize(trainOp.getRandomSeed(), mGpuId);

    // Create local data, optimizer, model, derivSet, and metrics accumulator
    IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());
    IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
    sparkDataIterator.setAutoLoop(false);
    // NOTE: we use the batch size configured at the head node.
    sparkDataIterator.setBatchSize(optimizer.getBatchSize());
    sparkDataIterator.setShuffle(false);
    // Holds derivatives summed across batches since the last post.
    SparkDerivativeSet finalDerivSet = new SparkDerivativeSet();
    MetricAccumulator metricAccumulator = new MetricAccumulator("train");
    IModel model = null;

    // Stays -1 only if no batch exists; the first batch always triggers a fetch, so every post
    // carries a real timestamp.
    long modelReceivingTimestamp = -1;
    int i = 0;
    DataBatchGpu batch = sparkDataIterator.next();
    boolean hasNewDeriv = false;
    while(batch != null) {
      // The model is refetched when i is a multiple of mFetchLag; for example, with mFetchLag 3
      // fetches happen at i = 0, 3, 6. mFetchLag must be positive, since i % 0 throws
      // ArithmeticException.
      if (model == null || (i % mFetchLag == 0)) {
        ModelResponseBean modelResponse = (ModelResponseBean) HttpUtils.sendRequest(getUrl(), new ModelRequestBean(), LOG);
        modelReceivingTimestamp = modelResponse.mTimestamp;
        // The previous model is freed before the reference is replaced.
        if (model != null) {
          model.free();
        }
        model = ModelFactory.create(modelResponse.mMessage.getMessage(Adann.ModelData.newBuilder()));
      }

      DerivativeSet derivSetBatch = optimizer.forwardAndBackward(model, batch, metricAccumulator);
      finalDerivSet.accumulate(derivSetBatch, 1);
      hasNewDeriv = true;
      // Posts after every mUpdateLag-th batch, which must be positive. With mUpdateLag 4 and 10
      // batches, posts follow batches 4 and 8, and the last 2 batches go in the final post.
      if ((i + 1) % mUpdateLag == 0) {

        HttpUtils.sendRequest(getUrl(), new TrainingUpdateRequestBean(finalDerivSet.toProto(), metricAccumulator.toProto(), modelReceivingTimestamp), LOG);
        hasNewDeriv = false;
        // Clearing the derivatives and metrics keeps the next post from resending work that was
        // already reported.
        finalDerivSet.free();
        metricAccumulator.reset();
      }

      i++;
      batch = sparkDataIterator.next();
    }

    // Sends only when batches were processed since the last post; an empty partition sends nothing
    // and fetches no model.
    if (hasNewDeriv) {
      HttpUtils.sendRequest(getUrl(), new TrainingUpdateRequestBean(finalDerivSet.toProto(), metricAccumulator.toProto(), modelReceivingTimestamp), LOG);
    }

    // The model is still null when the partition had no batches.
    if (model != null) {
      model.free();
    }
    sparkDataIterator.free();
    finalDerivSet.free();

    List<Integer> lsRet = new ArrayList<Integer>();
    lsRet.add(1);
    return lsRet;
  }

  private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    aInputStream.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    aOutputStream.defaultWriteObject();
  }
}
