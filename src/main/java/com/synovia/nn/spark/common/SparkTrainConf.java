/*
 * Answers training and Spark engine settings from two protobuf messages held for the life of the
 * object. Optimizer queries read the SGD section of the train operation and throw
 * UnsupportedOperationException for any other optimizer. Engine queries fall back to fixed
 * defaults when a field is absent. Every storage path is the storage sub path with a fixed suffix
 * appended, so changing the sub path moves all of them together.
 */
package com.synovia.nn.spark.common;

import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.util.List;

public class SparkTrainConf {
  final private static String STORAGE_SUB_PATH = "/adann/";
  final private static String DERIV_TACHYON_DIR = "/deriv/";
  final private static String REDUCE_TACHYON_DIR = "/reduce/";
  final private static String METRIC_TACHYON_DIR = "/metrics/";
  final private static String EVAL_TACHYON_DIR = "/eval/";

  final private static String MODEL_FILE_NAME = "/model.ann";
  final private static String MODEL_TEMP_DIR = "/model_tmp/";
  final private static String MODEL_FILE_NAME_WHEN_EVAL = "model_eval.ann";

  final private static String TRAIN_OP_FILE_NAME = "train_op.ann";
  final private static String EVAL_OP_FILE_NAME = "eval_op.ann";

  final private static int DEFAULT_NUMBER_OF_PARTITIONS = 8;
  final private static float DEFAULT_TRAINING_SAMPLE_FRACTION = 1.0f;

  private Adann.TrainOperation mTrainOp;
  private Adann.SparkEngine mEngineData;

  /**
   * Both messages are rebuilt through toBuilder().build(); a null argument fails here with
   * NullPointerException.
   */
  public SparkTrainConf(Adann.SparkEngine engineData, Adann.TrainOperation trainOp) {
    mEngineData = engineData.toBuilder().build();
    mTrainOp = trainOp.toBuilder().build();
  }

  public long getBatchSize() {
    // Only the SGD optimizer is handled; the same check guards each optimizer getter below.
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getBatchSize();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  public IAdjuster getGradientAdjuster() {
    // The adjuster is created for the configured mode first and only then given the stored state,
    // since setState acts on the instance the factory returns.
    IAdjuster adjuster = AdjusterFactory.create(getGradientAdjusterMode());
    adjuster.setState(getGradientAdjusterState());
    return adjuster;
  }

  public Adann.SgdOptimizer.GradientAdjustMode getGradientAdjusterMode() {
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getGradientAdjust();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  public Adann.AdjusterState getGradientAdjusterState() {
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getAdjusterState();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  public Adann.Metrics getModelSelectionCriteria() {
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getModelSelectionCriteria();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  public Adann.TerminationCriteria getTerminationCriteria() {
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getTerminationCriteria();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  public List<Adann.Metrics> getMonitoringMetricsList() {
    if (mTrainOp.getOptimizer().hasSgd()) {
      return mTrainOp.getOptimizer().getSgd().getMonitoringMetricsList();
    } else {
      throw new UnsupportedOperationException("Not implemented optimizer");
    }
  }

  /**
   * Looks the field up by number through the message descriptor and casts it to String, so it
   * suits only string fields; an absent field yields defaulValue.
   */
  private String getConfig(int fieldId, String defaulValue) {
    if (ProtoUtil.hasField(mEngineData, fieldId)) {
      return (String) mEngineData.getField(Adann.SparkEngine.getDescriptor().findFieldByNumber(fieldId));
    } else {
      return defaulValue;
    }
  }

  public int getNumberOfPartitions() {
    // The default of 8 is used only when ProtoUtil.hasField reports the field absent; a value that
    // is present is returned even if it is 0.
    if (ProtoUtil.hasField(mEngineData, Adann.SparkEngine.DATA_PARTITIONS_FIELD_NUMBER))
      return mEngineData.getDataPartitions();
    else return DEFAULT_NUMBER_OF_PARTITIONS;
  }

  public float getTrainingSampleFraction() {
    if (ProtoUtil.hasField(mEngineData, Adann.SparkEngine.TRAINING_SAMPLE_FRACTION_FIELD_NUMBER))
      return mEngineData.getTrainingSampleFraction();
    else return DEFAULT_TRAINING_SAMPLE_FRACTION;
  }

  public int getWarmUpIterations() {
    // Unlike the getters above, there is no presence check here, so an unset field gives the
    // protobuf field default.
    return mEngineData.getWarmUpIterations();
  }

  public int getGpuId() {
    return mEngineData.getGpuId();
  }

  public String getStorageMasterUrl() {
    return mEngineData.getStorageMasterUrl();
  }

  public String getStorageSubPath() {
    return getConfig(Adann.SparkEngine.STORAGE_SUB_PATH_FIELD_NUMBER, STORAGE_SUB_PATH);
  }

  public String getModelFilePath() {
    // Suffixes are appended without trimming slashes. With the default sub path this gives
    // "/adann//model.ann", while the eval model name has no leading slash and gives
    // "/adann/model_eval.ann".
    return getStorageSubPath() + MODEL_FILE_NAME;
  }

  public String getModelTempDir() {
    return getStorageSubPath() + MODEL_TEMP_DIR;
  }

  public String getModelFilePathWhenEval() {
    return getStorageSubPath() + MODEL_FILE_NAME_WHEN_EVAL;
  }

  public String getTrainOpFilePath() {
    return getStorageSubPath() + TRAIN_OP_FILE_NAME;
  }

  public String getEvalOpFilePath() {
    return getStorageSubPath() + EVAL_OP_FILE_NAME;
  }

  public String getReducePath() {
    return getStorageSubPath() + REDUCE_TACHYON_DIR;
  }

  public Adann.SparkEngine.RddPersistLevel getPersistTrainSet() {
    return mEngineData.getPersistTrainSet();
  }

  public Adann.SparkEngine.RddPersistLevel getPersistValSet() {
    return mEngineData.getPersistValSet();
  }

  public Adann.SparkEngine.RddPersistLevel getPersistTestSet() {
    return mEngineData.getPersistTestSet();
  }

  public String getDerivDirUrl() {
    return getStorageSubPath() + DERIV_TACHYON_DIR;
  }

  public String getMetricDirUrl() {
    return getStorageSubPath() + METRIC_TACHYON_DIR;
  }

  public String getEvalDirUrl() {
    return getStorageSubPath() + EVAL_TACHYON_DIR;
  }

  public String getParamServerAddress() {
    return mEngineData.getParamServerAddress();
  }

  public int getFetchLag() {
    // Clamped to at least 1, so an unset, zero or negative lag becomes 1.
    return Math.max(1, mEngineData.getFetchLag());
  }

  public int getUpdateLag() {
    return Math.max(1, mEngineData.getUpdateLag());
  }

  public long getUpdateObsoletedTime() {
    if (ProtoUtil.hasField(mEngineData, Adann.SparkEngine.UPDATE_OBSOLETED_MINUTES_FIELD_NUMBER)) {
      // Minutes are converted to milliseconds in float arithmetic and truncated, so 2.5 minutes
      // gives 150000; an absent field gives Long.MAX_VALUE.
      return (long) (mEngineData.getUpdateObsoletedMinutes() * 60000.0f);
    } else {
      return Long.MAX_VALUE;
    }
  }

}
