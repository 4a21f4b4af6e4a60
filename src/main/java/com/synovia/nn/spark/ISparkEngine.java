package com.synovia.nn.spark;

import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.data.ISparkDataset;

import java.io.IOException;

import org.apache.spark.api.java.JavaSparkContext;

/**
 * The interface to Spark engine.
 */
public interface ISparkEngine {
    /**
     * Initialize the engine.
     * 
     * @param engineData the engine data defining the engine itself
     * @param trainOp the training operations
     * @param evalOp the evaluation operations
     */
    void initializeEngine(JavaSparkContext sc, Adann.SparkEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp);
    /**
     * Train a model
     * 
     * @param model
     * @param dataset
     */
    void fit(IModel model, ISparkDataset dataset) throws IOException;
    
    /**
     * Evaluate a model on a given dataset.
     * 
     * @param model
     * @param dataset
     */
    void eval(IModel model, ISparkDataset dataset);
    
    /**
     * Cleanup the engine.
     */
    void cleanup();
}
