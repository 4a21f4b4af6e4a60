/*
 * Runs the parameter server: a ModelManager on its own thread plus an embedded Jetty server whose
 * BeanHandler forwards worker requests to that same manager. The driver calls start once, then
 * changes operations, sets iterations and reads model and metric data through the manager, and
 * calls stop at the end. getPort and stop need start to have run first, because mParamServer stays
 * null until then. The other delegating methods use only the manager built in the constructor.
 */
package com.synovia.nn.spark.http.jetty;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpParamServer {
	private static final Logger LOG = LoggerFactory.getLogger(HttpParamServer.class);

	private Server mParamServer;
	private ModelManager mModelManager;
	private Thread mModelManagerThread;

	public HttpParamServer(Adann.ModelData modelData, Adann.TrainOperation trainOp, SparkTrainConf sparkTrainConf) {
		mModelManager = new ModelManager(modelData, trainOp, sparkTrainConf);
	}

	public void start() throws Exception {
		// Start model manager thread
		if (mModelManagerThread != null) {
			throw new IllegalStateException("ModelManager thread already started");
		} else {
			mModelManagerThread = new Thread(mModelManager);
			mModelManagerThread.start();
		}
		// Start http server
		if (mParamServer != null) {
			throw new IllegalStateException("Server already started");
		} else {
			// Port 0 lets the operating system pick a free port; getPort reads the bound port back
			// from the first connector.
			mParamServer = new Server(0);
			mParamServer.setHandler(new BeanHandler(mModelManager));
			mParamServer.start();
		}

		// sleep for a few seconds to get the server running healthy
		try {
			// This fixed wait runs after Jetty's start returns and only delays the log line and
			// the return to the caller.
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
			LOG.trace("Sleeping interrupted", ex);
		}

		LOG.info(String.format("Parameter server started on port %d", getPort()));
	}

	/**
	 * Jetty is stopped first, so no new requests arrive. terminate runs in the finally block, so
	 * the manager thread is told to quit even if stopping Jetty throws.
	 */
	public void stop() throws Exception {
		try {
			mParamServer.stop();
		} catch (Exception ex) {
			LOG.info("Error when stopping jetty server", ex);
			throw ex;
		} finally {
			// just to make sure that the model manager thread will be able to quit properly
			mModelManager.terminate();
		}
		LOG.info("Parameter server stopped");
	}

	public int getPort() {
		return mParamServer.getConnectors()[0].getLocalPort();
	}

	public void updateTrainOp(Adann.TrainOperation trainOp) {
		mModelManager.updateTrainOp(trainOp);
	}

	public void updateEvalOp(Adann.EvalOperation evalOp) {
		mModelManager.updateEvalOp(evalOp);
	}

	public Adann.ModelData getModelData() {
		return mModelManager.getModelData();
	}
	
	public void setBaseIteration(long iteration) {
		mModelManager.setBaseIteration(iteration);
	}
	
	public Adann.MetricAccumulatorData getMetricAccumulatorData(String dataset) {
		return mModelManager.getMetricAccumulatorData(dataset);
	}
	public Adann.MetricAccumulatorData getTrainingMetricData() {
		return mModelManager.getTrainingMetricData();
	}

	/**
	 * Blocks the driver until every queued training update has been applied or skipped, for
	 * example before it reads the model or metrics.
	 */
	public void waitForUpdates() {
		mModelManager.waitForUpdates();
	}
}
