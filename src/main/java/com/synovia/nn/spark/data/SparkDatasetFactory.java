package com.synovia.nn.spark.data;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.spark.api.java.JavaSparkContext;

public class SparkDatasetFactory {
	/**
	 * Dispatches on which database variant is set in the proto; a variant other than 1, 2 or 10
	 * ends in UnsupportedOperationException.
	 */
	public static ISparkDataset create(JavaSparkContext sc, Adann.Database ds, long randomSeed, int gpuId) {
		// proto field numbers of the database variants: 1 and 2 are local, 10 is Hadoop text
		int i = ProtoUtil.checkOneOf(ds, new int[] {2, 10, 1});
		switch (i) {
		case 1:
		case 2:
			return new SparkDatasetLocal(sc, ds, randomSeed);
		case 10:
			// Only the Hadoop text path honours maxDepth and gpuId; the local path gets just the
			// seed.
			return new SparkDatasetHdfsText(sc, ds.getHadoopText(), ds.getMaxDepth(), randomSeed, gpuId);
		default:
			throw new UnsupportedOperationException("Couldn't initialize SparkDataset");
		}
	}
}
