/*
 * Holds the train, test and validation RDDs that subclasses fill in their constructors; each
 * getter returns its field as is, so a split that was never set comes back null.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;

import org.apache.spark.api.java.JavaRDD;

public class BaseSparkDataset implements ISparkDataset {
	protected JavaRDD<DataBatchCpu> mTrainSet;
	protected JavaRDD<DataBatchCpu> mTestSet;
	protected JavaRDD<DataBatchCpu> mValSet;
	@Override
	public JavaRDD<DataBatchCpu> trainSet() {
		return mTrainSet;
	}

	@Override
	public JavaRDD<DataBatchCpu> testSet() {
		return mTestSet;
	}

	@Override
	public JavaRDD<DataBatchCpu> valSet() {
		return mValSet;
	}
}
