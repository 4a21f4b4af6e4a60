/*
 * Trains on CSV blobs with each gradient adjuster, then checks checkpoint files, reloading,
 * resumption with saved adjuster state, and evaluation output. Each test fills the text template
 * with global hyperparameters and a train_op, creates the engine before the model, and reads a
 * fresh dataset of 60 training and 30 test samples from a temporary folder. The engine is kept in
 * a field so that the After method can clean it up when a test fails partway; a test that cleans
 * up itself sets the field to null.
 */
package com.synovia.nn.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.evaluation.Evaluator;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains a 2 -> 8 -> 3 net on three separable blobs read from CSV files, through
 * DatasetFactory -> EngineFactory -> ModelFactory -> fit / eval.
 */
public class LocalFeedforwardEngineTest {
	/**
	 * %s takes the adjuster-specific hyperparameters; an eval batch size of 7 divides neither 60
	 * nor 30, so both sets end with a short batch.
	 */
	private static final String MODEL = "model_data { name: 'blobs' type: FEEDFORWARD"
			+ " hyper_params { %s initialization: DENSE_GAUSSIAN_SQRT_FAN_IN sigma: 1 nonlinearity: RELU }"
			+ " layers { name: 'input' input { dimensions: 2 data_channel: 'data' } }"
			+ " layers { name: 'hidden' feedforward { dimensions: 8 } }"
			+ " layers { name: 'output' hyper_params { nonlinearity: SOFTMAX } feedforward { dimensions: 3 } }"
			+ " edges { node1: 'input' node2: 'hidden' feedforward {} }"
			+ " edges { node1: 'hidden' node2: 'output' feedforward {} }"
			+ " cost { cost_function: CROSS_ENTROPY target_data_channel: 'label' } }"
			+ " local { gpu_id: -2 }"
			+ " eval_op { batch_size: 7 performance_metrics: METRICS_CLASSIFICATION_ERROR_RATE }";
	/**
	 * The metric list that errorRate hands to the Evaluator.
	 */
	private static final List<Adann.Metrics> ERROR_RATE = java.util.Collections
			.singletonList(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE);

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private IEngine mEngine;

	@After
	public void cleanup() {
		// Null when the test has already cleaned up, so cleanup isn't run twice.
		if (mEngine != null)
			mEngine.cleanup();
	}

	/** Writes n samples of three blobs around points on a circle, features and class indices. */
	private static void writeBlobs(File dir, String set, int n, long seed) throws IOException {
		Random rnd = new Random(seed);
		try (PrintWriter data = new PrintWriter(new File(dir, set + "_data.csv"));
				PrintWriter label = new PrintWriter(new File(dir, set + "_label.csv"))) {
			for (int i = 0; i < n; i++) {
				// Classes cycle 0, 1, 2; class c is centred at angle 2πc/3 on a circle of radius
				// 2, e.g. class 1 at about (-1, 1.73), with uniform noise of ±0.5 on each axis.
				int c = i % 3;
				data.printf("%f,%f%n", 2 * Math.cos(2 * Math.PI * c / 3) + rnd.nextFloat() - 0.5,
						2 * Math.sin(2 * Math.PI * c / 3) + rnd.nextFloat() - 0.5);
				label.println(c);
			}
		}
	}

	private static String set(String name, int size) {
		// Labels are class indices expanded to 3 one-hot dimensions; name fills the set block and
		// both file templates.
		return String.format(" %s { size: %d channels { name: 'data' file_template: '%s_data[.]csv' dimensions: 2 }"
				+ " channels { name: 'label' file_template: '%s_label[.]csv' dimensions: 3 sparse: true } }",
				name, size, name, name);
	}

	private IDataset dataset() throws IOException {
		File dir = mTmp.newFolder();
		// Different seeds give the two sets different noise but the same class order.
		writeBlobs(dir, "train", 60, 1);
		writeBlobs(dir, "test", 30, 2);
		Adann.Database.Builder db = Adann.Database.newBuilder();
		TextFormat.merge("csv { base_path: '" + dir + "'" + set("train", 60) + set("test", 30) + " }", db);
		return DatasetFactory.create(db.build(), 1L);
	}

	/** The model with the given global hyperparameters, and the given train operation. */
	private static Adann.Operation op(String hyperparams, String trainOp) throws IOException {
		Adann.Operation.Builder op = Adann.Operation.newBuilder();
		TextFormat.merge(String.format(MODEL, hyperparams) + " train_op { " + trainOp + " }", op);
		return op.build();
	}

	/** Engine first, since it initialises the matrices, then the model. */
	private IModel model(Adann.Operation op) {
		mEngine = EngineFactory.create(op.getModelData(), op.getLocal(), op.getTrainOp(), op.getEvalOp());
		return ModelFactory.create(op.getModelData());
	}

	/**
	 * Evaluates the whole set with a default eval op and returns the accumulated error rate, which
	 * the tests compare with 0.1.
	 */
	private static float errorRate(IModel model, IDataIterator set) {
		MetricAccumulator acc = new MetricAccumulator("train");
		new Evaluator(Adann.EvalOperation.getDefaultInstance()).evaluate(model, set, ERROR_RATE, acc, null);
		return acc.getAccumulatedMetric(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE);
	}

	@Test
	public void eachGradientAdjusterTrainsWellBelowChance() throws Exception {
		// Each adjuster gets its own hyperparameters; RMSPROP uses a learning rate ten times
		// smaller than the other two.
		String[][] adjusters = {
				{ "MOMENTUM", "base_learningrate: 0.1 initial_momentum: 0.5 final_momentum: 0.9 momentum_change_steps: 50 momentum_start_step: 10" },
				{ "ADA_GRAD", "base_learningrate: 0.1 learningrate_delta: 1e-6" },
				{ "RMSPROP", "base_learningrate: 0.01 rmsprop_gamma: 0.9 learningrate_delta: 1e-6" } };
		for (String[] adjuster : adjusters) {
			// 150 steps of batch 10 make 25 passes over the 60 training samples.
			Adann.Operation op = op(adjuster[1], "random_seed: 3 eval_after_iterations: 50 checkpoint_after_iterations: 1000"
					+ " optimizer { sgd { batch_size: 10 termination_criteria { max_iterations: 150 }"
					+ " model_selection_criteria: METRICS_CLASSIFICATION_ERROR_RATE gradient_adjust: " + adjuster[0] + " } }");
			IModel model = model(op);
			// A fresh dataset for each adjuster, so every run starts from the first batch.
			IDataset data = dataset();
			float before = errorRate(model, data.trainSet());
			mEngine.fit(model, data);
			float after = errorRate(model, data.trainSet());
			// Chance error for three classes is about 0.67, so staying below 0.1 means the blobs
			// were learned.
			assertTrue(adjuster[0] + ": error " + before + " -> " + after, after < 0.1f);
			// Everything from this run is released before the next one; mEngine is nulled so that
			// the After method doesn't clean it again.
			model.free();
			data.close();
			mEngine.cleanup();
			mEngine = null;
		}
	}

	private static float[][] outputs(IModel model, IDataIterator set) {
		// One batch of 30 covers the whole test set; reset rewinds after any earlier reads.
		set.setBatchSize(30);
		set.reset();
		return model.forward(set.next(), false).toArray();
	}

	/**
	 * Sum of absolute differences over every parameter of a, each looked up by name in b; e.g.
	 * weights 0.5 and -0.25 against 0.25 and 0 give 0.5.
	 */
	private static float distance(Adann.ModelParameters a, Adann.ModelParameters b) {
		Map<String, Adann.Matrix> mapB = ProtoUtil.parameterListToMap(b.getParametersList());
		float d = 0;
		for (Adann.NamedMatrix m : a.getParametersList())
			for (int i = 0; i < m.getMat().getValuesCount(); i++)
				d += Math.abs(m.getMat().getValues(i) - mapB.get(m.getName()).getValues(i));
		return d;
	}

	@Test
	public void checkpointsReloadAndTrainingResumesWithAdjusterState() throws Exception {
		File ckpt = mTmp.newFolder();
		// max_iterations 5 with a checkpoint every 2 steps gives checkpoints at steps 0, 2 and 4,
		// and none at 5.
		Adann.Operation op = op("base_learningrate: 0.1 learningrate_delta: 1e-6",
				"random_seed: 3 eval_after_iterations: 2 checkpoint_after_iterations: 2 checkpoint_path: '" + ckpt + "'"
						+ " optimizer { sgd { batch_size: 10 gradient_adjust: ADA_GRAD termination_criteria { max_iterations: 5 }"
						+ " model_selection_criteria: METRICS_CROSS_ENTROPY } }");
		IModel model = model(op);
		IDataset data = dataset();
		mEngine.fit(model, data);

		for (String f : new String[] { "op", "model_0", "model_2", "model_4", "model_LAST", "op_BEST", "model_BEST" })
			assertTrue(f, new File(ckpt, "blobs_" + f + ".ann").exists());
		assertFalse(new File(ckpt, "blobs_model_5.ann").exists());

		// the model ends as the best one, and its file makes a model with the same outputs
		Adann.ModelData best = ProtoUtil.parse(ckpt + "/blobs_model_BEST.ann", Adann.ModelData.newBuilder()).build();
		IModel reloaded = ModelFactory.create(best);
		// Both models see the same 30 test samples in one batch, and their outputs must agree
		// within 1e-6.
		float[][] expected = outputs(model, data.testSet());
		float[][] actual = outputs(reloaded, data.testSet());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i], 1e-6f);

		// resume from the last checkpoint: the op carries the Adagrad history, the model its step
		Adann.ModelData last = ProtoUtil.parse(ckpt + "/blobs_model_LAST.ann", Adann.ModelData.newBuilder()).build();
		Adann.TrainOperation savedOp = ProtoUtil.parse(ckpt + "/blobs_op.ann", Adann.TrainOperation.newBuilder()).build();
		// Steps are counted from 0, so a limit of 5 ends at step 4.
		assertEquals(4, last.getLastTrainingStep());
		assertEquals(4, savedOp.getLastIteration());
		assertTrue(savedOp.getOptimizer().getSgd().getAdjusterState().getGradientsCount() > 0);

		File resumed = mTmp.newFolder();
		// Checkpointing every step into a new folder shows which steps the resumed run trains.
		Adann.TrainOperation.Builder resumeOp = savedOp.toBuilder().setCheckpointPath(resumed.toString())
				.setCheckpointAfterIterations(1);
		// Raising the limit to 6 from step 4 must give checkpoints 4 and 5 only: none at 3 shows
		// it resumed instead of restarting, and none at 6 shows where it stopped.
		resumeOp.getOptimizerBuilder().getSgdBuilder().getTerminationCriteriaBuilder().setMaxIterations(6);
		new LocalFeedforwardEngine(op.getLocal(), resumeOp.build(), op.getEvalOp()).fit(ModelFactory.create(last), data);
		assertTrue(new File(resumed, "blobs_model_4.ann").exists());
		assertTrue(new File(resumed, "blobs_model_5.ann").exists());
		assertFalse(new File(resumed, "blobs_model_3.ann").exists());
		assertFalse(new File(resumed, "blobs_model_6.ann").exists());

		// one step from the checkpoint: with the saved history it is smaller than a fresh
		// Adagrad step, which moves every weight by about the learning rate
		resumeOp.getOptimizerBuilder().getSgdBuilder().getTerminationCriteriaBuilder().setMaxIterations(5);
		IModel withState = ModelFactory.create(last);
		// Rewound so that both runs train on the same first batch.
		data.trainSet().reset();
		new LocalFeedforwardEngine(op.getLocal(), resumeOp.build(), op.getEvalOp()).fit(withState, data);
		// Without the saved history, the second run takes a fresh Adagrad step from the same
		// weights.
		resumeOp.getOptimizerBuilder().getSgdBuilder().clearAdjusterState();
		IModel withoutState = ModelFactory.create(last);
		data.trainSet().reset();
		new LocalFeedforwardEngine(op.getLocal(), resumeOp.build(), op.getEvalOp()).fit(withoutState, data);
		float stepWithState = distance(withState.getParameters(), last.getParameters());
		float stepWithoutState = distance(withoutState.getParameters(), last.getParameters());
		// Both runs must move the weights, and the step with history must be under 70% of the
		// fresh one.
		assertTrue(stepWithState + " < " + stepWithoutState, stepWithState > 0 && stepWithState < 0.7f * stepWithoutState);
	}

	@Test
	public void evalComputesListedMetricsAndWritesRepresentationsOfEachSet() throws Exception {
		File out = mTmp.newFolder();
		// Eval writes CSV files for the train and test sets: activations of the hidden layer and
		// classes from the output layer.
		Adann.Operation op = op("base_learningrate: 0.1 learningrate_delta: 1e-6",
				"random_seed: 3 eval_after_iterations: 50 checkpoint_after_iterations: 1000"
						+ " optimizer { sgd { batch_size: 10 gradient_adjust: ADA_GRAD termination_criteria { max_iterations: 150 }"
						+ " model_selection_criteria: METRICS_CLASSIFICATION_ERROR_RATE } }").toBuilder()
				.mergeEvalOp(Adann.EvalOperation.newBuilder().setIncludeTrainSet(true).setIncludeTestSet(true)
						.addExtractedActLayers("hidden").addExtractedClassLayers("output")
						.setOutputType(Adann.EvalOperation.OutputType.EVAL_OUTPUT_CSV_FILE).setOutputDir(out.toString()).build())
				.build();
		IModel model = model(op);
		IDataset data = dataset();
		mEngine.fit(model, data);
		// the CSV files keep a point as decimal mark where the locale's is a comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			mEngine.eval(model, data);
		} finally {
			// Restored even if eval throws, so later tests keep the original locale.
			Locale.setDefault(locale);
		}

		String[] sets = { "train", "test" };
		int[] sizes = { 60, 30 };
		for (int s = 0; s < sets.length; s++) {
			File dir = new File(out, "blobs/" + sets[s]);
			List<String> acts = Files.readAllLines(new File(dir, "acts/hidden.csv").toPath());
			List<String> classes = Files.readAllLines(new File(dir, "classes/output.csv").toPath());
			// One line per sample in each file.
			assertEquals(sizes[s], acts.size());
			assertEquals(sizes[s], classes.size());
			// Eight comma-separated values, one per hidden unit.
			assertEquals(8, acts.get(0).split(",").length);
			int wrong = 0;
			// writeBlobs gave sample i the class i % 3; fewer than 10% of the samples may be
			// wrong.
			for (int i = 0; i < classes.size(); i++)
				if (Float.parseFloat(classes.get(i)) != i % 3)
					wrong++;
			assertTrue(sets[s] + ": " + wrong + " wrong classes", wrong < sizes[s] / 10);
		}
		// No validation set was configured, so no folder is written for it.
		assertFalse(new File(out, "blobs/validation").exists());

		// only the listed metric is computed
		MetricAccumulator acc = new MetricAccumulator("test");
		// No metric list is passed here, unlike in errorRate; the eval op's single listed metric
		// is the one expected back.
		new Evaluator(op.getEvalOp()).evaluate(model, data.testSet(), acc, null);
		assertEquals(java.util.Collections.singleton(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE), acc.getAll().keySet());
		assertTrue(acc.getAccumulatedMetric(Adann.Metrics.METRICS_CLASSIFICATION_ERROR_RATE) < 0.1f);
	}
}
