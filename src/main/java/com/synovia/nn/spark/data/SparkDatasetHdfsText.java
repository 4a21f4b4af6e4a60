/*
 * Reads each split from text files on a Hadoop-readable path, one file per named channel, and
 * turns every line into a keyed data array. loadHdfsTextChannel parses lines into (index, array)
 * pairs on the executors. loadHdfsTextDataset gathers one such RDD per channel, and mergeRdds
 * joins them on the index into DataBatchCpu values that hold every channel for a row. The
 * resulting RDDs are stored in the base fields for the getters.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class SparkDatasetHdfsText extends BaseSparkDataset {
	private final static Logger LOG = LoggerFactory.getLogger(SparkDatasetHdfsText.class);

	/**
	 * Each split is loaded only when its field is set; otherwise a warning is logged and the split
	 * stays null.
	 */
	public SparkDatasetHdfsText(JavaSparkContext sc, Adann.HadoopTextFileDatabase hdfsDb, int maxDepth, long randomSeed, int gpuId) {
		if (ProtoUtil.hasField(hdfsDb, Adann.HadoopTextFileDatabase.TRAIN_FIELD_NUMBER))
			mTrainSet = loadHdfsTextDataset(sc, hdfsDb.getTrain(), maxDepth, randomSeed, gpuId);
		else
			LOG.warn("Train set is not fully specified, ignoring them now");

		if (ProtoUtil.hasField(hdfsDb, Adann.HadoopTextFileDatabase.VALIDATION_FIELD_NUMBER))
			mValSet = loadHdfsTextDataset(sc, hdfsDb.getValidation(), maxDepth, randomSeed, gpuId);
		else
			LOG.warn("Validation set is not fully specified, ignoring them now");

		if (ProtoUtil.hasField(hdfsDb, Adann.HadoopTextFileDatabase.TEST_FIELD_NUMBER))
			mTestSet = loadHdfsTextDataset(sc, hdfsDb.getTest(), maxDepth, randomSeed, gpuId);
		else
			LOG.warn("Test set is not fully specified, ignoring them now");
	}

	/**
	 * Builds one pair RDD per channel, keyed in the map by channel name, then merges them; a
	 * repeated channel name replaces the earlier entry.
	 */
	private static JavaRDD<DataBatchCpu> loadHdfsTextDataset(final JavaSparkContext sc,
			Adann.HadoopTextFileDatabase.HadoopTextFileDataset dataset,
			final int maxDepth, final long randomSeed, final int gpuId) {
		Map<String, JavaPairRDD<Long,IDataArray>> channelRdds = new HashMap<String, JavaPairRDD<Long,IDataArray>>();
		for (Adann.HadoopTextFileDatabase.HadoopTextFileDataChannel channel : dataset.getChannelsList()) {
			JavaPairRDD<Long, IDataArray> rdd = loadHdfsTextChannel(sc, channel, maxDepth, randomSeed, gpuId);
			// A null RDD means the channel had no file path, which is reported as a configuration
			// error.
			if (rdd == null)
				throw new IllegalArgumentException(String.format("Couldn't load RDD for channel %s with file path %s",
						channel.getName(), channel.getFilePath()));
			channelRdds.put(channel.getName(), rdd);
		}
		return mergeRdds(channelRdds);
	}

	/**
	 * Lazily maps the lines of one file into (row index, data array) pairs; nothing is read until
	 * Spark runs an action on the result.
	 */
	private static JavaPairRDD<Long, IDataArray> loadHdfsTextChannel(JavaSparkContext sc,
			Adann.HadoopTextFileDatabase.HadoopTextFileDataChannel channel, final int maxDepth, final long randomSeed,
			final int gpuId) {
		final String sPath = channel.getFilePath();
		final String sSeparator = channel.getSeparator();
		final long dimension = channel.getDimension();
		final boolean isSparse = channel.getSparse();

		// An empty path returns null so that the caller can report the channel by name.
		if (sPath == null || sPath.length() == 0)
			return null;

		JavaRDD<String> rddFileLines = sc.textFile(sPath);
		// The true flag tells Spark that partitioning is preserved; the function and the final
		// values it captures are serialized to each executor.
		return rddFileLines.mapPartitionsToPair(new PairFlatMapFunction<Iterator<String>, Long, IDataArray>() {
			private static final long serialVersionUID = 5748100023464185258L;

			@Override
			public Iterable<Tuple2<Long, IDataArray>> call(final Iterator<String> stringIterator) throws Exception {
				// The matrix factory is set up once per partition on the executor, before next()
				// creates any array.
				MatrixFactory.initialize(randomSeed, gpuId);

				return new Iterable<Tuple2<Long, IDataArray>>() {
					@Override
					public Iterator<Tuple2<Long, IDataArray>> iterator() {
						// Rows are converted one at a time as Spark pulls them, so a partition's
						// lines are not all held as arrays at once.
						return new Iterator<Tuple2<Long, IDataArray>>() {

							@Override
							public boolean hasNext() {
								return stringIterator.hasNext();
							}

							@Override
							public Tuple2<Long, IDataArray> next() {
								String s = stringIterator.next();
								// A sparse line is checked one value at a time, and a dense line
								// in groups of the channel dimension.
								int dataDim = isSparse ? 1 : (int) dimension;
								// String.split takes a regular expression, so the separator is
								// read as a pattern, and trailing empty fields are dropped.
								String[] arr = s.split(sSeparator);
								// After the leading index, the value count must be a whole
								// multiple of dataDim; for a dense dimension of 3, "7,1,2,3,4,5,6"
								// passes with 6 values (depth 2), while "7,1,2,3,4" fails.
								if ((arr.length - 1) % dataDim != 0)
									throw new IllegalArgumentException(String.format(
											"File %s: wrong input data dimension. Expect (1 + K x %d) dimensional data, got %d",
											sPath, dataDim, arr.length));
								// The index is parsed as a double and truncated, so "12.0" gives
								// 12; a double holds every index below 2^53 exactly.
								long idx = (long) Double.parseDouble(arr[0]);
								float[] arrRow = new float[arr.length - 1];
								for (int i = arrRow.length - 1; i >= 0; --i)
									arrRow[i] = Float.parseFloat(arr[1 + i]);
								// Depth is the number of dimension-sized groups; with maxDepth 1
								// the example above keeps only 1,2,3 and a depth of 1, and a
								// maxDepth of zero or less keeps everything.
								int depth = arrRow.length / dataDim;
								if (maxDepth > 0 && maxDepth < depth) {
									depth = maxDepth;
									arrRow = Arrays.copyOfRange(arrRow, 0, depth * dataDim);
								}
								if (isSparse) {
									// Sparse values are passed to ModelUtil.unsparse with the full
									// dimension, while depth stays the count of raw values read
									// from the line.
									arrRow = ModelUtil.unsparse(arrRow, (int)dimension);
								}
								float[][] arrNums = new float[1][];
								arrNums[0] = arrRow;
								IDataArray arrRet = MatrixFactory.getFactory().createDataArray(arrNums,
										new int[]{(int)dimension, 1, depth, 1});
								// The row index becomes the pair key that mergeRdds joins channels
								// on.
								return new Tuple2<Long, IDataArray>(idx, arrRet);
							}

							@Override
							public void remove() {
								stringIterator.remove();
							}
						};
					}
				};
			}

			private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
			    aInputStream.defaultReadObject();
			}
			
			private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			    aOutputStream.defaultWriteObject();
			}
		}, true);
	}

	/**
	 * Returns null for an empty map. The first key in the HashMap's iteration order seeds the
	 * merge, so which channel comes first is unspecified; each of its rows becomes a one-channel
	 * batch keyed by its index.
	 */
	private static JavaRDD<DataBatchCpu> mergeRdds(Map<String, JavaPairRDD<Long, IDataArray>> channelRdds) {
		if (channelRdds.size() <= 0)
			return null;
		String[] keys = new String[channelRdds.size()];
		channelRdds.keySet().toArray(keys);
		String sChannelName = keys[0];
		JavaPairRDD<Long, DataBatchCpu> mergedRdd = channelRdds.get(sChannelName).mapPartitionsToPair(
				new PairFlatMapFunction<Iterator<Tuple2<Long, IDataArray>>, Long, DataBatchCpu>() {
					private static final long serialVersionUID = 4231127344217426254L;

					@Override
					public Iterable<Tuple2<Long, DataBatchCpu>> call(Iterator<Tuple2<Long, IDataArray>> tuple2Iterator)
							throws Exception {
						return new Iterable<Tuple2<Long, DataBatchCpu>>() {
							@Override
							public Iterator<Tuple2<Long, DataBatchCpu>> iterator() {
								return new Iterator<Tuple2<Long, DataBatchCpu>>() {

									@Override
									public boolean hasNext() {
										return tuple2Iterator.hasNext();
									}

									@Override
									public Tuple2<Long, DataBatchCpu> next() {
										Tuple2<Long, IDataArray> input = tuple2Iterator.next();
										DataBatchCpu batch = new DataBatchCpu();
										batch.beginAdd();
										batch.add(sChannelName, input._2());
										batch.endAdd();
										return new Tuple2<Long, DataBatchCpu>(input._1(), batch);
									}

									@Override
									public void remove() {
										tuple2Iterator.remove();
									}
								};
							}
						};
					}

					private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
					    aInputStream.defaultReadObject();
					}

					private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
					    aOutputStream.defaultWriteObject();
					}
				}, true);

		// Each further channel is joined by row index. The join is inner, so an index missing from
		// any channel drops out, and an index repeated within a channel yields one batch per
		// matching pair.
		for (int i = 1; i < keys.length; ++i) {
			final String sNewChannelName = keys[i];
			mergedRdd = mergedRdd.join(channelRdds.get(keys[i])).mapPartitionsToPair(
					new PairFlatMapFunction<Iterator<Tuple2<Long, Tuple2<DataBatchCpu, IDataArray>>>, Long, DataBatchCpu>() {
						private static final long serialVersionUID = 5045885301815048268L;

						@Override
						public Iterable<Tuple2<Long, DataBatchCpu>> call(
								Iterator<Tuple2<Long, Tuple2<DataBatchCpu, IDataArray>>> tuple2Iterator)
								throws Exception {
							return new Iterable<Tuple2<Long, DataBatchCpu>>() {
								@Override
								public Iterator<Tuple2<Long, DataBatchCpu>> iterator() {
									return new Iterator<Tuple2<Long, DataBatchCpu>>() {

										@Override
										public boolean hasNext() {
											return tuple2Iterator.hasNext();
										}

										@Override
										public Tuple2<Long, DataBatchCpu> next() {
											Tuple2<Long, Tuple2<DataBatchCpu, IDataArray>> input = tuple2Iterator
													.next();
											// A new batch is built from the joined one and the new
											// channel is added to it, so after k channels each
											// batch holds k arrays.
											DataBatchCpu batch = new DataBatchCpu(input._2()._1());
											batch.beginAdd();
											batch.add(sNewChannelName, input._2()._2());
											batch.endAdd();
											return new Tuple2<Long, DataBatchCpu>(input._1(), batch);
										}

										@Override
										public void remove() {
											tuple2Iterator.remove();
										}
									};
								}
							};
						}

						private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
						    aInputStream.defaultReadObject();
						}

						private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
						    aOutputStream.defaultWriteObject();
						}
					}, true);
		}

		// Once joining is done, the index keys are dropped, leaving only the batches.
		return mergedRdd.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Long, DataBatchCpu>>, DataBatchCpu>() {
			private static final long serialVersionUID = -2883566769919513686L;

			@Override
			public Iterable<DataBatchCpu> call(Iterator<Tuple2<Long, DataBatchCpu>> tuple2Iterator) throws Exception {
				return new Iterable<DataBatchCpu>() {

					@Override
					public Iterator<DataBatchCpu> iterator() {
						return new Iterator<DataBatchCpu>() {

							@Override
							public boolean hasNext() {
								return tuple2Iterator.hasNext();
							}

							@Override
							public DataBatchCpu next() {
								return tuple2Iterator.next()._2();
							}

							@Override
							public void remove() {
								tuple2Iterator.remove();
							}
						};
					}
				};
			}

			private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
			    aInputStream.defaultReadObject();
			}

			private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			    aOutputStream.defaultWriteObject();
			}
		}, true);
	}
}
