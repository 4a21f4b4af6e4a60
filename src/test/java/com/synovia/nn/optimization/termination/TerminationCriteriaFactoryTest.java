package com.synovia.nn.optimization.termination;

import static org.junit.Assert.assertArrayEquals;

import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import org.junit.Test;

public class TerminationCriteriaFactoryTest {
	/** Asks the criteria built from the text once per (iteration, score) pair, in order. */
	private static boolean[] stops(String criteria, float[][] calls) throws Exception {
		// One criterion serves all the calls, in order, because the performance monitor keeps the
		// best score and the patience across calls.
		Adann.TerminationCriteria.Builder b = Adann.TerminationCriteria.newBuilder();
		TextFormat.merge(criteria, b);
		ITerminationCriterion c = TerminationCriteriaFactory.create(b.build());
		boolean[] r = new boolean[calls.length];
		for (int i = 0; i < calls.length; i++)
			r[i] = c.stopTraining((long) calls[i][0], calls[i][1]);
		return r;
	}

	/**
	 * Performance monitor example: 1 sets the best. 0.95 is not below 0.9, so it uses one. 0.8 is,
	 * so it resets. Then 0.8, and 0.79, which is not below 0.72, use up the two.
	 */
	@Test
	public void eachCriterionAndTheirCombinationsStopWhenTheirRuleSays() throws Exception {
		float nan = Float.NaN;
		// maximum iterations: stops once the iteration reaches the maximum
		assertArrayEquals(new boolean[] { false, true }, stops("max_iterations: 3", new float[][] { { 2, nan }, { 3, nan } }));
		// minimum score: stops once the score is below it; NaN (nothing evaluated yet) never stops
		assertArrayEquals(new boolean[] { false, false, true },
				stops("minimum_score: 0.5", new float[][] { { 0, nan }, { 0, 0.5f }, { 0, 0.4f } }));
		// performance monitor: a score 10% below the best resets the patience of 2, others use it up
		assertArrayEquals(new boolean[] { false, false, false, false, true },
				stops("perf_monitor { patience_iterations: 2 perf_decrease: 0.1 }",
						new float[][] { { 0, 1f }, { 1, 0.95f }, { 2, 0.8f }, { 3, 0.8f }, { 4, 0.79f } }));
		// AND needs every criterion, OR (also the default) any one of them
		float[][] calls = { { 1, 0.6f }, { 1, 0.4f }, { 3, 0.6f }, { 3, 0.4f } };
		// Only {3, 0.4} meets both the maximum and the score.
		assertArrayEquals(new boolean[] { false, false, false, true },
				stops("combination_mode: TERMINATION_COMBINATION_MODE_AND max_iterations: 3 minimum_score: 0.5", calls));
		assertArrayEquals(new boolean[] { false, true, true, true },
				stops("combination_mode: TERMINATION_COMBINATION_MODE_OR max_iterations: 3 minimum_score: 0.5", calls));
		// Without combination_mode the result matches OR.
		assertArrayEquals(new boolean[] { false, true, true, true }, stops("max_iterations: 3 minimum_score: 0.5", calls));
	}
}
