/*
 * Replaces each parameter's derivative with an AdaGrad step. The history matrix for that parameter
 * keeps a running sum of squared gradients, including the weight-decay terms. The raw gradient is
 * divided by the square root of that sum plus the learning-rate delta, so entries that have seen
 * large gradients get smaller steps.
 */
package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.proto.Adann;

import java.util.HashMap;

/**
 * Gradient adjuster implementing adaptive subgradient online learning algorithm
 * 
 */
public class AdagradAdjuster extends HistoryBasedAdjuster {

	@Override
	void adjustParam(DerivativePair derivPair, Adann.Hyperparams h, long trainingStep, String name) {
		float learningrate = Utils.getLearningrate(h, trainingStep);

		if (mGradientHistory == null) {
			mGradientHistory = new HashMap<String, IMatrix>();
		}

		if (!mGradientHistory.containsKey(name)) {
			// A new parameter starts with an all-zero history of the same shape as its derivative.
			mGradientHistory.put(name, MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f));
		}

		// This matrix stays in the map, so the in-place add below carries over to later steps and
		// is saved by collectState.
		IMatrix mHistory = mGradientHistory.get(name);
		float learningRateDelta = h.getLearningrateDelta();

		IMatrix wDelta = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
		IMatrix update = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
		IMatrix onesVct = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 1.0f);
		
		Utils.applyWeightDecay(h, derivPair.mCurrentWeight, trainingStep, wDelta);
		wDelta.addi(derivPair.mNewDeriv, 1.0f);
		wDelta.copyTo(update);
		update.multi(wDelta);
		// The history only ever grows, so steps for a parameter shrink over time; for example, g =
		// 2 from zero history gives history 4.
		mHistory.addi(update, 1.0f);
		mHistory.copyTo(update);
		update.sqrti();
		// add learning rate delta to the denominator
		update.addi(onesVct, learningRateDelta);
		// Continuing the example: 2 / (sqrt(4) + delta) times -learningrate gives a step of about
		// -learningrate.
		wDelta.divi(update, -learningrate);

		wDelta.copyTo(derivPair.mNewDeriv);

		wDelta.free();
		update.free();
		onesVct.free();
	}
}
