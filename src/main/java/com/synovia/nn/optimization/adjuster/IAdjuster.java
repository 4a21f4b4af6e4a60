package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * Gradient descent adjuster, in general optimized version of adagrad, rmsprop,
 * adadelta, nesterov momentum...
 * 
 */
public interface IAdjuster {

	/**
	 * Adjust the derivatives stored in given derivative set
	 * 
	 * @param derivSet
	 * @param hyperparamsMap
	 * @param trainingStep
	 */
	void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparamsMap, long trainingStep);

	/**
	 * Allow the adjuster to release memory
	 */
	void cleanup();

	/**
	 * Retrieve internal state, e.g. gradient history
	 */
	Adann.AdjusterState collectState();

	/**
	 * Set the adjuster internal state, e.g. gradient history
	 * 
	 * @param state
	 */
	void setState(Adann.AdjusterState state);
}
