/*
 * Tests NeuralNet on a small three-class problem: training on a local Spark context, single-label
 * and ranked prediction, refusal of wrongly sized inputs, and a Java serialization round trip,
 * plus one DataIteratorLabeledPoint edge case. One local Spark context is started before all tests
 * and stopped after them. The public static helpers separable and operation build the data and the
 * protobuf training operation, and SparkEngineTest reuses them. Each training test wraps the
 * operation in a NeuralNetConfiguration and hands it to NeuralNet.train with the same gpu id, -2,
 * that the operation's spark block carries.
 */
package com.synovia.nn.pe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.pe.conf.NeuralNetConfiguration;
import com.synovia.nn.pe.data.local.DataIteratorLabeledPoint;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NeuralNetTest {
	private static JavaSparkContext sSc;

	@BeforeClass
	public static void startSpark() {
		// Two local worker threads; with the UI disabled and the driver bound to localhost, no web
		// UI is started and no host name has to resolve.
		sSc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("NeuralNetTest")
				.set("spark.ui.enabled", "false").set("spark.driver.host", "localhost"));
	}

	@AfterClass
	public static void stopSpark() {
		sSc.stop();
		// Releases what MatrixFactory holds only once every test in the class has run and Spark
		// has stopped.
		MatrixFactory.cleanup();
	}

	/** Three classes in four features: class c has feature c near 2, the rest near 0. */
	public static List<LabeledPoint> separable(int n, long seed) {
		// A fixed seed gives the same points on every run; the tests use seed 1 for training and
		// seed 2 for test so the two sets differ.
		Random rnd = new Random(seed);
		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (int i = 0; i < n; i++) {
			// Labels cycle 0, 1, 2, so n = 60 gives 20 points per class; for i = 4 the class is 1,
			// and feature 1 is 2 plus Gaussian noise of standard deviation 0.3 while the other
			// three are noise alone.
			int c = i % 3;
			double[] f = new double[4];
			for (int j = 0; j < 4; j++)
				f[j] = (j == c ? 2 : 0) + 0.3 * rnd.nextGaussian();
			points.add(new LabeledPoint(c, Vectors.dense(f)));
		}
		return points;
	}

	/**
	 * Describes a 4-8-3 network with ReLU hidden units, a softmax output and a cross-entropy cost
	 * on the 'data' and 'label' channels, trained by momentum SGD; only maxIterations and
	 * batchSize are spliced into the text, and evaluation covers both the train and the test set.
	 */
	public static Adann.Operation operation(int maxIterations, int batchSize) throws Exception {
		Adann.Operation.Builder op = Adann.Operation.newBuilder();
		TextFormat.merge("model_data { name: 'nn' type: FEEDFORWARD"
				+ " hyper_params { base_learningrate: 0.1 initialization: DENSE_GAUSSIAN_SQRT_FAN_IN sigma: 1 nonlinearity: RELU }"
				+ " layers { name: 'input' input { dimensions: 4 data_channel: 'data' } }"
				+ " layers { name: 'hidden' feedforward { dimensions: 8 } }"
				+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 3 } }"
				+ " edges { node1: 'input' node2: 'hidden' feedforward {} }"
				+ " edges { node1: 'hidden' node2: 'output' feedforward {} }"
				+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
				+ " train_op { random_seed: 42 eval_after_iterations: 20 checkpoint_after_iterations: 1000"
				+ "  optimizer { sgd { batch_size: " + batchSize + " gradient_adjust: MOMENTUM termination_criteria { max_iterations: "
				+ maxIterations + " }"
				+ "   model_selection_criteria: METRICS_CLASSIFICATION_ERROR_RATE monitoring_metrics: METRICS_CROSS_ENTROPY } } }"
				+ " eval_op { batch_size: 8 performance_metrics: METRICS_CLASSIFICATION_ERROR_RATE include_train_set: true include_test_set: true }"
				+ " spark { gpu_id: -2 }", op);
		return op.build();
	}

	private static NeuralNet trainLocally(List<LabeledPoint> train, List<LabeledPoint> test, int maxIterations)
			throws Exception {
		// Only train and test RDDs are given, the third data argument stays null, and test may
		// itself be null, as in the wrong-length test; the batch size is fixed at 8.
		return NeuralNet.train(sSc, sSc.parallelize(train), null, test == null ? null : sSc.parallelize(test),
				new NeuralNetConfiguration(operation(maxIterations, 8)), false, true, true, -2);
	}

	@Test
	public void trainsLocallyPredictsAndPredictsTheSameAfterSerialization() throws Exception {
		List<LabeledPoint> test = separable(30, 2);
		// 150 iterations of batch 8 over 60 points, then the net is scored on 30 unseen points.
		NeuralNet net = trainLocally(separable(60, 1), test, 150);

		double[] predicted = new double[test.size()];
		int correct = 0;
		for (int i = 0; i < test.size(); i++) {
			predicted[i] = net.predict(test.get(i).features());
			if (predicted[i] == test.get(i).label())
				correct++;
		}
		// Requires at least 27 of 30 correct, that is 90% accuracy.
		assertTrue("accuracy " + correct + "/30", correct >= 27);

		double[] feature = test.get(1).features().toArray();
		// Asking for 5 of only 3 classes must return 3 rows, each holding a class index and its
		// probability.
		double[][] top = net.predictTopN(feature, 5);
		assertEquals(3, top.length);
		boolean[] seen = new boolean[3];
		double sum = 0;
		for (int i = 0; i < top.length; i++) {
			seen[(int) top[i][0]] = true;
			sum += top[i][1];
			if (i > 0)
				assertTrue(top[i - 1][1] >= top[i][1]);
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		// The rows cover every class once and their probabilities come from the softmax output, so
		// they must add up to 1.
		assertEquals(1.0, sum, 1e-6);
		// The first row is the most probable class, so it has to match what predict returns.
		assertEquals(net.predict(feature), top[0][0], 0);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(net);
		}
		// The factory's state is released before reading back, so the restored net below has to
		// predict without the state the original net set up.
		MatrixFactory.cleanup();
		NeuralNet restored;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			restored = (NeuralNet) in.readObject();
		}
		double[] again = new double[test.size()];
		for (int i = 0; i < test.size(); i++)
			again[i] = restored.predict(test.get(i).features().toArray());
		assertArrayEquals(predicted, again, 0);
		// The Vector overload with n = 1 must reproduce the top row found before serialization.
		assertArrayEquals(top[0], restored.predictTopN(Vectors.dense(feature), 1)[0], 1e-6);
	}

	@Test
	public void featureVectorOfWrongLengthIsRefused() throws Exception {
		// Two iterations on 9 points suffice, because only the input-length check is exercised.
		NeuralNet net = trainLocally(separable(9, 3), null, 2);
		try {
			net.predict(new double[] { 1, 2, 3 });
			fail();
		} catch (IllegalArgumentException e) {
			// The message gives the received length and then the expected length, both for predict
			// and for predictTopN.
			assertEquals("Invalid input data dimension. Got 3, expected 4", e.getMessage());
		}
		try {
			net.predictTopN(Vectors.dense(1, 2, 3, 4, 5), 2);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid input data dimension. Got 5, expected 4", e.getMessage());
		}
	}

	/**
	 * The timeout fails the test if an empty list with auto-loop turned on makes the iterator spin
	 * forever looking for a first point.
	 */
	@Test(timeout = 10000)
	public void emptyPointListGivesNoBatchEvenWhenLooping() {
		DataIteratorLabeledPoint it = new DataIteratorLabeledPoint(new ArrayList<LabeledPoint>(), "data", "label",
				new int[] { 4, 1, 1 }, 3, 1L);
		it.setAutoLoop(true);
		// With no points at all, nextCpu must return null even though auto-loop would otherwise
		// restart the list.
		assertNull(it.nextCpu());
	}
}
