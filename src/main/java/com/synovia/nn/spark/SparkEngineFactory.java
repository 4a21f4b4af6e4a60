package com.synovia.nn.spark;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.util.SparkUtil;

import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;

/**
 * Maps the configured implementation to a class name, then loads the class reflectively, so each
 * engine only needs to exist at runtime.
 */
public class SparkEngineFactory {
	
	/**
	 * Create the Spark engine based on the configuration
	 * 
	 * @param engineData configuration of engine 
	 * @param trainOp the train operation
	 * @param LOG the logging objects
	 * @return the Spark engine
	 */
	public static ISparkEngine create(JavaSparkContext sparkContext,
			Adann.SparkEngine engineData, Adann.TrainOperation trainOp,
			Adann.EvalOperation evalOp, Logger LOG) {
		ISparkEngine sparkEngine;
		String sClassName = "";
		
		switch (engineData.getImplementation()) {
			case SPARK_ENGINE_NAIVE:
				sClassName = "com.synovia.nn.spark.naive.NaiveEngine";
				break;
			case SPARK_ENGINE_TACHYON:
				sClassName = "com.synovia.nn.spark.tachyon.TachyonEngine";
				break;
			case SPARK_ENGINE_COPROCESSOR:
				sClassName = "com.synovia.nn.spark.coprocessor.CoprocessorEngine";
				break;
			case SPARK_ENGINE_HTTP:
				sClassName = "com.synovia.nn.spark.http.HttpEngine";
				break;
			default:
				throw new UnsupportedOperationException("Unrecognized engine implementation: "
						+ engineData.getImplementation().toString());
		}
		
		// The engine is initialized here, so callers receive an engine that is ready to use.
		sparkEngine = SparkUtil.loadSparkEngine(sClassName, LOG);
		sparkEngine.initializeEngine(sparkContext, engineData, trainOp, evalOp);
		return sparkEngine;
	}
}
