/*
 * Bundles up to three labeled-point iterators for the train, validation and test splits, all built
 * with the same channel names, shapes and random seed. A null input list leaves that split's
 * getter returning null. close frees each iterator that exists and then nulls its field, so a
 * second close does nothing.
 */
package com.synovia.nn.pe.data.local;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;

import java.util.List;

import org.apache.spark.mllib.regression.LabeledPoint;

public class DatasetLabeledPoint implements IDataset {

	private DataIteratorLabeledPoint mTrainSet = null;
	private DataIteratorLabeledPoint mValidSet = null;
	private DataIteratorLabeledPoint mTestSet = null;

	public DatasetLabeledPoint(List<LabeledPoint> lsTrain,
			List<LabeledPoint> lsValidation, List<LabeledPoint> lsTest,
			String sFeatureChannelName, String sLabelChannelName,
			int[] featureDim, int labelDim, long randomSeed) {

		// Each split gets its own iterator, and so its own read position.
		if (lsTrain != null)
			mTrainSet = new DataIteratorLabeledPoint(lsTrain,
					sFeatureChannelName, sLabelChannelName, featureDim,
					labelDim, randomSeed);
		if (lsValidation != null)
			mValidSet = new DataIteratorLabeledPoint(lsValidation,
					sFeatureChannelName, sLabelChannelName, featureDim,
					labelDim, randomSeed);
		if (lsTest != null)
			mTestSet = new DataIteratorLabeledPoint(lsTest, sFeatureChannelName,
					sLabelChannelName, featureDim, labelDim, randomSeed);
	}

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

	@Override
	public void close() {
		if (mTrainSet != null) {
			mTrainSet.free();
			mTrainSet = null;
		}
		if (mValidSet != null) {
			mValidSet.free();
			mValidSet = null;
		}
		if (mTestSet != null) {
			mTestSet.free();
			mTestSet = null;
		}
	}

}
