/*
 * Drives Spark training and evaluation through an HTTP parameter server hosted on the driver, with
 * one worker function run per partition that talks to that server. Starting training or evaluation
 * builds the server from the model's proto and hands it the eval operation. Each epoch sets the
 * server's base iteration, runs HttpTrainingWorker over all partitions, waits on the server, then
 * folds the server's collected training metrics into the caller's accumulator. Evaluation follows
 * the same path with HttpEvalWorker and metrics looked up by dataset name.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.BaseSparkEngine;
import com.synovia.nn.spark.http.jetty.HttpParamServer;

import java.io.IOException;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * Spark-based training engine which uses http to communicate training updates between workers and the driver
 */
public class HttpEngine extends BaseSparkEngine {
  /**
   * Null until started and again after stopping; trainOneEpoch, updateTrainOp, evalDataset and
   * getModelData dereference it, so initializeTraining or initializeEval must run first.
   */
  private HttpParamServer mParamServer;

  @Override
  public void initializeEngine(JavaSparkContext sc, Adann.SparkEngine sparkEngine, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
    super.initializeEngine(sc, sparkEngine, trainOp, evalOp);
  }

  @Override
  protected void initializeTraining(IModel model) throws IOException {
    startParamServer(model);
    mParamServer.updateEvalOp(mEvalOp);
  }

  @Override
  protected void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd, MetricAccumulator trainMetricAccumulator, long iteration) throws IOException {
    // Set before any worker is launched, so the server holds this epoch's starting iteration while
    // updates arrive.
    mParamServer.setBaseIteration(iteration);
    // treeAggregate is a Spark action, so this is what actually runs the workers; each partition
    // yields a single 1, combined with SumReducer from a zero start.
    Integer v = trainRdd
        .mapPartitions(new HttpTrainingWorker(mSparkTrainConf, mParamServer.getPort()))
        .treeAggregate(0, new SumReducer(), new SumReducer());
    LOG.info("Finish aggregating: " + v.toString());
    // The metrics below are read only after this call returns.
    mParamServer.waitForUpdates();

    MetricAccumulator metricAcc = new MetricAccumulator(mParamServer.getTrainingMetricData());
    trainMetricAccumulator.accumulate(metricAcc);
  }

  @Override
  protected void updateTrainOp() {
    mParamServer.updateTrainOp(mTrainOp);
  }

  @Override
  protected void evalDataset(JavaRDD<DataBatchCpu> data, List<Adann.Metrics> monitoringMetrics, MetricAccumulator metricAccumulator,
    boolean training, DatasetType datasetType) {
    // Metrics travel to workers as protobuf enum numbers, which the worker turns back into enums
    // with valueOf.
    int[] arrMetrics = new int[monitoringMetrics.size()];
    for (int i = 0; i < monitoringMetrics.size(); i++) {
      arrMetrics[i] = monitoringMetrics.get(i).getNumber();
    }
    Integer v = data
        .mapPartitions(new HttpEvalWorker(mSparkTrainConf, mParamServer.getPort(), arrMetrics, metricAccumulator.getDataset()))
        .treeAggregate(0, new SumReducer(), new SumReducer());
    LOG.info("Finish evalDataset: " + v.toString());

    // Workers post their metrics under the accumulator's dataset name, and the same name is used
    // here to read them back from the server.
    MetricAccumulator metricAcc = new MetricAccumulator(mParamServer.getMetricAccumulatorData(metricAccumulator.getDataset()));
    metricAccumulator.accumulate(metricAcc);
  }

  @Override
  protected Adann.ModelData getModelData() {
    return mParamServer.getModelData();
  }

  @Override
  protected void trainingCleanup() throws IOException {
    stopParamServer();
  }

  @Override
  protected void initializeEval(IModel model) {
    startParamServer(model);
    mParamServer.updateEvalOp(mEvalOp);
  }

  @Override
  public void cleanup() {
    stopParamServer();
  }

  private void stopParamServer() {
    // Calling this twice, or before any start, does nothing.
    if (mParamServer == null) return;

    try {
      mParamServer.stop();
    } catch (Exception ex) {
      LOG.error("Error when stopping parameter server", ex);
    }
    // Cleared even when stop failed, so a later start builds a fresh server instead of returning
    // early.
    mParamServer = null;
  }

  private void startParamServer(IModel model) {
    // An already running server is reused, so initializeTraining followed by initializeEval keeps
    // one server.
    if (mParamServer != null) return;

    try {
      mParamServer = new HttpParamServer(model.toProto(), mTrainOp, mSparkTrainConf);
      mParamServer.start();
    } catch (Exception ex) {
      // Any construction or start failure becomes an unchecked exception, which aborts the run.
      throw new IllegalStateException("Couldn't start the parameter server", ex);
    }
  }
}
