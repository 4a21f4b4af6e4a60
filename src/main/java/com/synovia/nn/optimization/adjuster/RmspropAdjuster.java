/*
 * Replaces each parameter's derivative with an RMSProp step. The history matrix for that parameter
 * holds an exponential moving average of squared gradients, weighted by rmspropGamma and including
 * the weight-decay terms. The gradient is divided by the square root of that average plus the
 * learning-rate delta, so the effective rate follows recent gradient size instead of the whole
 * history.
 */
package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.proto.Adann;

import java.util.HashMap;

/**
 * Gradient adjuster implementing RMSProp
 * 
 */
public class RmspropAdjuster extends HistoryBasedAdjuster {

	@Override
	void adjustParam(DerivativePair derivPair, Adann.Hyperparams h, long trainingStep, String name) {
		float learningrate = Utils.getLearningrate(h, trainingStep);

		if (mGradientHistory == null) {
			mGradientHistory = new HashMap<String, IMatrix>();
		}

		if (!mGradientHistory.containsKey(name)) {
			// A new parameter starts from an all-zero average of the same shape as its derivative.
			mGradientHistory.put(name, MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f));
		}

		// Updated in place, so the average persists in the map across steps and is saved by
		// collectState.
		IMatrix mHistory = mGradientHistory.get(name);
		float rmspropGamma = h.getRmspropGamma();
		float learningRateDelta = h.getLearningrateDelta();

		IMatrix wDelta = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
		IMatrix update = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
		IMatrix onesVct = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 1.0f);
		
		Utils.applyWeightDecay(h, derivPair.mCurrentWeight, trainingStep, wDelta);
		wDelta.addi(derivPair.mNewDeriv, 1.0f);
		wDelta.copyTo(update);
		update.multi(wDelta);
		mHistory.multi(rmspropGamma);
		// For example, with gamma 0.9, g = 2 and zero history, the average becomes 0.9*0 + 0.1*4 =
		// 0.4.
		mHistory.addi(update, 1.0f - rmspropGamma);
		mHistory.copyTo(update);
		update.sqrti();
		// add learning rate delta to the denominator
		update.addi(onesVct, learningRateDelta);
		// Continuing the example: 2 / (sqrt(0.4) + delta) is about 3.16, so the step is about
		// -3.16 times the learning rate.
		wDelta.divi(update, -learningrate);

		wDelta.copyTo(derivPair.mNewDeriv);
		wDelta.free();
		update.free();
		onesVct.free();
	}
}
