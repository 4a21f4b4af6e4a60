/*
 * Shared base for adjusters that keep one history matrix per parameter name. adjust passes each
 * derivative, with its hyperparameters and name, to the subclass's adjustParam, which creates and
 * updates history entries. collectState serialises the map as named matrices, and setState frees
 * the current entries before rebuilding them from a saved state.
 */
package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for gradient adjuster whose learning rate strategy requires
 * a gradient history
 * 
 */
public abstract class HistoryBasedAdjuster implements IAdjuster {
	/**
	 * Keys are the derivative-set names, so a parameter's history must keep the same name across
	 * steps and checkpoints.
	 */
	protected Map<String, IMatrix> mGradientHistory = new HashMap<String, IMatrix>();

	@Override
	public void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparamsMap,
			long trainingStep) {
		for (String k : derivSet.keySet()) {
			// The key is also the name used to look up that parameter's hyperparameters.
			adjustParam(derivSet.get(k), hyperparamsMap.get(k), trainingStep, k);
		}
	}

	@Override
	public void cleanup() {
		for (String k : mGradientHistory.keySet()) {
			IMatrix mHistory = mGradientHistory.get(k);
			// History matrices are freed explicitly rather than just dropped from the map.
			mHistory.free();
		}

		mGradientHistory.clear();
	}

	@Override
	public Adann.AdjusterState collectState() {
		Adann.AdjusterState.Builder stateBuilder = Adann.AdjusterState.newBuilder();
		if (mGradientHistory == null) {
			return stateBuilder.build();
		}
		for (Map.Entry<String, IMatrix> entry : mGradientHistory.entrySet()) {
			stateBuilder.addGradients(Adann.NamedMatrix.newBuilder().setName(entry.getKey()).setMat(entry.getValue().toProto()));
		}
		return stateBuilder.build();
	}

	@Override
	public void setState(Adann.AdjusterState state) {
		// Frees existing history first, so replacing the state does not leave the old matrices
		// allocated.
		cleanup();
		if (state != null) {
			for (Adann.NamedMatrix namedMat : state.getGradientsList()) {
				// Each restored matrix is keyed by its saved name and matched to a parameter on
				// its next adjust call.
				mGradientHistory.put(namedMat.getName(), MatrixFactory.getFactory().createMatrix(namedMat.getMat()));
			}
		}
	}

	abstract void adjustParam(DerivativePair derivPair, Adann.Hyperparams h, long trainingStep, String name);
}
