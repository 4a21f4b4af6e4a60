/*
 * Builds the engine that matches the model's type: feedforward and DBN models get local engines
 * that share the train and eval operations, and any other type throws
 * UnsupportedOperationException.
 */
package com.synovia.nn.engine;

import com.synovia.nn.proto.Adann;

public class EngineFactory {

    public static IEngine create(Adann.ModelData modelData, Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
        switch(modelData.getType()) {
            case FEEDFORWARD: return new LocalFeedforwardEngine(engineData, trainOp, evalOp);
            case DBN: return new LocalDbnEngine(engineData, trainOp, evalOp);
            default: throw new UnsupportedOperationException("Not implemented engine type: " + modelData.getType().toString());
        }
    }
}
