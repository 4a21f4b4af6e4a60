/*
 * Trains a small deep belief net of input, binary RBM and DBN output layers on 40 rows of
 * generated 8-bit data, through the engine the factories pick. operation writes the data files and
 * returns the operation text for a given RBM type, is_dbn flag and model type; database points the
 * CSV reader at those files, so operation must run first. The tests check three things. Training
 * lowers the error, and a model rebuilt from its proto gives the same outputs. The layers can join
 * inputs of different widths. Mismatched settings or a Gaussian RBM make fit throw
 * UnsupportedOperationException with exact messages.
 */
package com.synovia.nn.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.engine.EngineFactory;
import com.synovia.nn.engine.IEngine;
import com.synovia.nn.engine.LocalDbnEngine;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.layers.DbnOutputLayer;
import com.synovia.nn.layers.RbmLayer;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbnNetTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The number of generated rows and the train size given to the CSV reader, so the two always
	 * agree.
	 */
	private static final int N = 40;

	/** Input (8 bits) -> binary RBM (6) -> DBN output (2, softmax), joined by wire edges. */
	private Adann.Operation operation(String rbmType, boolean isDbn, String modelType) throws Exception {
		File dir = mTmp.getRoot();
		StringBuilder x = new StringBuilder(), y = new StringBuilder();
		// With the fixed seed, every call writes the same rows, so tests that call operation more
		// than once see the same files.
		Random rnd = new Random(3);
		for (int i = 0; i < N; i++) {
			int c = i % 2;
			for (int j = 0; j < 8; j++) {
				// class c turns on the bits of its half with probability 0.9, the others with 0.1
				boolean on = rnd.nextFloat() < ((j / 4 == c) ? 0.9f : 0.1f);
				x.append(j > 0 ? "," : "").append(on ? 1 : 0);
			}
			x.append('\n');
			y.append(c).append('\n');
		}
		Files.write(new File(dir, "x.csv").toPath(), x.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "y.csv").toPath(), y.toString().getBytes(StandardCharsets.UTF_8));

		Adann.Operation.Builder op = Adann.Operation.newBuilder();
		// rbmType, isDbn and modelType are pasted into the text; the error rate named in eval_op
		// is the metric the tests read back.
		TextFormat.merge("model_data { name: 'dbn' type: " + modelType
				+ " hyper_params { base_learningrate: 0.05 learningrate_delta: 1e-6 initialization: DENSE_GAUSSIAN sigma: 0.1 }"
				+ " layers { name: 'input' input { dimensions: 8 data_channel: 'data' } }"
				+ " layers { name: 'rbm' rbm { dimensions: 6 nCD: 1 type: " + rbmType + " } }"
				+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } dbn_output { dimensions: 2 } }"
				+ " edges { node1: 'input' node2: 'rbm' wire {} }"
				+ " edges { node1: 'rbm' node2: 'output' wire {} }"
				+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
				+ " train_op { random_seed: 5 eval_after_iterations: 50 checkpoint_after_iterations: 1000"
				+ "  optimizer { is_dbn: " + isDbn + " sgd { batch_size: 10 gradient_adjust: ADA_GRAD"
				+ "   termination_criteria { max_iterations: 200 } monitoring_metrics: METRICS_CROSS_ENTROPY } } }"
				+ " eval_op { batch_size: 10 performance_metrics: METRICS_CLASSIFICATION_ERROR_RATE }"
				+ " local { gpu_id: -2 }", op);
		return op.build();
	}

	private Adann.Database database() throws Exception {
		Adann.Database.Builder db = Adann.Database.newBuilder();
		// Reads x.csv and y.csv as written by operation, with labels as a sparse channel of 2.
		TextFormat.merge("csv { base_path: '" + mTmp.getRoot().getPath() + "' train { size: " + N
				+ " channels { name: 'data' file_template: 'x\\\\.csv' dimensions: 8 }"
				+ " channels { name: 'label' file_template: 'y\\\\.csv' dimensions: 2 sparse: true } } }", db);
		return db.build();
	}

	@Test
	public void dbnTrainsLayerByLayerAndReloads() throws Exception {
		Adann.Operation op = operation("BINARY_RBM", true, "DBN");
		IEngine engine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
		try {
			assertTrue(engine instanceof LocalDbnEngine);
			IDataset ds = DatasetFactory.create(database(), 5);
			IModel model = ModelFactory.create(op.getModelData());
			assertTrue(model instanceof DbnNet);
			engine.fit(model, ds);

			MetricAccumulator acc = new MetricAccumulator("train");
			// The error is measured on the training set itself; with 40 rows, below 0.15 means at
			// most 5 rows wrong.
			new Evaluator(op.getEvalOp()).evaluate(model, ds.trainSet(), acc, null);
			float error = acc.getAccumulatedMetric(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE);
			assertTrue("training error " + error, error < 0.15f);

			IDataIterator it = ds.trainSet();
			// reset comes before next, so both models see the first batch of the set.
			it.reset();
			DataBatchGpu batch = it.next();
			float[][] out = model.forward(batch, false).toArray();
			// The copy is built from the trained model's proto, so equal outputs show the proto
			// carries the weights the forward pass uses.
			IModel reloaded = ModelFactory.create(model.toProto());
			float[][] out2 = reloaded.forward(batch, false).toArray();
			assertEquals(out.length, out2.length);
			for (int i = 0; i < out.length; i++)
				assertArrayEquals(out[i], out2[i], 1e-6f);
		} finally {
			engine.cleanup();
		}
	}

	@Test
	public void rbmAndOutputLayerJoinInputsOfDifferentWidths() throws Exception {
		Adann.Operation op = operation("BINARY_RBM", true, "DBN");
		// the 8 bits come in two input layers, of 5 and of 3; the output also takes the 3 directly
		List<String> a = new ArrayList<String>(), b = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(mTmp.getRoot(), "x.csv").toPath())) {
			// Each line is 8 digits with commas, 15 characters long: substring(0, 9) keeps bits 0
			// to 4 with their commas, and substring(10) skips the comma at index 9 and keeps bits
			// 5 to 7.
			a.add(line.substring(0, 9));
			b.add(line.substring(10));
		}
		Files.write(new File(mTmp.getRoot(), "a.csv").toPath(), a);
		Files.write(new File(mTmp.getRoot(), "b.csv").toPath(), b);
		Adann.ModelData.Builder model = op.getModelData().toBuilder();
		// Layer 0 becomes input a, 5 wide; a copy of it, renamed b and 3 wide, is added and keeps
		// every other field of layer 0.
		model.getLayersBuilder(0).setName("a").getInputBuilder().setDimensions(0, 5).setDataChannel("a");
		model.addLayers(model.getLayers(0).toBuilder().setName("b").setInput(model.getLayers(0).getInput().toBuilder()
				.setDimensions(0, 3).setDataChannel("b")));
		// Edge 0 now runs from a to the RBM, and copies of edges 0 and 1 start at b, giving b to
		// RBM and b to output.
		model.getEdgesBuilder(0).setNode1("a");
		model.addEdges(model.getEdges(0).toBuilder().setNode1("b"));
		model.addEdges(model.getEdges(1).toBuilder().setNode1("b"));
		op = op.toBuilder().setModelData(model).build();
		Adann.Database.Builder db = Adann.Database.newBuilder();
		TextFormat.merge("csv { base_path: '" + mTmp.getRoot().getPath() + "' train { size: " + N
				+ " channels { name: 'a' file_template: 'a\\\\.csv' dimensions: 5 }"
				+ " channels { name: 'b' file_template: 'b\\\\.csv' dimensions: 3 }"
				+ " channels { name: 'label' file_template: 'y\\\\.csv' dimensions: 2 sparse: true } } }", db);

		IEngine engine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
		try {
			IDataset ds = DatasetFactory.create(db.build(), 5);
			IModel dbn = ModelFactory.create(op.getModelData());
			engine.fit(dbn, ds);
			// one weight per unit and joined input
			Map<String, Adann.Matrix> params = ProtoUtil.parameterListToMap(dbn.toProto().getParameters().getParametersList());
			// The RBM weights are 6 by 8, for 6 units over 5 + 3 inputs; the output weights are 2
			// by 9, for 2 units over 6 RBM units plus b's 3.
			assertEquals(Arrays.asList(6L, 1L, 1L, 8L), params.get("layer:rbm:rbm" + RbmLayer.WEIGHT_KEY).getShapeList());
			assertEquals(Arrays.asList(2L, 1L, 1L, 9L), params.get("layer:dbn_output:output" + DbnOutputLayer.WEIGHT_KEY).getShapeList());
			MetricAccumulator acc = new MetricAccumulator("train");
			new Evaluator(op.getEvalOp()).evaluate(dbn, ds.trainSet(), acc, null);
			float error = acc.getAccumulatedMetric(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE);
			assertTrue("training error " + error, error < 0.15f);
		} finally {
			engine.cleanup();
		}
	}

	@Test
	public void optimizerKindMustMatchModelTypeAndGaussianRbmDoesNotTrain() throws Exception {
		// Each row holds the RBM type, is_dbn, the model type and the exact message fit must
		// throw.
		String[][] cases = { { "BINARY_RBM", "false", "DBN", "Unimplemented method, should not be called" },
				{ "BINARY_RBM", "true", "FEEDFORWARD", "Unimplemented method, should not be called" },
				{ "GAUSSIAN_RBM", "true", "DBN", "Unimplemented Gaussian RBM" } };
		for (String[] c : cases) {
			Adann.Operation op = operation(c[0], Boolean.parseBoolean(c[1]), c[2]);
			if (c[2].equals("FEEDFORWARD")) // a feed-forward net of plain layers, trained with is_dbn
				op = op.toBuilder().setModelData(op.getModelData().toBuilder().clearLayers().clearEdges()
						.addLayers(op.getModelData().getLayers(0))
						.addLayers(Adann.LayerData.newBuilder().setName("output").setFeedforward(
								Adann.FeedforwardLayerData.newBuilder().addDimensions(2)).setHyperParams(
								Adann.Hyperparams.newBuilder().setNonlinearity(Adann.Hyperparams.Nonlinearity.SOFTMAX)))
						.addEdges(Adann.EdgeData.newBuilder().setNode1("input").setNode2("output")
								.setFeedforward(Adann.FeedforwardEdgeData.getDefaultInstance()))).build();
			IEngine engine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
			try {
				// A case passes only through the UnsupportedOperationException with its listed
				// message; any other exception propagates after cleanup.
				IModel model = ModelFactory.create(op.getModelData());
				engine.fit(model, DatasetFactory.create(database(), 5));
				fail("trained: " + String.join(" ", c));
			} catch (UnsupportedOperationException e) {
				// String.join of the row names the failing case in the message.
				assertEquals(String.join(" ", c), c[3], e.getMessage());
			} finally {
				engine.cleanup();
			}
		}
	}
}
