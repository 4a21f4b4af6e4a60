package com.synovia.nn.optimization.termination;

import com.synovia.nn.proto.Adann;

/**
 * Stops training when the score has not improved on the best score seen so far
 * by more than a given fraction for a number of consecutive iterations.
 * <ul>
 * <li>mPerformanceDecrease: fraction by which a new score must be lower than the
 *                           best score to count as an improvement
 * <li>mPatienceIterations: how many iterations without improvement are tolerated
 * <li>mPatienceCounter: number of iterations left with the current patience; reset
 *                       to mPatienceIterations when an improvement is detected
 * </ul>
 *
 */
public class PerformanceMonitor implements ITerminationCriterion {
	
	private int mPatienceIterations;
	private float mPerformanceDecrease;
	
	private float mBestScore;
	
	private int mPatienceCounter;
	
	public PerformanceMonitor(Adann.TerminationCriteria termCriteria) {
		if (!termCriteria.hasPerfMonitor())
			throw new IllegalArgumentException("TerminationCriteria doesn't have performance monitor parameters");
		
		mPatienceIterations = termCriteria.getPerfMonitor().getPatienceIterations();
		mPerformanceDecrease = termCriteria.getPerfMonitor().getPerfDecrease();
		
		// Starting from MAX_VALUE makes the first non-NaN score always count as an improvement.
		mBestScore = Float.MAX_VALUE;
		mPatienceCounter = mPatienceIterations;
	}
	
	@Override
	public boolean stopTraining(long currentIteration, float newScore) {
		// NaN scores neither reset nor consume patience, and never replace the best score.
		if (Float.isNaN(newScore)) return false;
				
		// Improvement must beat the best by the fraction: with best 2.0 and decrease 0.1, a score
		// below 1.8 resets patience, while 1.9 still decrements it.
		if (newScore < (1f - mPerformanceDecrease)*mBestScore) {
			mPatienceCounter = mPatienceIterations;
		} else {
			mPatienceCounter--;
		}
		
		// The best score is tracked even for small gains that did not reset patience, so the
		// threshold tightens anyway.
		if (newScore < mBestScore) 
			mBestScore = newScore;
		
		// With patience 0 or less, the first non-improving score stops training.
		return (mPatienceCounter <= 0);
	}

}
