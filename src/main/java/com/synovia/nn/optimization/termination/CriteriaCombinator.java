/*
 * Merges the stop decisions of any number of added criteria into one, using the configured
 * combination mode. Every child is polled on every call, so children that keep state still advance
 * after the result is settled.
 */
package com.synovia.nn.optimization.termination;

import com.synovia.nn.proto.Adann;

import java.util.ArrayList;
import java.util.List;

/**
 * Combine an arbitrary number of {@link ITerminationCriterion} in
 * AND or OR fashion
 */
public class CriteriaCombinator implements ITerminationCriterion{
	private Adann.TerminationCriteria.TerminationCombinationMode mCombinationMode;
	private List<ITerminationCriterion> mCriteria;
	
	public CriteriaCombinator(Adann.TerminationCriteria terminationCriteria) {
		mCombinationMode = terminationCriteria.getCombinationMode();
		mCriteria = new ArrayList<ITerminationCriterion>();
	}

	public void add(ITerminationCriterion criterion) {
		mCriteria.add(criterion);
	}

	@Override
	public boolean stopTraining(long currentIteration, float newScore) {
		// With no criteria added, this never stops training, whatever the mode.
		if (mCriteria.size() == 0) return false;
		
		// The fold starts at true for AND and false for any other mode, which acts as OR. For
		// example, results (true, false) give false under AND and true otherwise.
		boolean bStop = (mCombinationMode == Adann.TerminationCriteria.TerminationCombinationMode.TERMINATION_COMBINATION_MODE_AND);
		for (ITerminationCriterion termCriterion: mCriteria) {
			boolean b = termCriterion.stopTraining(currentIteration, newScore);
			if (mCombinationMode == Adann.TerminationCriteria.TerminationCombinationMode.TERMINATION_COMBINATION_MODE_AND) 
				bStop = bStop && b;
			else
				bStop = bStop || b;
		}
		return bStop;
	}
	
	
}
