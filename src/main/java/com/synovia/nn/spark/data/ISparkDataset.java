/*
 * Exposes a dataset's train, test and validation splits as RDDs of CPU batches.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;

import org.apache.spark.api.java.JavaRDD;

public interface ISparkDataset {
	JavaRDD<DataBatchCpu> trainSet();
	JavaRDD<DataBatchCpu> testSet();
	JavaRDD<DataBatchCpu> valSet();
}
