package com.synovia.nn.optimization;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

/**
 * Trains models or single layers from mini-batches and exposes the per-batch forward and backward
 * step.
 */
public interface IOptimizer {
	/**
	 * Train a model with specified optimizer data using supplied dataset
	 * 
	 * @param model
	 * @param dataset
	 * @param trainOp
	 * @param evalOp
	 */
	public void fit(IModel model, IDataset dataset, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp);

	/**
	 * Train a single layer of a model with specified optimizer data using supplied dataset
	 * 
	 * @param model
	 * @param layer
	 * @param dataset
	 * @param trainOp
	 */
	public void fit(IModel model, ILayer layer, IDataset dataset, Adann.TrainOperation trainOp);

	/**
	 * Get the mini-batch size of this optimizer
	 * @return
	 */
	public long getBatchSize();
	
	/**
	 * Forward, backward and collect derivative
	 * @param batch
	 * @param metricAccumulator
	 * @return
	 */
	public DerivativeSet forwardAndBackward(IModel model, DataBatchGpu batch, MetricAccumulator metricAccumulator);

	/**
	 * This is good for training a autoencorder or an individual layer when using dbn
	 * 
	 * @param model
	 * @param batch
	 * @param layer
	 * @return
	 */
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch);
	
	/**
	 * This is good for training an individual layer when using dbn since the output layer require target and metric
	 * calculation
	 * 
	 * @param model
	 * @param batch
	 * @param layer
	 * @param metricAccumulator
	 * @return
	 */
	public DerivativeSet forwardAndBackward(IModel model, ILayer layer, DataBatchGpu batch,
			MetricAccumulator metricAccumulator);
}
