package com.synovia.nn.optimization;

import com.synovia.nn.proto.Adann;

public class OptimizerFactory {

	/**
	 * Create optimizer from protocol buffer
	 * 
	 * @param optimizer
	 * @return
	 */
	public static IOptimizer create(Adann.Optimizer optimizer) {
		// Both kinds read their settings from the SGD section; the DBN flag only chooses
		// layer-wise training.
		if (optimizer.getIsDbn()) {
			return new DbnOptimizer(optimizer.getSgd());
		}

		return new SgdOptimizer(optimizer.getSgd());
	}
}
