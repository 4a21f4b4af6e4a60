/*
 * Holds the authoritative model and applies worker training updates to it on a single thread that
 * drains a blocking queue. Jetty handler threads enqueue updates and read copies of the model,
 * operations and metrics, while the driver sets the base iteration and waits on a pending-update
 * counter. The model snapshot is guarded by mModelLock and the per-dataset evaluation metrics by
 * mMetricMapLock. The operations and training metrics are volatile references that are replaced
 * whole. run is meant to execute on its own thread, and terminate wakes and stops it.
 */
package com.synovia.nn.spark.http.jetty;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelManager implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(ModelManager.class);

	/**
	 * Replaced with a fresh proto by the run thread after each applied update and copied out by
	 * getModelData; both sides hold mModelLock.
	 */
	private Adann.ModelData mModelData;
	private final Object mModelLock = new Object();
	private volatile Adann.TrainOperation mTrainOp;
	private volatile Adann.EvalOperation mEvalOp;
	/**
	 * Unbounded LinkedBlockingQueue, so put in updateModel returns without waiting for the manager
	 * thread.
	 */
	private BlockingQueue<TrainingUpdateRequestBean> mUpdateQueue;
	// updates received but not yet applied or skipped
	private final AtomicInteger mPendingUpdates = new AtomicInteger();
	private volatile boolean mQuitFlag;
	private volatile Adann.MetricAccumulatorData mTrainingMetricAccData;
	private Map<String, Adann.MetricAccumulatorData> mMetricDataMap;
	private final Object mMetricMapLock = new Object();

	// these parameters are used when applying training updates
	private Adann.SgdOptimizer.GradientAdjustMode mGradAdjustMode;
	private Adann.AdjusterState mGradAdjustState;
	private volatile long mBaseIteration;
	private volatile long mSubIteration;
	/**
	 * Age limit in milliseconds, measured from the worker's model-receiving timestamp, beyond
	 * which an update is ignored.
	 */
	private volatile long mUpdateObsoletedTime;

	public ModelManager(Adann.ModelData modelData, Adann.TrainOperation trainOp, SparkTrainConf sparkTrainConf) {
		mUpdateQueue = new LinkedBlockingQueue<TrainingUpdateRequestBean>();
		mModelData = modelData;
		mTrainOp = trainOp.toBuilder().build();

		mGradAdjustMode = sparkTrainConf.getGradientAdjusterMode();
		mGradAdjustState = sparkTrainConf.getGradientAdjusterState();
		mUpdateObsoletedTime = sparkTrainConf.getUpdateObsoletedTime();
		
		mQuitFlag = false;
		
		mBaseIteration = 0;
		mSubIteration = 0;
		mMetricDataMap = new HashMap<String, Adann.MetricAccumulatorData>();
	}

	@Override
	public void run() {
		TrainingUpdateRequestBean msg;

		// The adjuster and the live model are created on this thread and used only here; other
		// threads see the model only through mModelData.
		IAdjuster adjuster = AdjusterFactory.create(mGradAdjustMode);
		adjuster.setState(mGradAdjustState);

		IModel model;
		synchronized (mModelLock) {
			model = ModelFactory.create(mModelData);
		}
		// Hyperparameters are read once at startup and passed to every adjust call.
		Map<String, Adann.Hyperparams> hyperparamsMap = model.getHyperparams();

		LOG.info("ModelManager thread started");

		while (!mQuitFlag) {
			try {
				// take blocks until an update or terminate's extra message arrives. An interrupt
				// just loops back to re-check mQuitFlag.
				msg = mUpdateQueue.take();
			} catch (InterruptedException iex) {
				continue;
			}

			// Validate the input data
			if (msg.mModelDeriv == null) {
				LOG.warn("Got an update message with NULL modelDerivative. Skipping it");
				mPendingUpdates.decrementAndGet();
				continue;
			}
			
			// Ignore obsoleted updates, this would happen to straggler processes
			long currentTime = System.currentTimeMillis();
			// Example: received at 1000, now 7000, limit 5000, so 6000 > 5000 and the update is
			// dropped but still counted as done.
			if (currentTime - msg.mModelReceivingTimestamp > mUpdateObsoletedTime) {
				LOG.warn(String.format("Ignored an update message because it is out of date. Model received at %d, current time is %d, limit is %d", 
						                      msg.mModelReceivingTimestamp, currentTime, mUpdateObsoletedTime));
				mPendingUpdates.decrementAndGet();
				continue;
			}

			// Read the derivatives computed from remote worker
			// Adjust gradient then update model
			// Then take the metrics and accumulate to local accumulation
			try {
				DerivativeSet derivSet = new DerivativeSet();
				derivSet.fromProto(msg.mModelDeriv.getMessage(Adann.ModelDerivatives.newBuilder()));
				// The step passed to the adjuster is base plus sub-iteration; with base 100 after
				// three applied updates it is 103.
				adjuster.adjust(derivSet, hyperparamsMap, mBaseIteration + mSubIteration);
				model.updateParameters(derivSet);
				++mSubIteration;
				derivSet.free();
				synchronized (mModelLock) {
					// The model is converted to proto after every update, so getModelData callers
					// see each applied update without waiting.
					mModelData = model.toProto();
				}
				
				// Worker metrics are merged into the current training totals, and the result is
				// published as a new proto through the volatile field.
				MetricAccumulator newMetrics = new MetricAccumulator(msg.mMetricData.getMessage(Adann.MetricAccumulatorData.newBuilder()));
				MetricAccumulator metricAccumulator = new MetricAccumulator(mTrainingMetricAccData);
				metricAccumulator.accumulate(newMetrics);
				
				mTrainingMetricAccData = metricAccumulator.toProto();
				
			} catch (Exception ex) {
				LOG.error("Error when trying to update the model. Ignoring and continue.", ex);
			}
			// The counter is decremented even when the update threw, so waitForUpdates cannot
			// stall on a failing update.
			mPendingUpdates.decrementAndGet();
		}
		
		model.free();
		adjuster.cleanup();

		LOG.info("ModelManager thread quit");
	}

	public void terminate() {
		mQuitFlag = true;
		boolean putPoison = false;
		// just in case this thread is still waiting on the update queue, this is needed to quit right away
		while (!putPoison) {
			try {
				// This extra message wakes a take that may be blocking, so the loop can observe
				// mQuitFlag and leave.
				mUpdateQueue.put(new TrainingUpdateRequestBean(null, null, 0) /* poisonous message */);
				putPoison = true;
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	public void updateTrainOp(Adann.TrainOperation trainOp) {
		mTrainOp = trainOp.toBuilder().build();
	}

	public Adann.TrainOperation getTrainOp() {
		return mTrainOp.toBuilder().build();
	}

	public void updateEvalOp(Adann.EvalOperation evalOp) {
		// The first call stores the operation. Later calls merge into the current one with
		// protobuf mergeFrom, where set scalar fields overwrite and repeated fields append.
		if (mEvalOp == null) {
			mEvalOp = evalOp.toBuilder().build();
		} else {
			mEvalOp = mEvalOp.toBuilder().mergeFrom(evalOp).build();
		}
		
	}

	public Adann.EvalOperation getEvalOp() {
		return mEvalOp.toBuilder().build();
	}

	public void updateEvalMetric(Adann.MetricAccumulatorData metricAccData) {
		synchronized (mMetricMapLock) {
			String sDataset = metricAccData.getDataset();
			// A dataset seen for the first time starts from an empty accumulator tagged with its
			// name, and the incoming data is then accumulated into it.
			if (!mMetricDataMap.containsKey(sDataset)) {
				mMetricDataMap.put(sDataset, Adann.MetricAccumulatorData.newBuilder().setDataset(sDataset).build());
			}
			
			MetricAccumulator currentAcc = new MetricAccumulator(mMetricDataMap.get(sDataset));
			currentAcc.accumulate(new MetricAccumulator(metricAccData));
			mMetricDataMap.put(sDataset, currentAcc.toProto());
		}
	}
	
	public Adann.MetricAccumulatorData getMetricAccumulatorData(String sDataset) {
		synchronized (mMetricMapLock) {
			// The entry is removed on read, so a second call for the same dataset returns an empty
			// message with no dataset set.
			if (!mMetricDataMap.containsKey(sDataset)) {
				mMetricDataMap.put(sDataset, Adann.MetricAccumulatorData.newBuilder().build());
			}
			
			// taken out, so the next evaluation of this dataset starts afresh
			return mMetricDataMap.remove(sDataset);
		}
	}

	public void updateModel(TrainingUpdateRequestBean updateMsg) {
		if (updateMsg == null) {
			return;
		}

		try {
			mUpdateQueue.put(updateMsg);
			// The count is raised only after put succeeds, so an interrupted put leaves the
			// counter unchanged.
			mPendingUpdates.incrementAndGet();
		} catch (InterruptedException ex) {
			LOG.info("Failed to put an update into the queue", ex);
		}
	}

	public Adann.ModelData getModelData() {
		synchronized (mModelLock) {
			return mModelData.toBuilder().build();
		}
	}

	public Adann.MetricAccumulatorData getTrainingMetricData() {
		return mTrainingMetricAccData.toBuilder().build();
	}
	
	public void setBaseIteration(long iteration) {
		mBaseIteration = iteration;
		mSubIteration = 0;
		// A new base iteration restarts the sub-iteration count and replaces the training totals
		// with an empty accumulator named "train".
		mTrainingMetricAccData = new MetricAccumulator("train").toProto();
	}

	/**
	 * Blocks until every update received so far has been applied or skipped.
	 */
	public void waitForUpdates() {
		// Polls every 10 ms and returns at once if interrupted, even while updates are still
		// pending.
		while (mPendingUpdates.get() > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

}
