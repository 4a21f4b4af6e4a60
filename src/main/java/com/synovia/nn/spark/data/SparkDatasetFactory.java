/*
 * Picks an ISparkDataset loader by which kind of database the config sets: CSV and HDF5 go through
 * the local loader, and Hadoop text goes through the HDFS text loader.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.spark.api.java.JavaSparkContext;

public class SparkDatasetFactory {
	public static ISparkDataset create(JavaSparkContext sc, Adann.Database ds, long randomSeed, int gpuId) {
		// The returned field number chooses the branch, and any other value ends in an
		// UnsupportedOperationException.
		int i = ProtoUtil.checkOneOf(ds, new int[] {Adann.Database.CSV_FIELD_NUMBER, Adann.Database.HADOOP_TEXT_FIELD_NUMBER, Adann.Database.HDF5_FIELD_NUMBER});
		switch (i) {
		case Adann.Database.HDF5_FIELD_NUMBER:
		case Adann.Database.CSV_FIELD_NUMBER:
			return new SparkDatasetLocal(sc, ds, randomSeed);
		case Adann.Database.HADOOP_TEXT_FIELD_NUMBER:
			return new SparkDatasetHdfsText(sc, ds.getHadoopText(), ds.getMaxDepth(), randomSeed, gpuId);
		default:
			throw new UnsupportedOperationException("Couldn't initialize SparkDataset");
		}
	}
}
