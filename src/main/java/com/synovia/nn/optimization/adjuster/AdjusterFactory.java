package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.proto.Adann;

/**
 * The one that gives you gradient adjuster
 * 
 */
public class AdjusterFactory {

	/**
	 * Create specified gradient adjuster which can be:
	 * Momentum, AdaGrad, RMSProp
	 */
	public static IAdjuster create(Adann.SgdOptimizer.GradientAdjustMode mode) {
		// Unset or unknown modes fail at optimizer construction.
		switch (mode) {
		case MOMENTUM:
			return new MomentumAdjuster();
		case ADA_GRAD:
			return new AdagradAdjuster();
		case RMSPROP:
			return new RmspropAdjuster();
		default:
			throw new UnsupportedOperationException("Unimplemented gradient adjust: " + mode);
		}
	}

}
