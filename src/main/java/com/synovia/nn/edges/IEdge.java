package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/** Interface for edges connecting network layers. */
public interface IEdge {

	/**
	 * Unique string naming this edge in parameter and derivative maps.
	 */
	String getKey();

	/**
	 * Source layer whose activations feed this edge.
	 */
	ILayer getNode1();

	/**
	 * Destination layer that receives this edge's output.
	 */
	ILayer getNode2();

	/** Reads hyperparameters and performs any initialization operations.
	 * Supposed to construct weight initializations, etc. */
	void initialize(Adann.Hyperparams globalHyperparams);

	/** Simply returns an array of how many nodes are in the produced activation/derivative vectors */
	int[] computeOutputShape();

	/** Propagates node 1 activations through the edge and returns the output matrix. */
	IMatrix forward();

	/**
	 * Computes the derivatives using the provided upper-layer derivative and propagates them to node 1.
	 *
	 * @param upperDeriv Derivatives from the upper layer
	 */
	void backward(IMatrix upperDeriv);

	/**
	 * Adds the edge's derivatives to the derivative set collection.
	 */
	void collectDerivatives(DerivativeSet derivSet);



	/** Gets the working edge hyperparameters: the global ones,
	 * overridden by the edge's own hyperparameters where specified. */
	Adann.Hyperparams getHyperparams();

	/**
	 * The edge's configuration message as given at construction.
	 */
	Adann.EdgeData getEdgeData();

	/** Collects edge parameters and puts them into a parameters map.
	 * Edge should use it's key as key. */
	void collectParameters(Map<String, Adann.Matrix> paramSet);

	/** Sets edge parameters from a parameters map.
	 * Fails if edge parameters not found. */
	void setParameters(Map<String, Adann.Matrix> paramSet);

	/**
	 * After derivatives are computed on all nodes, updates the parameters of the edge
	 * from the derivative set.
	 */
	void updateParameters(DerivativeSet derivSet);


	/** Drops references to data from previous matrix model. */
	void free();
}
