/*
 * Tests the Spark training engines behind NeuralNet: the naive engine through NeuralNet.train and
 * eval, engines fed from Hadoop text, CSV and string datasets, the mapping of RDD persistence
 * levels, and the refusal of a training sample fraction too small to yield a row. Outcomes are
 * read from what BaseSparkEngine logs. A log4j appender is attached to that class's logger for the
 * whole test class and collects each rendered message in sLog; the list is cleared before every
 * test and searched by loggedError. Data and operations come from NeuralNetTest's helpers.
 */
package com.synovia.nn.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.pe.NeuralNet;
import com.synovia.nn.pe.NeuralNetTest;
import com.synovia.nn.pe.conf.NeuralNetConfiguration;
import com.synovia.nn.pe.data.SparkDatasetString;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.data.ISparkDataset;
import com.synovia.nn.spark.data.SparkDatasetFactory;
import com.synovia.nn.spark.data.SparkDatasetHdfsText;
import com.synovia.nn.spark.data.SparkDatasetLocal;
import com.synovia.nn.spark.util.SparkUtil;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.storage.StorageLevel;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class SparkEngineTest {
	private static JavaSparkContext sSc;
	/** What BaseSparkEngine logs: training size and the metrics of each evaluated set. */
	private static final List<String> sLog = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keeps only the rendered message text, so it needs no layout and has nothing to close.
	 */
	private static final AppenderSkeleton APPENDER = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent e) {
			sLog.add(e.getRenderedMessage());
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}

		@Override
		public void close() {
		}
	};

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@BeforeClass
	public static void startSpark() {
		sSc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("SparkEngineTest")
				.set("spark.ui.enabled", "false").set("spark.driver.host", "localhost"));
		// Attached once the context exists and removed in stopSpark before Spark stops, so every
		// engine log line of these tests lands in sLog.
		Logger.getLogger(BaseSparkEngine.class).addAppender(APPENDER);
	}

	@AfterClass
	public static void stopSpark() {
		Logger.getLogger(BaseSparkEngine.class).removeAppender(APPENDER);
		sSc.stop();
		MatrixFactory.cleanup();
	}

	@Before
	public void clearLog() {
		sLog.clear();
	}

	/** The classification error and sample count BaseSparkEngine.eval last logged for a set. */
	private static float[] loggedError(String dataset) {
		// Matches a metrics block such as "METRICS_CLASSIFICATION_ERROR_RATE: 0.05 (3.0 / 60)"
		// right after the dataset line and returns {0.05, 60}, the rate and the sample count.
		Pattern p = Pattern.compile("Metrics for dataset: " + dataset
				+ "\nMETRICS_CLASSIFICATION_ERROR_RATE: ([0-9.]+) \\([0-9.]+ / ([0-9]+)\\)");
		float[] found = null;
		// Iterating a synchronized list needs its lock held by hand, since the appender may add
		// messages from other threads at the same time.
		synchronized (sLog) {
			for (String s : sLog) {
				Matcher m = p.matcher(s);
				// Later matches overwrite earlier ones, so the result is the last evaluation
				// logged for that dataset.
				if (m.find())
					found = new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)) };
			}
		}
		assertTrue("no metrics logged for " + dataset + " in " + sLog, found != null);
		return found;
	}

	@Test
	public void naiveEngineTrainsAndEvaluatesThroughNeuralNet() throws Exception {
		JavaRDD<LabeledPoint> train = sSc.parallelize(NeuralNetTest.separable(60, 1));
		JavaRDD<LabeledPoint> test = sSc.parallelize(NeuralNetTest.separable(30, 2));
		// The batch size equals the 60 training points and training runs 30 iterations; evaluation
		// during training logs the train metrics read below.
		NeuralNet net = NeuralNet.train(sSc, train, null, test,
				new NeuralNetConfiguration(NeuralNetTest.operation(30, 60)), true, true);
		float[] trainError = loggedError("train");
		assertEquals(60, trainError[1], 0);
		assertTrue("train error " + trainError[0], trainError[0] < 0.2f);

		// Clearing the log here means the test metrics below can only come from this net.eval
		// call.
		sLog.clear();
		net.eval(sSc, test, true);
		float[] testError = loggedError("test");
		assertEquals(30, testError[1], 0);
		assertTrue("test error " + testError[0], testError[0] < 0.2f);
	}

	private static String join(double[] values) {
		StringBuilder sb = new StringBuilder();
		for (double v : values)
			sb.append(sb.length() == 0 ? "" : ",").append(v);
		return sb.toString();
	}

	/** Rows f1,...,f4,label as SparkDatasetString reads them. */
	private static List<String> rows(List<LabeledPoint> points) {
		List<String> rows = new ArrayList<String>();
		for (LabeledPoint p : points)
			rows.add(join(p.features().toArray()) + "," + (int) p.label());
		return rows;
	}

	@Test
	public void trainsFromHadoopTextCsvAndStringDatasets() throws Exception {
		Adann.Operation op = NeuralNetTest.operation(20, 60);
		List<LabeledPoint> points = NeuralNetTest.separable(60, 1);
		List<String> textData = new ArrayList<String>(), textLabels = new ArrayList<String>();
		List<String> csvData = new ArrayList<String>(), csvLabels = new ArrayList<String>();
		// row keys from 2^24 up, where a float no longer tells neighbouring keys apart
		long key = 1 << 24;
		for (int i = 0; i < points.size(); i++) {
			// A data row is the key followed by four features, all separated by ';' to match the
			// separator of the data channel below.
			textData.add((key + i) + ";" + join(points.get(i).features().toArray()).replace(',', ';'));
			// labels in reverse order, so only the join on the key pairs them with their features
			int j = points.size() - 1 - i;
			textLabels.add((key + j) + "," + (int) points.get(j).label());
			csvData.add(join(points.get(i).features().toArray()));
			csvLabels.add(String.valueOf((int) points.get(i).label()));
		}
		File dir = mTmp.getRoot();
		Files.write(new File(dir, "data.txt").toPath(), textData);
		Files.write(new File(dir, "label.txt").toPath(), textLabels);
		Files.write(new File(dir, "train_data.csv").toPath(), csvData);
		Files.write(new File(dir, "train_label.csv").toPath(), csvLabels);

		Adann.Database.Builder text = Adann.Database.newBuilder();
		// The label channel declares dimension 3 and sparse, while its file holds one key and one
		// class index per row.
		TextFormat.merge("hadoop_text { train {"
				+ " channels { name: 'data' file_path: '" + dir + "/data.txt' separator: ';' dimension: 4 }"
				+ " channels { name: 'label' file_path: '" + dir + "/label.txt' dimension: 3 sparse: true } } }", text);
		Adann.Database.Builder csv = Adann.Database.newBuilder();
		// The CSV source has no keys, so data and labels are paired by row order, and size states
		// the 60 rows.
		TextFormat.merge("csv { base_path: '" + dir + "' train { size: 60"
				+ " channels { name: 'data' file_template: 'train_data.csv' dimensions: 4 }"
				+ " channels { name: 'label' file_template: 'train_label.csv' dimensions: 3 sparse: true } } }", csv);

		// MatrixFactory is initialized before any dataset or model is created, with seed 42 as in
		// train_op and the same gpu id -2.
		MatrixFactory.initialize(42, -2);
		ISparkDataset textDataset = SparkDatasetFactory.create(sSc, text.build(), 42, -2);
		// Which dataset class the factory returns depends on the database block: hadoop_text here,
		// csv below.
		assertTrue(textDataset instanceof SparkDatasetHdfsText);
		ISparkDataset csvDataset = SparkDatasetFactory.create(sSc, csv.build(), 42, -2);
		assertTrue(csvDataset instanceof SparkDatasetLocal);
		// The string dataset skips the factory and reads the comma rows built by rows, with the
		// same 60 points.
		ISparkDataset stringDataset = new SparkDatasetString(sSc.parallelize(rows(points)), null, null, "data",
				"label", new int[] { 4, 1, 1 }, 3);

		// Each source gets a fresh engine and model and goes through fit, eval, cleanup and free,
		// so no state carries from one source to the next.
		for (ISparkDataset dataset : new ISparkDataset[] { textDataset, csvDataset, stringDataset }) {
			sLog.clear();
			ISparkEngine engine = SparkEngineFactory.create(sSc, op.getSpark(), op.getTrainOp(), op.getEvalOp(),
					LoggerFactory.getLogger(getClass()));
			IModel model = ModelFactory.create(op.getModelData());
			engine.fit(model, dataset);
			engine.eval(model, dataset);
			engine.cleanup();
			model.free();
			// This exact line shows that each source yielded all 60 training rows and that the
			// batch size of 60 was applied.
			assertTrue(sLog.contains("Training size: 60, Batch size: 60, number of partitions: 8"));
			float[] error = loggedError("train");
			assertEquals(60, error[1], 0);
			assertTrue(dataset.getClass().getSimpleName() + " train error " + error[0], error[0] < 0.2f);
		}
	}

	@Test
	public void persistenceLevelsAndTooSmallTrainingSampleFraction() throws Exception {
		org.slf4j.Logger log = LoggerFactory.getLogger(getClass());
		// The array is indexed by the enum's number, so its order must follow the RddPersistLevel
		// numbering, with NONE at 0.
		StorageLevel[] expected = { StorageLevel.NONE(), StorageLevel.DISK_ONLY_2(), StorageLevel.MEMORY_ONLY_2(),
				StorageLevel.MEMORY_ONLY_SER_2(), StorageLevel.MEMORY_AND_DISK_2(),
				StorageLevel.MEMORY_AND_DISK_SER_2(), StorageLevel.OFF_HEAP() };
		for (Adann.SparkEngine.RddPersistLevel level : Adann.SparkEngine.RddPersistLevel.values()) {
			JavaRDD<Integer> rdd = sSc.parallelize(Arrays.asList(1, 2, 3));
			SparkUtil.persistDataset(rdd, level, "x", log);
			// The level's name labels the failure, and unpersist frees the RDD before the next
			// level is tried.
			assertEquals(level.toString(), expected[level.getNumber()], rdd.getStorageLevel());
			rdd.unpersist();
		}
		// A null dataset must pass without an exception being thrown.
		SparkUtil.persistDataset(null, Adann.SparkEngine.RddPersistLevel.PERSIST_LEVEL_MEMORY_ONLY, "x", log);

		// 0.01 of 60 rows samples less than one row
		Adann.Operation op = NeuralNetTest.operation(5, 60);
		// Only the spark block changes; the model and the train op stay as operation built them.
		Adann.SparkEngine spark = op.getSpark().toBuilder().setTrainingSampleFraction(0.01f).build();
		MatrixFactory.initialize(42, -2);
		ISparkEngine engine = SparkEngineFactory.create(sSc, spark, op.getTrainOp(), op.getEvalOp(), log);
		IModel model = ModelFactory.create(op.getModelData());
		try {
			engine.fit(model, new SparkDatasetString(sSc.parallelize(rows(NeuralNetTest.separable(60, 1))), null,
					null, "data", "label", new int[] { 4, 1, 1 }, 3));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Training sample fraction is too small", e.getMessage());
		} finally {
			// Cleanup runs in finally, so the engine and the model are released whether fit throws
			// as expected or fail() is reached.
			engine.cleanup();
			model.free();
		}
	}
}
