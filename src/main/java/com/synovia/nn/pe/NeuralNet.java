package com.synovia.nn.pe;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.engine.EngineFactory;
import com.synovia.nn.engine.IEngine;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.pe.conf.NeuralNetConfiguration;
import com.synovia.nn.pe.data.SparkDatasetLabeledPoint;
import com.synovia.nn.pe.data.local.DatasetLabeledPoint;
import com.synovia.nn.pe.wrappers.ModelWrapper;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.ISparkEngine;
import com.synovia.nn.spark.SparkEngineFactory;
import com.synovia.nn.spark.common.MatrixInitializer;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.ISparkDataset;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is designed as a facade class that deals with all additional transformation
 * needed on top of calls that are already delegated to {@link IEngine} or
 * {@link IModel}.
 */
public class NeuralNet implements Serializable {
	private static final long serialVersionUID = 3190105701979340596L;
	private static final Logger LOG = LoggerFactory.getLogger(NeuralNet.class);
	private ModelWrapper mModel;

	private NeuralNetConfiguration mConfig;
	private int[] mFeatureDim;
	// identifier of the category mapping associated with this model
	private String mCatMapId;

	private NeuralNet(IModel model, NeuralNetConfiguration conf) {
		mModel = new ModelWrapper(model);
		mConfig = conf;
		mCatMapId = null;
	}

	private int[] getFeatureDim() {
		if (mFeatureDim == null)
			mFeatureDim = mConfig.getFeatureDim();
		return mFeatureDim;
	}

	/**
	 * Run forward on trained model for the given data
	 * @param feature
	 * @return
	 */
	private IMatrix runForward(double[] feature) {
		// The flat feature length must match the configured size before it is reshaped into
		// featureDim.
		if (mConfig.getFeatureSize() != feature.length)
			throw new IllegalArgumentException(String.format("Invalid input data dimension. Got %d, expected %d", feature.length, mConfig.getFeatureSize()));

		// A single row holding one instance, with doubles narrowed to floats.
		float[][] data = {Floats.toArray(Doubles.asList(feature))};
		int[] featureDim = getFeatureDim();

		// hack to trigger cuda initialization
		if (MatrixFactory.getFactory() == null)
			MatrixFactory.initialize(42L, -2);

		// TODO reuse cuda memory allocated for data?
		DataBatchGpu batch = new DataBatchGpu();
		// The shape is the first three feature dimensions plus a batch size of 1.
		batch.add(mConfig.getFeatureChannelName(), MatrixFactory.getFactory().createMatrix(data,
				new int[]{featureDim[0], featureDim[1], featureDim[2], 1}));

		IMatrix m = mModel.getModel().forward(batch, false);
		// The batch is freed right after forward; the returned activations are the caller's to
		// free.
		batch.free();
		return m;
	}

	public void setCatMapId(String sCatMapId) {
		this.mCatMapId = sCatMapId;
	}

	public String getCatMapId() {
		return mCatMapId;
	}

	/**
	 * A convenient method that simply returns the class with max activation.
	 * @param v
	 * @return
	 */
	public double predict(Vector v) {
		return predict(v.toArray());
	}

	public double predict(double[] feature) {
		IMatrix mActs = runForward(feature);
		// Activations are read into arrays before the GPU matrices are freed.
		IMatrix mClass = mActs.argMaxRow();

		float[][] arrClass = mClass.toArray();
		// A single instance gives one row, so [0][0] is the argmax class index.
		float fClass = arrClass[0][0];
		mActs.free();
		mClass.free();
		return fClass;
	}

	/**
	 * Applies the trained model to the feature vector, and returns the top-N
	 * @param v
	 * @param n
	 * @return 2-dimensional array, where each row has two columns. The first
	 * is the 0-based class ID, and the second is the activation level of that
	 * class (scaled to sum up to 1)
	 */
	public double[][] predictTopN(Vector v, int n) {
		return predictTopN(v.toArray(), n);
	}

	public double[][] predictTopN(double[] feature, int n) {
		IMatrix mActs = runForward(feature);
		// NOTE: taking just the first row, since we predict one instance at a time
		float[] arrActs = mActs.toArray()[0];
		// The length is captured before freeing, since arrActs is a copy held on the host.
		final int l = arrActs.length;
		mActs.free();
		int[] arrSortedIndices = MathUtil.argSort(arrActs);
		// n is clamped to the class count, so asking for more returns all classes.
		n = Math.min(n, l);
		// scale to sum=1
		double min = Floats.min(arrActs);
		// If all activations are equal, sum is 0 and the scores become NaN.
		double sum = 0;
		for (float f: arrActs) sum += (f-min);

		double[][] arrRet = new double[n][2];
		for (int i=0 ; i<n; i++) {
			// argSort is ascending, so entries are read from the end to list the highest
			// activation first.
			int idx = arrSortedIndices[l-i-1];
			arrRet[i][0] = idx;
			arrRet[i][1] = (arrActs[idx] - min)/sum;
		}
		return arrRet;
	}

	/**
	 * Runs eval on the model in this object
	 * @param sparkContext
	 * @param dataRdd
	 * @param initializeMatrix
	 */
	public void eval(JavaSparkContext sparkContext, JavaRDD<LabeledPoint> dataRdd, boolean initializeMatrix) {
		// The config is rebuilt into a proto so the engine gets the same Spark and training
		// parameters used at train time.
		Adann.Operation op = mConfig.toProto();
		// Unset data partitions means the engine's default count.
		int nPartitions = new SparkTrainConf(op.getSpark(), op.getTrainOp()).getNumberOfPartitions();

		// Matrix setup on the partitions is optional; the matching cleanup below runs only when
		// this call did the initialization.
		if (initializeMatrix)
			MatrixInitializer.initialize(sparkContext,
					nPartitions,
					op.getTrainOp().getRandomSeed(),
					op.getSpark().getGpuId());

		// Forces test-set evaluation, because dataRdd is passed in the test-set slot below.
		Adann.EvalOperation evalOp = op.getEvalOp().toBuilder().setIncludeTestSet(true).build();
		ISparkEngine engine = SparkEngineFactory.create(sparkContext, op.getSpark(), op.getTrainOp(),
				evalOp, LOG);

		// The train and validation sets are null; only dataRdd is evaluated.
		ISparkDataset dataset = new SparkDatasetLabeledPoint(null, null, dataRdd,
			mConfig.getFeatureChannelName(),
			mConfig.getLabelChannelName(),
			mConfig.getFeatureDim(),
			mConfig.getLabelSize(),
			op.getTrainOp().getRandomSeed(),
			op.getSpark().getGpuId());

		engine.eval(mModel.getModel(), dataset);
		// Engine cleanup runs before the matrix cleanup, mirroring setup in reverse order.
		engine.cleanup();

		if (initializeMatrix)
			MatrixInitializer.cleanup(sparkContext, nPartitions);
	}

	/**
	 * Facade for training by dealing with all the transformation needed at PE level
	 * @param sparkContext
	 * @param trainSet
	 * @param validationSet
	 * @param testSet
	 * @param conf
	 * @param initializeMatrix
	 * @param evaluate
	 * @return
	 * @throws IOException
	 */
	public static NeuralNet train(JavaSparkContext sparkContext,
										JavaRDD<LabeledPoint> trainSet,
										JavaRDD<LabeledPoint> validationSet,
										JavaRDD<LabeledPoint> testSet,
										NeuralNetConfiguration conf,
										boolean initializeMatrix,
										boolean evaluate) throws IOException {
		// Defaults to Spark training; -1 is passed as the local GPU id.
		return train(sparkContext, trainSet, validationSet, testSet, conf,
				   initializeMatrix, evaluate, false, -1);
	}

	/**
	 * Facade for training by dealing with all the transformation needed at PE level
	 * @param sparkContext
	 * @param trainSet
	 * @param validationSet
	 * @param testSet
	 * @param conf
	 * @param initializeMatrix
	 * @param evaluate
	 * @param localMachine
	 * @param localGpuId
	 * @return
	 * @throws IOException
	 */
	public static NeuralNet train(JavaSparkContext sparkContext,
										JavaRDD<LabeledPoint> trainSet,
										JavaRDD<LabeledPoint> validationSet,
										JavaRDD<LabeledPoint> testSet,
										NeuralNetConfiguration conf,
										boolean initializeMatrix,
										boolean evaluate,
									    boolean localMachine,
										int localGpuId) throws IOException {
		String sHost = sparkContext.getConf().get("spark.driver.host", "localhost");
		if (sHost.startsWith("local")) sHost = "http://localhost";
		else if (!sHost.startsWith("http://")) sHost = "http://" + sHost;
		LOG.info("Parameter server address detected: " + sHost);
		// The address and GPU id must be set on conf before toProto, so the proto carries them.
		conf.setParamServerAddress(sHost);
		conf.setLocalGpuId(localGpuId);

		Adann.Operation op = conf.toProto();

		IModel model;

		if (localMachine) {
			LOG.info(String.format("Training on local machine, with gpuId: %d", localGpuId));
			IEngine localEngine = EngineFactory.create(op.getModelData(), op.getLocal(),
					op.getTrainOp(), op.getEvalOp());
			// Local mode collects each RDD to the driver, so every set must fit in driver memory.
			// Null sets stay null.
			IDataset localDataset = new DatasetLabeledPoint(trainSet != null ? trainSet.collect() : null,
					validationSet != null ? validationSet.collect() : null,
					testSet != null ? testSet.collect() : null,
					conf.getFeatureChannelName(),
					conf.getLabelChannelName(),
					conf.getFeatureDim(),
					conf.getLabelSize(),
					op.getTrainOp().getRandomSeed());
			model =	ModelFactory.create(op.getModelData());
			localEngine.fit(model, localDataset);
			if (evaluate) {
				localEngine.eval(model, localDataset);
			}
			localEngine.cleanup();
		} else {
			LOG.info("Training on Spark");
			// Unset data partitions means the engine's default count.
			int nPartitions = new SparkTrainConf(op.getSpark(), op.getTrainOp()).getNumberOfPartitions();
			if (initializeMatrix)
				MatrixInitializer.initialize(sparkContext,
					nPartitions, op.getTrainOp().getRandomSeed(),
					op.getSpark().getGpuId());

			ISparkEngine engine = SparkEngineFactory.create(sparkContext, op.getSpark(), op.getTrainOp(), op.getEvalOp(), LOG);
			ISparkDataset dataset = new SparkDatasetLabeledPoint(trainSet, validationSet, testSet,
				conf.getFeatureChannelName(),
				conf.getLabelChannelName(),
				conf.getFeatureDim(),
				conf.getLabelSize(),
				op.getTrainOp().getRandomSeed(),
				op.getSpark().getGpuId());
			// A fresh model is built from the proto's model data and trained in place by fit.
			model = ModelFactory.create(op.getModelData());
			engine.fit(model, dataset);
			if (evaluate)
				engine.eval(model, dataset);

			engine.cleanup();
			// Matrix cleanup runs only if this call initialized the matrices.
			if (initializeMatrix)
				MatrixInitializer.cleanup(sparkContext, nPartitions);
		}

		// The same conf, now carrying the server address and GPU id, is kept for prediction.
		return new NeuralNet(model, conf);
	}

	/**
	 * Default serialization; mFeatureDim is also serialized, and getFeatureDim refills it from the
	 * config whenever it is null.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}
}
