package com.synovia.nn.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
		Pattern p = Pattern.compile("Metrics for dataset: " + dataset
				+ "\nMETRICS_CLASSIFICATION_ERROR_RATE: ([0-9.]+) \\([0-9.]+ / ([0-9]+)\\)");
		float[] found = null;
		synchronized (sLog) {
			for (String s : sLog) {
				Matcher m = p.matcher(s);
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
		NeuralNet net = NeuralNet.train(sSc, train, null, test,
				new NeuralNetConfiguration(NeuralNetTest.operation(30, 60)), true, true);
		float[] trainError = loggedError("train");
		assertEquals(60, trainError[1], 0);
		assertTrue("train error " + trainError[0], trainError[0] < 0.2f);

		sLog.clear();
		net.eval(sSc, test, true);
		float[] testError = loggedError("test");
		assertEquals(30, testError[1], 0);
		assertTrue("test error " + testError[0], testError[0] < 0.2f);
	}
}
