/*
 * Checks that MomentumAdjuster turns a constant gradient of 2, with learning rate 0.1 and momentum
 * held at 0.5, into steps that grow toward -0.2 / (1 - 0.5) = -0.4.
 */
package com.synovia.nn.optimization.adjuster;

import static org.junit.Assert.assertEquals;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import java.util.Collections;

import org.junit.Test;

public class MomentumAdjusterTest {
	@Test
	public void constantGradientGivesGrowingStepsAgainstTheGradient() throws Exception {
		Adann.Hyperparams.Builder h = Adann.Hyperparams.newBuilder();
		// Initial and final momentum are equal, so momentum stays 0.5 at any iteration index.
		TextFormat.merge("base_learningrate: 0.1 initial_momentum: 0.5 final_momentum: 0.5 momentum_change_steps: 10", h);
		MatrixFactory.initialize(1L, -2);
		try {
			IMatrix grad = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 }, 2f);
			IMatrix old = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 }, 0f);
			IMatrix weight = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 }, 0f);
			MomentumAdjuster adjuster = new MomentumAdjuster();
			// the edge's backward pass: the previous step moves to the old derivative, the same
			// gradient comes in again, and the adjuster turns it into the step in place
			float[] steps = new float[3];
			for (int i = 0; i < steps.length; i++) {
				DerivativeSet set = new DerivativeSet();
				// A new matrix each round holds the incoming gradient, since steps[i] is read from
				// it after adjust rewrites it.
				IMatrix deriv = MatrixFactory.getFactory().createMatrix(new int[] { 1, 1, 1, 1 }, 0f);
				grad.copyTo(deriv);
				set.put("w", new DerivativePair(deriv, old, weight));
				adjuster.adjust(set, Collections.singletonMap("w", h.build()), i);
				steps[i] = deriv.getValue(0, 0, 0, 0);
				// Copying the step into old lets the next call add the momentum term: -0.2 first,
				// then -0.2 + 0.5 * -0.2 = -0.3.
				deriv.copyTo(old);
			}
			// step_t = -lr * g + momentum * step_(t-1): -0.2, -0.3, -0.35
			assertEquals(-0.2f, steps[0], 1e-6f);
			assertEquals(-0.3f, steps[1], 1e-6f);
			assertEquals(-0.35f, steps[2], 1e-6f);
		} finally {
			// Resets the global factory that initialize set up, even when an assertion fails.
			MatrixFactory.cleanup();
		}
	}
}
