package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.util.Map;

/**
 * A gradient adjuster implementing (classical) momentum
 * 
 */
public class MomentumAdjuster implements IAdjuster {

	@Override
	public void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparamsMap,
			long trainingStep) {

		for (String k : derivSet.keySet()) {
			// Each parameter uses its own hyperparameters, looked up by the derivative key.
			adjustParam(derivSet.get(k), hyperparamsMap.get(k), trainingStep);
		}
	}

	@Override
	public void cleanup() {
		// nothing to do here
	}

	@Override
	public Adann.AdjusterState collectState() {
		// Momentum keeps its previous step in the derivative pair, so there is no state of its own
		// to save.
		return Adann.AdjusterState.getDefaultInstance();
	}

	@Override
	public void setState(Adann.AdjusterState state) {
		// nothing to do here
	}

	private float getMomentum(Adann.Hyperparams h, long step) {
		long startStep = h.hasMomentumStartStep() ? h.getMomentumStartStep() : 0;
		// momentum schedule requires the final, initial and change-steps momentum fields to be set
		if (!ProtoUtil.hasField(h, Adann.Hyperparams.FINAL_MOMENTUM_FIELD_NUMBER)
				|| !ProtoUtil.hasField(h, Adann.Hyperparams.INITIAL_MOMENTUM_FIELD_NUMBER)
				|| !ProtoUtil.hasField(h, Adann.Hyperparams.MOMENTUM_CHANGE_STEPS_FIELD_NUMBER) || step < startStep) {
			// -1 disables momentum, since adjustParam only applies it when positive.
			return -1f;
		} else {
			// compute momentum based on exponential momentum schedule
			return h.getFinalMomentum()
					- (h.getFinalMomentum() - h.getInitialMomentum())
					* (float) Math.exp(-((float) (step - startStep)) / h.getMomentumChangeSteps());
		}
	}

	private void adjustParam(DerivativePair derivPair, Adann.Hyperparams h, long trainingStep) {
		// compute the learning rate for the parameters
		// TODO: allow separate specification of rate for weights and bias
		float momentum = getMomentum(h, trainingStep);
		float learningrate = Utils.getLearningrate(h, trainingStep);

		IMatrix wDelta = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
		
		// compute the parameter update, with optional momentum, weight decay and L1/L2 regularization
		Utils.applyWeightDecay(h, derivPair.mCurrentWeight, trainingStep, wDelta);
		wDelta.addi(derivPair.mNewDeriv, 1.0f);
		// Stored result is the step to apply: -lr*(g + decay) plus momentum times the previous
		// step, which already holds the learning-rate sign and scale.
		wDelta.multi(-learningrate);
		if (momentum > 0) {
			wDelta.addi(derivPair.mOldDeriv, momentum);
		} 

		wDelta.copyTo(derivPair.mNewDeriv);
		wDelta.free();
	}
}
