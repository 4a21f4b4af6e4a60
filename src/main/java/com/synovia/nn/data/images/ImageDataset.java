/*
 * Holds up to three iterators over the train, test and validation splits of one image database
 * config. Each iterator is built only when that split's field is present; otherwise it stays null
 * and a warning is logged. All splits share the database path prefix and the same random seed.
 * close() frees whichever iterators exist and drops the references, so calling it again does
 * nothing.
 */
package com.synovia.nn.data.images;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image dataset with optional train, validation and test sets
 */
public class ImageDataset implements IDataset {
  private static final Logger LOG = LoggerFactory.getLogger(ImageDataset.class);
  
  private Adann.ImageDatabase mDatabaseInfo;
  // dataset for training purposes
  private IDataIterator mTrainSet;
  // dataset to be used for validation during training
  private IDataIterator mValidSet;
  // dataset to be used to test the predictive power of the model after training finishes
  private IDataIterator mTestSet;

  public ImageDataset(Adann.ImageDatabase dbInfo, long randomSeed) {
    mDatabaseInfo = dbInfo.toBuilder().build();
    mTrainSet = null;
    mValidSet = null;
    mTestSet = null;
    
    String sPathPrefix = mDatabaseInfo.getPathPrefix();
    
    // hasField tests whether the field is present, not whether it has a non-default value, so an
    // empty but set split still builds an iterator.
    if (ProtoUtil.hasField(mDatabaseInfo, Adann.ImageDatabase.TRAIN_FIELD_NUMBER)) {
      mTrainSet = new ImageDataIterator(sPathPrefix, mDatabaseInfo.getTrain(), randomSeed);
    } else {
      LOG.warn("Train set is not fully specified, ignoring them now");
    }
    if (ProtoUtil.hasField(mDatabaseInfo, Adann.ImageDatabase.TEST_FIELD_NUMBER)) {
      mTestSet = new ImageDataIterator(sPathPrefix, mDatabaseInfo.getTest(), randomSeed);
    } else {
      LOG.warn("Test set is not fully specified, ignoring them now");
    }
    if (ProtoUtil.hasField(mDatabaseInfo, Adann.ImageDatabase.VALIDATION_FIELD_NUMBER)) {
      mValidSet = new ImageDataIterator(sPathPrefix, mDatabaseInfo.getValidation(), randomSeed);
    } else {
      LOG.warn("Validation set is not fully specified, ignoring them now");
    }
  }

  /**
   * Returns null when the config had no train split, and after close().
   */
  @Override
  public IDataIterator trainSet() {
    return mTrainSet;
  }
  
  @Override
  public IDataIterator testSet() {
    return mTestSet;
  }

  @Override
  public IDataIterator validationSet() {
    return mValidSet;
  }

  /**
   * Frees each existing iterator and nulls every field, so getters return null afterwards.
   */
  @Override
  public void close() {
    if (mTrainSet != null) {
      mTrainSet.free();
    }
    mTrainSet = null;
    if (mValidSet != null) {
      mValidSet.free();
    }
    mValidSet = null;
    if (mTestSet != null) {
      mTestSet.free();
    }
    mTestSet = null;
  }
}
