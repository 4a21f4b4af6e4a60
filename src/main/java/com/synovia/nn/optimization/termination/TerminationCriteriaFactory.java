package com.synovia.nn.optimization.termination;

import com.synovia.nn.proto.Adann;

/**
 * Termination criteria to be used in training a neural network. Termination
 * criteria are checked after each iteration, to decide whether to continue
 * on training for another iteration.
 *
 */
public class TerminationCriteriaFactory {
	/**
	 * Create a combination of termination criterion according to this specification
	 * @param termCriteria
	 * @return
	 */
	public static ITerminationCriterion create(Adann.TerminationCriteria termCriteria) {
		// Defaults to OR, so any configured criterion alone can end training.
		if (!termCriteria.hasCombinationMode()) 
			termCriteria = termCriteria.toBuilder()
						 .setCombinationMode(Adann.TerminationCriteria.TerminationCombinationMode.TERMINATION_COMBINATION_MODE_OR)
						 .build();
		
		// Components are only added for fields that are present; with none set, the combinator
		// never stops training.
		CriteriaCombinator criteria = new CriteriaCombinator(termCriteria);
		if (termCriteria.hasPerfMonitor()) 
			criteria.add(new PerformanceMonitor(termCriteria));
		
		if (termCriteria.hasMinimumScore())
			criteria.add(new MinimumScore(termCriteria));
		
		if (termCriteria.hasMaxIterations())
			criteria.add(new IterationCounter(termCriteria));
		
		return criteria;
	}
}
