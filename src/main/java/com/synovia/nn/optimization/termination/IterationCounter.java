/*
 * Stops training once the iteration count reaches the configured maximum.
 */
package com.synovia.nn.optimization.termination;

import com.synovia.nn.proto.Adann;

/**
 * Terminates training after a specified number of iterations
 *
 */
public class IterationCounter implements ITerminationCriterion {

	private long mMaxIters;
	
	public IterationCounter(Adann.TerminationCriteria termCriteria) {
		mMaxIters = termCriteria.getMaxIterations();
	}
	@Override
	public boolean stopTraining(long currentIteration, float newScore) {
		// The check is inclusive: with a maximum of 10, iteration 10 stops. The score is ignored.
		return (currentIteration >= mMaxIters);
	}

}
