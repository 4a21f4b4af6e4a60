package com.synovia.nn.optimization.termination;

/**
 * Interface for a termination criterion. This is used for determining whether
 * a model has been trained enough, after an iteration. For a sample 
 * implementation, see {@link PerformanceMonitor} for stopping when the training
 * set score stops improving
 */
public interface ITerminationCriterion {
	/**
	 * Whether training should stop after current iteration
	 * @param currentIteration 
	 * @param newScore score computed on the current training set
	 * @return true if training should stop
	 */
	public boolean stopTraining(long currentIteration, float newScore);
}
