package com.synovia.nn.model;

import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * A model contains a list of layers that share the same set of hyperparameters and
 * a list of edges that connect the layers. A model also contains a list of
 * parameters that were learned during training or imported from external library.
 * 
 *  X
 *  |
 * 	v
 * (L1) --- L2
 * 	^		|
 * 	t		v
 * 	X		(L3)
 * 			^
 * 			Y
 * 
 */
public interface IModel {
	
	/**
	 * Name of the network
	 * @return
	 */
	public String getName();
	
	/**
	 * List of hyperparameter vectors.
	 * 
	 * @return
	 */
	public Map<String, Adann.Hyperparams> getHyperparams();

	/**
	 * Cost function used to turn the network output into error signals and metrics.
	 */
	public ICost getCost();
	
	/**
	 * Check if the model structure is valid. Should be used mainly for debugging
	 * @return
	 */
	public boolean validate();
	
	/**
	 * Initialize layers and edges in the model. This should be called
	 * after any significant change in the model structure, such as size change,
	 * connection change, algorithm change, etc.
	 * 
	 */
	public void initialize();
	/**
	 * Propagate input through the model and return the output of the last layer
	 * This function is to be called by the model trainer during training,
	 * which needs gradient history information, e.g. drop out. 
	 * 
	 * When validating or predicting, isTraining must be set to false.
	 * 
	 * @param dataBatch
	 */
	public IMatrix forward(DataBatchGpu dataBatch, boolean isTraining);
	
	/**
	 * Propagate input through the model and return activation of a supplied layer
	 * This function is to be called directly by the model trainer during pre-training,
	 * that does not need gradient history information, e.g. drop out. 
	 * This interface allows the input and output to coincide.
	 * 
	 * Param isTraining have no effect but it's enforced to remove confusion. 
	 * 
	 * @param dataBatch
	 * @param layer
	 * @param isTraining
	 */
	public void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining);

	/**
	 * Train model
	 * 
	 * @param dataset
	 * @param trainOp
	 */
	public void trainModel(IDataset dataset, Adann.TrainOperation trainOp);
	
	/**
	 * Propagate error signal backwards and collect derivatives.
	 * 
	 * Derivatives are accumulated
	 * in layers and edges along the way, can be accessed through
	 * layer and edge instances. 
	 *  
	 * @param deriv
	 * @param bypassTopNonlineariy true if error is already propagated through nonlinearity
	 */
	public DerivativeSet collectDerivatives(IMatrix deriv, boolean bypassTopNonlineariy);
	
	/**
	 * Return derivatives of only one layer, e.g. contractive autoencoder
	 * @param layer
	 * @return
	 */
	public DerivativeSet collectDerivatives(ILayer layer);
	
	/**
	 * Return derivatives of only one layer, suppled with error terms, e.g. contractive autoencoder
	 * @param layer
	 * @param deriv
	 * @return
	 */
	public DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv);
	
	/**
	 * Update parameters of all layers
	 * @param derivSet
	 */
	public void updateParameters(DerivativeSet derivSet);
	
	/**
	 * All learned matrices of layers and edges, keyed by name.
	 */
	public Adann.ModelParameters getParameters();
	
	/**
	 * Loads parameters by name; entries whose names match no layer or edge key are left to each
	 * component to ignore or reject.
	 */
	public void setParameters(Adann.ModelParameters params);
	
	/**
	 * Same as above, taking an already built name-to-matrix map.
	 */
	public void setParameters(Map<String, Adann.Matrix> paramMap);
	
	/**
	 * Get last training step of the model
	 * @return
	 */
	public long getLastTrainingStep();
	
	/**
	 * Get the nonlinearity of the top layer
	 * @return
	 */
	public Adann.Hyperparams.Nonlinearity getOutputNonlinearity();

	/**
	 * Convert model state to protocol buffer. In order to checkpoint/resume training, one
	 * must also save the optimizer state
	 * 
	 * @return
	 */
	public Adann.ModelData toProto();
	
	/**
	 * Set layers and edges from protocol buffer. In order to resume training, one
	 * must also set optimizer state
	 * 
	 * @param modelData
	 */
	public void fromProto(Adann.ModelData modelData);
	
	/**
	 * Return activation values in the set of Layers specified. Used mainly
	 * to extract activation values for various purposes such as scoring
	 * 
	 * @param layerNames
	 * @throws IllegalArgumentException
	 */
	public void getActivations(String[] layerNames, Map<String, IMatrix> activations) throws IllegalArgumentException;
	
	/** Free GPU resources held by this component 
	 * 
	 */
	public void free();
}
