/*
 * Trains small networks end to end on CSV data written to a temporary folder, and checks that a
 * training-set metric falls. The helper train builds one Operation from the given model text plus
 * the shared TRAIN suffix. It then creates the engine, dataset and model, measures the metric once
 * before and once after engine.fit, and cleans up the engine in a finally block. The CNN test runs
 * with two pooling modes and, on aarch64, repeats the run in a child JVM through main. Another
 * test compares the convolution's derivatives with central differences. The RNN and LSTM tests
 * share writeSequences and sequenceModel, and a last test checks the errors recurrent layers raise
 * for bad settings.
 */
package com.synovia.nn.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.engine.EngineFactory;
import com.synovia.nn.engine.IEngine;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CnnRnnLstmTrainingTest {
	/**
	 * Each test gets a fresh folder, and every 'BASE' and written file resolves against its root;
	 * main creates and deletes it by hand because no JUnit rule runs there.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Hyperparameters of the model last trained, by parameter key. */
	private Map<String, Adann.Hyperparams> mHyperparams;

	/**
	 * Appended to every model text, so it starts with a space to keep the two apart; its single %d
	 * is the iteration limit that train fills in with String.format.
	 */
	private static final String TRAIN = " train_op { random_seed: 5 eval_after_iterations: 50 checkpoint_after_iterations: 1000"
			+ " optimizer { sgd { batch_size: 10 gradient_adjust: ADA_GRAD termination_criteria { max_iterations: %d }"
			+ " model_selection_criteria: METRICS_CROSS_ENTROPY } } } local { gpu_id: -2 }";

	/**
	 * Writes the text as UTF-8 under the folder root, replacing any earlier file of that name; the
	 * CSV channels find these files through their file_template values.
	 */
	private void write(String name, CharSequence text) throws Exception {
		Files.write(new File(mTmp.getRoot(), name).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Merges protobuf text format into the given builder and returns that same builder, so a
	 * caller can chain build() straight after parsing.
	 */
	private static <T extends com.google.protobuf.Message.Builder> T parse(String text, T builder) throws Exception {
		TextFormat.merge(text, builder);
		return builder;
	}

	/** Trains through the local engine; returns the metric on the training set before and after. */
	private float[] train(String operation, String database, Adann.Metrics metric, int iterations) throws Exception {
		// The model text comes first and the filled-in TRAIN suffix after it, and both parse into
		// one Operation message.
		Adann.Operation op = parse(operation + String.format(TRAIN, iterations), Adann.Operation.newBuilder()).build();
		// 'BASE' in the database text is replaced by the temporary folder's path, so each call
		// reads only the files this test wrote.
		Adann.Database db = parse(database.replace("BASE", mTmp.getRoot().getPath()), Adann.Database.newBuilder()).build();
		IEngine engine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
		try {
			IDataset ds = DatasetFactory.create(db, 5);
			IModel model = ModelFactory.create(op.getModelData());
			// Kept in a field so a test can inspect per-parameter settings after train returns, as
			// the LSTM test does.
			mHyperparams = model.getHyperparams();
			Evaluator evaluator = new Evaluator(Adann.EvalOperation.newBuilder().setBatchSize(10).build());
			float[] result = new float[2];
			// Pass 0 measures the untrained model and pass 1 fits first, so result is {before,
			// after}; for example, an error of 0.67 before and 0.05 after passes the CNN check.
			for (int i = 0; i < 2; i++) {
				if (i == 1)
					engine.fit(model, ds);
				// A new accumulator each pass keeps the value measured before training out of the
				// value measured after it.
				MetricAccumulator acc = new MetricAccumulator("train");
				evaluator.evaluate(model, ds.trainSet(), Collections.singletonList(metric), acc, null);
				result[i] = acc.getAccumulatedMetric(metric);
			}
			return result;
		} finally {
			// Runs even when fitting or evaluation throws, so the engine is released before the
			// exception reaches JUnit.
			engine.cleanup();
		}
	}

	/** Trains a CNN with max and with average pooling on 8x8 images; gives what went wrong, or null. */
	private String trainCnn() throws Exception {
		// class 0 holds a horizontal bar, class 1 a vertical bar, class 2 a diagonal, at a random place
		StringBuilder x = new StringBuilder(), y = new StringBuilder();
		// The fixed seed gives the same 60 images on every run, so the error bounds below can be
		// reproduced.
		Random rnd = new Random(1);
		for (int i = 0; i < 60; i++) {
			// c cycles 0, 1, 2, giving 20 images per class; k picks the bar's row or column from 0
			// to 7, and d picks the diagonal offset from -2 to 2.
			int c = i % 3, k = rnd.nextInt(8), d = rnd.nextInt(5) - 2;
			for (int r = 0; r < 8; r++)
				for (int col = 0; col < 8; col++)
					x.append(r + col > 0 ? "," : "").append((c == 0 ? r == k : c == 1 ? col == k : r - col == d) ? 1 : 0);
			x.append('\n');
			y.append(c).append('\n');
		}
		write("img.csv", x);
		write("cls.csv", y);
		// The doubled backslashes in the Java source become one backslash in the parsed string, so
		// the template reads img\.csv with its dot escaped; the labels are class indexes read as a
		// sparse channel of 3.
		String db = "csv { base_path: 'BASE' train { size: 60 channels { name: 'data' file_template: 'img\\\\.csv' dimensions: 8 dimensions: 8 }"
				+ " channels { name: 'label' file_template: 'cls\\\\.csv' dimensions: 3 sparse: true } } }";
		// Each pooling mode trains a fresh model on the same files; the first mode that misses its
		// bounds ends the loop with a message.
		for (String pooling : new String[] { "POOL_MAX", "POOL_AVG" }) {
			// the conv edge sets no stride: it falls back to the proto default 1
			String model = "model_data { name: 'cnn' type: FEEDFORWARD"
					+ " hyper_params { base_learningrate: 0.05 learningrate_delta: 1e-6 initialization: DENSE_GAUSSIAN sigma: 0.3 nonlinearity: RELU }"
					+ " layers { name: 'input' input { dimensions: 8 dimensions: 8 data_channel: 'data' } }"
					+ " layers { name: 'conv' cnn { height: 2 width: 2 stride_h: 2 stride_w: 2 pooling_mode: " + pooling + " flatten: true } }"
					+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 3 } }"
					+ " edges { node1: 'input' node2: 'conv' cnn_edge { height: 3 width: 3 num_output_channels: 6 } }"
					+ " edges { node1: 'conv' node2: 'output' feedforward {} }"
					+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }";
			float[] error = train(model, db, Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE, 300);
			// Passes only if the error fell and ended at or below 0.1, that is, at most 6 of the
			// 60 images wrong.
			if (!(error[1] < error[0] && error[1] <= 0.1f))
				return pooling + " error " + error[0] + " -> " + error[1];
		}
		// null means both pooling modes learned.
		return null;
	}

	@Test
	public void cnnWithMaxOrAveragePoolingTrainsOnImages() throws Exception {
		String failure = trainCnn();
		// The failure text is also the assertion message, so a failed run names the pooling mode
		// and its error before and after training.
		assertNull(failure, failure);
		if (System.getProperty("os.arch").equals("aarch64")) {
			// the BLAS inside the jblas jar, taken when no jblas library is on the library path, gives NaN rows here
			File out = new File(mTmp.getRoot(), "child.log");
			// The child runs main of this class with the same classpath and with the library path
			// set to /nonexistent, and its merged output goes to child.log.
			Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=/nonexistent",
					"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).redirectOutput(out).start();
			// main exits with 1 when training fails, and the message it prints carries the error
			// values, which read NaN when NaN reaches the metric.
			assertEquals(1, child.waitFor());
			assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("NaN"));
		}
	}

	/** Trains the CNN of the test above; exits 0 when it learns, 1 when it fails. */
	public static void main(String[] args) throws Exception {
		// Runs outside JUnit, so the TemporaryFolder has to be created and deleted by hand.
		CnnRnnLstmTrainingTest test = new CnnRnnLstmTrainingTest();
		test.mTmp.create();
		String failure;
		try {
			failure = test.trainCnn();
		} catch (Exception e) {
			// Any exception becomes the failure text, so it is printed and exits with 1 just like
			// a run that did not learn.
			failure = e.toString();
		} finally {
			test.mTmp.delete();
		}
		System.out.println(failure);
		// This exit code is what the aarch64 branch of the test checks.
		System.exit(failure == null ? 0 : 1);
	}

	/** The mean cross entropy of the batch; the model's derivatives are left in derivs. */
	private static float loss(IOptimizer optimizer, IModel model, DataBatchGpu batch, DerivativeSet[] derivs) {
		// Each call runs a full forward and backward pass on the same batch and replaces derivs[0]
		// with a new derivative set; the value returned is the cross entropy the optimizer
		// recorded, which the operation below lists as a monitoring metric.
		MetricAccumulator acc = new MetricAccumulator("train");
		derivs[0] = optimizer.forwardAndBackward(model, batch, acc);
		return acc.getAccumulatedMetric(Adann.Metrics.METRICS_CROSS_ENTROPY);
	}

	@Test
	public void cnnBiasAndFilterDerivativesAreTheGradientOfTheLoss() throws Exception {
		// The conv layer gives no pooling or stride, and the sgd block gives no learning rate or
		// batch size; weights move here only through the setValue calls below.
		Adann.Operation op = parse("model_data { name: 'cnn' type: FEEDFORWARD"
				+ " hyper_params { initialization: DENSE_GAUSSIAN sigma: 0.5 nonlinearity: TANH }"
				+ " layers { name: 'input' input { dimensions: 4 dimensions: 4 data_channel: 'data' } }"
				+ " layers { name: 'conv' cnn { flatten: true } }"
				+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 2 } }"
				+ " edges { node1: 'input' node2: 'conv' cnn_edge { height: 3 width: 3 num_output_channels: 2 } }"
				+ " edges { node1: 'conv' node2: 'output' feedforward {} }"
				+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
				+ " train_op { optimizer { sgd { gradient_adjust: ADA_GRAD monitoring_metrics: METRICS_CROSS_ENTROPY } } }",
				Adann.Operation.newBuilder()).build();
		MatrixFactory.initialize(3L, -2);
		Random rnd = new Random(4);
		float[][] pixels = new float[3][16];
		float[] labels = new float[6];
		// The pixels are uniform random values; labels is a 3x2 one-hot table whose row i has its
		// 1 at column i%2, giving the classes 0, 1, 0.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 16; j++)
				pixels[i][j] = rnd.nextFloat();
			labels[2 * i + i % 2] = 1;
		}
		DataBatchCpu cpu = new DataBatchCpu();
		cpu.beginAdd();
		cpu.add("data", MatrixFactory.getFactory().createDataArray(pixels, new int[] { 4, 4, 1, 3 }));
		cpu.add("label", MatrixFactory.getFactory().createDataArray(3, 2, labels, 0));
		// The CPU batch is filled between beginAdd and endAdd, then handed to the GPU-side batch
		// that the model consumes.
		cpu.endAdd();
		DataBatchGpu batch = new DataBatchGpu();
		batch.setData(cpu);
		IModel model = ModelFactory.create(op.getModelData());
		IOptimizer optimizer = OptimizerFactory.create(op.getTrainOp().getOptimizer());
		DerivativeSet[] derivs = new DerivativeSet[1];
		// the two biases and one filter weight, each moved both ways: the loss changes by its derivative
		String[] keys = { "layer:cnn:conv", "layer:cnn:conv", "edge:cnn:input:conv" };
		// Each entry is the 4-index position for the key at the same place: both biases share one
		// key and differ only in the third index.
		int[][] at = { { 0, 0, 0, 0 }, { 0, 0, 1, 0 }, { 1, 0, 0, 1 } };
		for (int k = 0; k < keys.length; k++) {
			// A fresh pass comes first, because derivs[0] still holds derivatives taken at the
			// previous key's shifted weight.
			loss(optimizer, model, batch, derivs);
			// The weight and its derivative come from the same pair, and the test relies on
			// setValue on this matrix changing the weight the next forward pass reads.
			IMatrix param = derivs[0].get(keys[k]).mCurrentWeight;
			float derivative = derivs[0].get(keys[k]).mNewDeriv.getValue(at[k][0], at[k][1], at[k][2], at[k][3]);
			float value = param.getValue(at[k][0], at[k][1], at[k][2], at[k][3]), step = 1e-2f;
			param.setValue(at[k][0], at[k][1], at[k][2], at[k][3], value + step);
			float up = loss(optimizer, model, batch, derivs);
			param.setValue(at[k][0], at[k][1], at[k][2], at[k][3], value - step);
			float down = loss(optimizer, model, batch, derivs);
			// The weight is restored before the next key, so every check starts from the same
			// model.
			param.setValue(at[k][0], at[k][1], at[k][2], at[k][3], value);
			// Central difference (L(w+h) - L(w-h)) / 2h with h = 0.01: for example, up 0.7012 and
			// down 0.6990 give 0.11, which must lie within 2% of the analytic value plus 1e-4.
			assertEquals(keys[k] + " " + k, (up - down) / (2 * step), derivative, 0.02f * Math.abs(derivative) + 1e-4f);
		}
		model.free();
		batch.free();
	}

	/**
	 * Sequences of 2 to 6 steps (cut to max_depth 5): step 0 holds the class as one-hot, the later
	 * steps are zero, and every step is labelled with the class, so the net must carry it along.
	 */
	private String writeSequences() throws Exception {
		// x holds the 2-wide input of each step, y the class of each step, f a 1 per step, and d
		// the length; each file gets one line per sequence.
		StringBuilder x = new StringBuilder(), y = new StringBuilder(), f = new StringBuilder(), d = new StringBuilder();
		Random rnd = new Random(2);
		for (int i = 0; i < 40; i++) {
			// c alternates, giving 20 sequences per class, and len runs from 2 to 6.
			int c = i % 2, len = 2 + rnd.nextInt(5);
			for (int t = 0; t < len; t++) {
				// For class 1 and length 3, x reads 0,1,0,0,0,0 and y reads 1,1,1.
				x.append(t > 0 ? "," : "").append(t == 0 ? (c == 0 ? "1,0" : "0,1") : "0,0");
				y.append(t > 0 ? "," : "").append(c);
				// Every step gets the flag 1; this channel is passed to the cost as
				// second_data_channel in sequenceModel.
				f.append(t > 0 ? "," : "").append(1);
			}
			x.append('\n');
			y.append('\n');
			f.append('\n');
			d.append(len).append('\n');
		}
		write("seq.csv", x);
		write("lab.csv", y);
		write("flag.csv", f);
		write("depth.csv", d);
		// All three channels read their lengths from the same depth file, so data, label and flags
		// line up step by step.
		return "max_depth: 5 csv { base_path: 'BASE' train { size: 40"
				+ " channels { name: 'data' file_template: 'seq\\\\.csv' depth_file_template: 'depth\\\\.csv' dimensions: 2 }"
				+ " channels { name: 'label' file_template: 'lab\\\\.csv' depth_file_template: 'depth\\\\.csv' dimensions: 2 sparse: true }"
				+ " channels { name: 'flags' file_template: 'flag\\\\.csv' depth_file_template: 'depth\\\\.csv' dimensions: 1 } } }";
	}

	/** input -> (edge) -> recurrent layer -> output, all adapting their depth to the sequences. */
	private static String sequenceModel(String layer, String edge) {
		// The hidden layer and its input edge are pasted in as text;
		// recurrentLayersNeedAdaptDepthAndHeightOne rewrites 'adapt_depth: true' with a string
		// replace, so that exact text must stay.
		return "model_data { name: 'seq' type: FEEDFORWARD"
				+ " hyper_params { base_learningrate: 0.05 learningrate_delta: 1e-6 initialization: DENSE_GAUSSIAN sigma: 0.3"
				+ "  nonlinearity: TANH adapt_depth: true gradient_clipping: 5 }"
				+ " layers { name: 'input' input { dimensions: 2 data_channel: 'data' } }"
				+ " layers { name: 'hidden' " + layer + " }"
				+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 2 } }"
				+ " edges { node1: 'input' node2: 'hidden' " + edge + " }"
				+ " edges { node1: 'hidden' node2: 'output' feedforward {} }"
				+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' second_data_channel: 'flags' } }";
	}

	@Test
	public void rnnTrainsOnVariableLengthSequences() throws Exception {
		// 150 iterations; the test passes when the final cross entropy is under half the first,
		// for example 0.69 falling to 0.30.
		float[] loss = train(sequenceModel("rnn { dimensions: 6 }", "feedforward {}"), writeSequences(),
				Adann.Metrics.METRICS_CROSS_ENTROPY, 150);
		assertTrue("loss " + loss[0] + " -> " + loss[1], loss[1] < 0.5f * loss[0]);
	}

	@Test
	public void lstmTrainsOnVariableLengthSequences() throws Exception {
		// The input edge is an lstm edge, and the layer's hyper_params_weights ask for orthogonal
		// initialization.
		float[] loss = train(sequenceModel("lstm { dimensions: 6 hyper_params_weights { initialization: DENSE_ORTHOGONAL } }",
				"lstm {}"), writeSequences(), Adann.Metrics.METRICS_CROSS_ENTROPY, 150);
		// the recurrent weights take the settings given in the LSTM layer data
		assertEquals(Adann.Hyperparams.Initialization.DENSE_ORTHOGONAL,
				mHyperparams.get("layer:LSTM:hidden:w_prime").getInitialization());
		assertTrue("loss " + loss[0] + " -> " + loss[1], loss[1] < 0.5f * loss[0]);
	}

	@Test
	public void rnnOutputLayerTakesTheSoftmaxCrossEntropyDerivative() throws Exception {
		// the cost hands the output layer dE/dnet, so the RNN must not apply its nonlinearity again
		float[] loss = train(sequenceModel("rnn { dimensions: 6 }", "feedforward {}").replace("feedforward { dimensions: 2 }",
				"rnn { dimensions: 2 }"), writeSequences(), Adann.Metrics.METRICS_CROSS_ENTROPY, 150);
		assertTrue("loss " + loss[0] + " -> " + loss[1], loss[1] < 0.5f * loss[0]);
	}

	@Test
	public void recurrentLayersNeedAdaptDepthAndHeightOne() throws Exception {
		// Each row holds the hidden layer text, the adapt_depth value written into hyper_params,
		// and the exact message expected; messages must match character for character, including
		// the trailing space in the second.
		String[][] cases = {
				{ "rnn { dimensions: 4 }", "false", "RnnLayer has to have adaptDepth=true." },
				{ "lstm { dimensions: 4 }", "false", "LstmLayer has to have adaptDepth=true. " },
				{ "rnn { dimensions: 4 dimensions: 2 }", "true", "RnnLayer currently only support height = 1. Layer name = hidden" },
				{ "lstm { dimensions: 4 dimensions: 2 }", "true", "LstmLayer currently only support height = 1. Layer name = hidden" } };
		for (String[] c : cases) {
			// LSTM layers get an lstm edge and RNN layers a feed-forward edge, as in the training
			// tests; the text is wrapped in model_data, so it is parsed through an Operation
			// builder.
			Adann.ModelData model = parse(sequenceModel(c[0], c[0].startsWith("lstm") ? "lstm {}" : "feedforward {}")
					.replace("adapt_depth: true", "adapt_depth: " + c[1]), Adann.Operation.newBuilder()).build().getModelData();
			IEngine engine = EngineFactory.create(model, Adann.LocalEngine.newBuilder().setGpuId(-2).build(),
					Adann.TrainOperation.getDefaultInstance(), Adann.EvalOperation.getDefaultInstance());
			try {
				// Building the model alone must reject the setting; reaching fail means the
				// setting was accepted.
				ModelFactory.create(model);
				fail("accepted: " + c[0] + " adapt_depth " + c[1]);
			} catch (IllegalArgumentException e) {
				assertEquals(c[2], e.getMessage());
			} finally {
				// Runs for every case, whether the model was rejected or not.
				engine.cleanup();
			}
		}
	}
}
