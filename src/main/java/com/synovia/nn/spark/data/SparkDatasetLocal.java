/*
 * Builds each split through DatasetFactory and turns its iterator into an RDD of one-sample
 * batches; the whole split passes through the driver's memory before Spark distributes it.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.proto.Adann;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * Always collect to local - Serialize data in training set, validation set, test set
 * into an array list and parallelize the collection with spark context
 */
public class SparkDatasetLocal extends BaseSparkDataset {

	protected SparkDatasetLocal(JavaSparkContext sc, Adann.Database dbInfo, long randomSeed) {
		IDataset ds = DatasetFactory.create(dbInfo, randomSeed);
		mTrainSet = localToRDD(sc, ds.trainSet());
		mTestSet = localToRDD(sc, ds.testSet());
		mValSet = localToRDD(sc, ds.validationSet());
	}

	/**
	 * A missing split yields a null RDD. The iterator is set to a batch size of 1 with looping and
	 * shuffling off, then reset before reading, and the loop below stops at the first null batch.
	 */
	private static JavaRDD<DataBatchCpu> localToRDD(JavaSparkContext sc, IDataIterator data) {
		if (data == null) return null;
		data.setBatchSize(1);
		data.setAutoLoop(false);
		data.setShuffle(false);
		data.reset();
		
		DataBatchCpu batch = data.nextCpu();
		List<DataBatchCpu> lsData = new ArrayList<DataBatchCpu>();
		while (batch != null) {
			lsData.add(new DataBatchCpu(batch));
			batch = data.nextCpu();
		}
		return sc.parallelize(lsData);
	}
}
