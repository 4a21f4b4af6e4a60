/*
 * Stops training once a score falls strictly below a configured threshold.
 */
package com.synovia.nn.optimization.termination;

import com.synovia.nn.proto.Adann;

/**
 * Exits training when a score (loss) has been achieved
 */
public class MinimumScore implements ITerminationCriterion {
	private float mMinimumScore;
	public MinimumScore(Adann.TerminationCriteria terminationCriteria) {
		// The threshold is required, and construction fails without it.
		if (!terminationCriteria.hasMinimumScore())
			throw new IllegalArgumentException("Doesn't have minimum_score field");
		mMinimumScore = terminationCriteria.getMinimumScore();
	}
	@Override
	public boolean stopTraining(long currentIteration, float newScore) {
		// A NaN score never stops training, and neither does a score equal to the threshold.
		return (!Float.isNaN(newScore) && newScore < mMinimumScore);
	}
}
