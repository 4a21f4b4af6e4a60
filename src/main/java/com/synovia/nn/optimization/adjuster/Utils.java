package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

/**
 * Shared learning-rate and weight-decay rules used by all adjusters.
 */
public class Utils {
	/**
	 * Computes learning rate given various hyperparameters.
	 * 
	 * @param h
	 *            hyperparameters
	 * @param step
	 *            number of training steps
	 * @return scaled learning rate
	 */
	public static float getLearningrate(Adann.Hyperparams h, long step) {

		// compute the learning rate for the parameters
		float learningrate = h.getBaseLearningrate();
		// Without a start step, decay counts from step 0.
		long startStep = h.hasLearningrateDecayStartStep() ? h.getLearningrateDecayStartStep() : 0;

		if (step < startStep) {
			return learningrate;
		}

		// Past the end step the rate freezes at its end-step value instead of decaying further.
		if (h.hasLearningrateDecayEndStep() && step > h.getLearningrateDecayEndStep()) {
			step = h.getLearningrateDecayEndStep();
		}

		switch (h.getLearningrateDecay()) {
		case NONE:
			break;
		case INVERSE_T:
			// Rate is halved once step-start equals the half-life, e.g. half-life 1000 gives lr/2
			// at 1000 and lr/3 at 2000.
			learningrate = learningrate / (1 + ((float) (step - startStep)) / h.getLearningrateDecayHalfLife());
			break;
		case EXPONENTIAL:
			// Halves every half-life, e.g. lr/4 after two half-lives.
			learningrate = learningrate / (float) Math.pow(2, ((float) (step - startStep))
					/ h.getLearningrateDecayHalfLife());
			break;
		default:
			throw new UnsupportedOperationException("Unimplemented learning rate decay mode: "
					+ h.getLearningrateDecay().toString());
		}

		return learningrate;
	}

	/**
	 * Apply weight decay (L1/L2) to gradient vector.
	 * 
	 * @param h
	 *            hyperparameters
	 * @param currentWeight
	 *            current model weight vector
	 * @param step
	 *            number of training steps
	 * @param wDelta
	 *            current gradient vector
	 */
	public static void applyWeightDecay(Adann.Hyperparams h, IMatrix currentWeight, long step, IMatrix wDelta) {

		// Decay applies only within the optional start and end steps, inclusive; unset bounds are
		// open.
		if (h.hasWeightDecayStartStep() && step < h.getWeightDecayStartStep() ||
				h.hasWeightDecayEndStep() && step > h.getWeightDecayEndStep()) {
			return;
		}

		// accumulate L1 regularization
		if (h.hasL1WeightDecay()) {
			// L1 adds the coefficient times the sign of each weight.
			wDelta.addSigni(currentWeight, h.getL1WeightDecay());
		}

		// accumulate L2 regularization
		if (h.hasL2WeightDecay()) {
			// L2 adds the coefficient times the weight itself; both may apply together.
			wDelta.addi(currentWeight, h.getL2WeightDecay());
		}
	}
}
