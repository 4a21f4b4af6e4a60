package com.synovia.nn.model;

import com.synovia.nn.proto.Adann;

/**
 * A factory for instantiating models
 */
public class ModelFactory {
	
	/**
	 * Create a model from protocol buffer data
	 * @param modelData
	 * @return
	 */
	static public IModel create(Adann.ModelData modelData) {
		// Only FEEDFORWARD and DBN are supported; any other type throws
		// UnsupportedOperationException.
		switch(modelData.getType()) {
		case FEEDFORWARD:
			return new FeedForwardNet(modelData);
		case DBN:
			return new DbnNet(modelData);
		default:
			throw new UnsupportedOperationException("Not implemented model type: " + modelData.getType().toString());
		}
	}
}
