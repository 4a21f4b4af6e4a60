/*
 * Tests the HTTP parameter-server engine: a full NeuralNet training run on a local Spark context,
 * ModelManager's rules on stale updates, metric accumulation and train-op storage, reuse of a
 * SparkDerivativeSet, and whether the Jetty-based HttpParamServer reads only request beans. OP
 * describes a 2-input, 2-class softmax network whose spark block selects SPARK_ENGINE_HTTP, and
 * operation parses it afresh on each call. The tests that start a server then poll
 * assertNoServerThreads until no Jetty or ModelManager frame is left on any thread.
 */
package com.synovia.nn.spark.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.pe.NeuralNet;
import com.synovia.nn.pe.conf.NeuralNetConfiguration;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.http.beans.request.TrainOpRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.TrainOpResponseBean;
import com.synovia.nn.spark.http.jetty.HttpParamServer;
import com.synovia.nn.spark.http.jetty.ModelManager;
import com.synovia.nn.util.ProtoUtil;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class HttpEngineTest {
	/**
	 * Training does 48 iterations of batch 8, with evaluation and a checkpoint every 8 iterations;
	 * the one-minute update_obsoleted_minutes is the limit parameterServerRules relies on to
	 * reject a two-minute-old update.
	 */
	private static final String OP = "model_data { name: 'm' type: FEEDFORWARD"
			+ " hyper_params { base_learningrate: 0.2 initialization: DENSE_GAUSSIAN_SQRT_FAN_IN sigma: 1.0 }"
			+ " layers { name: 'input' input { dimensions: 2 data_channel: 'data' } }"
			+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 2 } }"
			+ " edges { node1: 'input' node2: 'output' feedforward {} }"
			+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
			+ " train_op { random_seed: 7 eval_after_iterations: 8 checkpoint_after_iterations: 8 checkpoint_same_file: true"
			+ "  optimizer { sgd { batch_size: 8 gradient_adjust: MOMENTUM termination_criteria { max_iterations: 48 }"
			+ "   model_selection_criteria: METRICS_CLASSIFICATION_ERROR_RATE"
			+ "   monitoring_metrics: METRICS_CLASSIFICATION_ERROR_RATE } } }"
			+ " eval_op { batch_size: 8 performance_metrics: METRICS_CLASSIFICATION_ERROR_RATE include_validation_set: true }"
			+ " spark { implementation: SPARK_ENGINE_HTTP data_partitions: 2 gpu_id: -2 fetch_lag: 1 update_lag: 1"
			+ "  update_obsoleted_minutes: 1 }";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static Adann.Operation.Builder operation() throws Exception {
		Adann.Operation.Builder op = Adann.Operation.newBuilder();
		// OP is written with single quotes, and these become double quotes before TextFormat
		// parses the text.
		TextFormat.merge(OP.replace('\'', '"'), op);
		return op;
	}

	/** Two classes on either side of the line x + y = 0. */
	private static List<LabeledPoint> separable(int n, long seed) {
		Random rnd = new Random(seed);
		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (int i = 0; i < n; i++) {
			// Even i gives label 0 near (-1, -1) and odd i gives label 1 near (1, 1), each
			// coordinate with noise of standard deviation 0.3.
			double s = i % 2 == 0 ? -1 : 1;
			points.add(new LabeledPoint(i % 2, Vectors.dense(s + 0.3 * rnd.nextGaussian(), s + 0.3 * rnd.nextGaussian())));
		}
		return points;
	}

	/** No parameter server (Jetty) or ModelManager thread is left running. */
	private static void assertNoServerThreads() throws InterruptedException {
		// Up to 50 tries, 100 ms apart, give the threads about five seconds to exit before the
		// assertion fails.
		for (int tries = 0; ; tries++) {
			List<String> left = new ArrayList<String>();
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) {
					// A thread counts once, at its first frame from Jetty or from ModelManager,
					// and the break moves on to the next thread.
					if (e.getClassName().startsWith("org.eclipse.jetty") || e.getClassName().equals(ModelManager.class.getName())) {
						left.add(e.getClassName());
						break;
					}
				}
			}
			if (left.isEmpty()) return;
			assertTrue("threads left: " + left, tries < 50);
			Thread.sleep(100);
		}
	}

	@Test
	public void trainsWithHttpParameterServer() throws Exception {
		Adann.Operation.Builder op = operation();
		// Checkpoints go to the temporary folder, where the m_op.ann file read below is expected.
		op.getTrainOpBuilder().setCheckpointPath(mTmp.getRoot().getPath());
		List<LabeledPoint> points = separable(64, 1);
		JavaSparkContext sc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("http")
				.set("spark.ui.enabled", "false").set("spark.driver.host", "localhost"));
		NeuralNet net;
		try {
			// 64 training points and 32 validation points, each in 2 partitions, with no test set.
			net = NeuralNet.train(sc, sc.parallelize(points, 2), sc.parallelize(separable(32, 2), 2), null,
					new NeuralNetConfiguration(op.build()), true, true);
		} finally {
			// The context is stopped in finally, so even a failed run releases Spark before the
			// thread check.
			sc.stop();
		}
		assertNoServerThreads();

		// the training error the engine recorded falls from near chance to well below it
		Adann.TrainOperation trainOp = ProtoUtil.parse(new File(mTmp.getRoot(), "m_op.ann").getPath(),
				Adann.TrainOperation.newBuilder()).build();
		// The recorded train op must hold two metric series, each with more than two values and
		// ending at an error of 0.
		assertEquals(2, trainOp.getMetricsCount());
		for (Adann.MetricData md : trainOp.getMetricsList()) {
			int n = md.getValuesCount();
			assertTrue(md.getDataset() + " " + md.getValuesList(), n > 2 && md.getValues(n - 1) == 0f);
			// Only the train series must also start above 0, which shows that the error actually
			// fell.
			if (md.getDataset().equals("train")) assertTrue(md.getValuesList().toString(), md.getValues(0) > 0f);
		}
		int wrong = 0;
		for (LabeledPoint p : points) {
			if (net.predict(p.features()) != p.label()) wrong++;
		}
		// At most 3 of the 64 training points may be misclassified.
		assertTrue("wrong predictions: " + wrong, wrong <= 3);
	}

	@Test
	public void parameterServerRules() throws Exception {
		Adann.Operation op = operation().build();
		// Seed 7 matches train_op's random_seed.
		MatrixFactory.initialize(7L, -2);
		IModel model = ModelFactory.create(op.getModelData());
		DataBatchCpu cpu = new DataBatchCpu();
		cpu.beginAdd();
		// A single sample at (1, 1), labelled by the vector {0, 1}.
		cpu.add("data", MatrixFactory.getFactory().createDataArray(new float[][] {{1f, 1f}}, new int[] {2, 1, 1, 1}));
		cpu.add("label", MatrixFactory.getFactory().createDataArray(1, 2, new float[] {0f, 1f}, 0));
		cpu.endAdd();
		DataBatchGpu batch = new DataBatchGpu();
		batch.setData(cpu);
		MetricAccumulator trainMetrics = new MetricAccumulator("train");
		// One forward and backward pass yields the batch's derivatives and records that sample in
		// trainMetrics.
		DerivativeSet batchDeriv = OptimizerFactory.create(op.getTrainOp().getOptimizer())
				.forwardAndBackward(model, batch, trainMetrics);

		// a derivative set reused after free() averages only what was accumulated since
		SparkDerivativeSet deriv = new SparkDerivativeSet();
		deriv.accumulate(batchDeriv, 1);
		deriv.accumulate(batchDeriv, 1);
		deriv.free();
		deriv.accumulate(batchDeriv, 1);
		DerivativeSet received = new DerivativeSet();
		// Each accumulate has weight 1, and free() drops the first two, so after the trip through
		// the proto form the result must equal batchDeriv itself to within 1e-6.
		received.fromProto(deriv.toProto());
		for (String k : batchDeriv.keySet()) {
			float[][] expected = batchDeriv.get(k).mNewDeriv.toArray();
			float[][] actual = received.get(k).mNewDeriv.toArray();
			for (int r = 0; r < expected.length; r++) assertArrayEquals(k, expected[r], actual[r], 1e-6f);
		}

		ModelManager manager = new ModelManager(model.toProto(), op.getTrainOp(), new SparkTrainConf(op.getSpark(), op.getTrainOp()));
		// The manager runs on its own thread, which is terminated and joined in finally.
		Thread thread = new Thread(manager);
		thread.start();
		try {
			manager.setBaseIteration(0);
			Adann.ModelData before = manager.getModelData();
			// an update computed on a model fetched longer ago than update_obsoleted_minutes is ignored
			long now = System.currentTimeMillis();
			manager.updateModel(new TrainingUpdateRequestBean(deriv.toProto(), trainMetrics.toProto(), now - 2 * 60000));
			// Updates are handled on the manager's thread, so the test waits for them before each
			// check.
			manager.waitForUpdates();
			assertEquals(before, manager.getModelData());
			// The stale update leaves the model unchanged and adds no training metrics either.
			assertEquals(0, manager.getTrainingMetricData().getCountsCount());
			manager.updateModel(new TrainingUpdateRequestBean(deriv.toProto(), trainMetrics.toProto(), now));
			manager.waitForUpdates();
			assertNotEquals(before, manager.getModelData());
			// The accepted update carries the metrics of the one sample, so the count is 1.
			assertEquals(1f, manager.getTrainingMetricData().getCounts(0).getValue(), 0f);
			// the training metrics of an epoch cover that epoch's updates only
			manager.setBaseIteration(8);
			manager.updateModel(new TrainingUpdateRequestBean(deriv.toProto(), trainMetrics.toProto(), now));
			manager.waitForUpdates();
			assertEquals(1f, manager.getTrainingMetricData().getCounts(0).getValue(), 0f);

			// each evaluation's metrics are summed over the workers, then start afresh
			MetricAccumulator valid = new MetricAccumulator("valid");
			// One accumulation with a count of 4.
			valid.accumulate(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE, 1f, 4);
			manager.updateEvalMetric(valid.toProto());
			manager.updateEvalMetric(valid.toProto());
			// Two updates add up to 8; the third update alone reads as 4, so reading the sum out
			// starts it afresh.
			assertEquals(8f, manager.getMetricAccumulatorData("valid").getCounts(0).getValue(), 0f);
			manager.updateEvalMetric(valid.toProto());
			assertEquals(4f, manager.getMetricAccumulatorData("valid").getCounts(0).getValue(), 0f);

			// the engine's train op replaces the stored one, repeated fields are not appended again
			Adann.TrainOperation trainOp = op.getTrainOp().toBuilder().addMetrics(Adann.MetricData.newBuilder()
					.setDataset("train").addValues(0.5f)).build();
			// Sending the same train op twice must not double its metrics list.
			manager.updateTrainOp(trainOp);
			manager.updateTrainOp(trainOp);
			assertEquals(trainOp, manager.getTrainOp());
		} finally {
			manager.terminate();
			// Waits at most five seconds; the assertFalse below then checks that the manager
			// thread has actually ended.
			thread.join(5000);
		}
		assertFalse(thread.isAlive());
		// The derivative sets and the model are freed only after the manager thread has stopped.
		deriv.free();
		received.free();
		model.free();
	}

	/** Not a request bean: notes when an object of it is read back. */
	public static class Probe implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Volatile because the server's request thread would set the flag while the test thread
		 * reads it.
		 */
		static volatile boolean sRead;

		/**
		 * Reading the fields first and then setting the flag records any deserialization of a
		 * Probe, even if the server later rejects the object.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			sRead = true;
		}
	}

	@Test
	public void parameterServerReadsRequestBeansOnly() throws Exception {
		Adann.Operation op = operation().build();
		MatrixFactory.initialize(7L, -2);
		IModel model = ModelFactory.create(op.getModelData());
		// The server is built from the same model, train op and spark settings that ModelManager
		// takes, and start() picks the port read below.
		HttpParamServer server = new HttpParamServer(model.toProto(), op.getTrainOp(), new SparkTrainConf(op.getSpark(), op.getTrainOp()));
		server.start();
		try {
			String url = "http://localhost:" + server.getPort() + "/";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The body of the POST is a Java-serialized Probe rather than a request bean.
			try (ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream())) {
				oos.writeObject(new Probe());
			}
			// The server must answer with a status other than 200.
			assertNotEquals(HttpURLConnection.HTTP_OK, conn.getResponseCode());
			conn.disconnect();
			// The flag stays false only if the server refuses the Probe's class before its
			// readObject runs.
			assertFalse("an object that is no request bean was read", Probe.sRead);
			// a request bean is still answered
			TrainOpResponseBean response = (TrainOpResponseBean) HttpUtils.sendRequest(url, new TrainOpRequestBean(),
					LoggerFactory.getLogger(getClass()));
			assertEquals(op.getTrainOp(), response.mMessage.getMessage(Adann.TrainOperation.newBuilder()));
		} finally {
			// The server and the model are released in finally, and the thread check then confirms
			// that Jetty shut down.
			server.stop();
			model.free();
		}
		assertNoServerThreads();
	}
}
