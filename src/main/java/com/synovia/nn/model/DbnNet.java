/*
 * Builds a layered network from a ModelData message and trains it one layer at a time. fromProto
 * creates layers and edges through the factories, and validate puts the layers into mLayerList in
 * dependency order. It then creates the cost, initializes the ordered layers and all edges, and
 * loads any stored parameters. Most other methods walk mLayerList, so it must exist before they
 * run. forward loads a batch into the input layers and runs the layers in that order. trainModel
 * hands each non-input layer in turn to a fresh optimizer, and toProto writes the live layers,
 * edges and parameters back into the stored message.
 */
package com.synovia.nn.model;

import com.synovia.nn.cost.CostFactory;
import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.edges.EdgeFactory;
import com.synovia.nn.edges.IEdge;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.layers.InputLayer;
import com.synovia.nn.layers.LayerFactory;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.EdgeData;
import com.synovia.nn.proto.Adann.Hyperparams;
import com.synovia.nn.proto.Adann.LayerData;
import com.synovia.nn.proto.Adann.Matrix;
import com.synovia.nn.proto.Adann.ModelParameters;
import com.synovia.nn.proto.Adann.NamedMatrix;
import com.synovia.nn.proto.Adann.TrainOperation;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Deep Belief Network
 * Supports layer-wise training
 */
public class DbnNet extends BaseModel {
	private static final Logger LOG = LoggerFactory.getLogger(DbnNet.class);
	/**
	 * The subset of mLayers that are InputLayer instances; forward casts each one to hand it the
	 * batch.
	 */
	private List<ILayer> mInputLayers;
	/**
	 * A private copy of the source message; the name, hyperparameters and last training step are
	 * read from it, and toProto starts from it.
	 */
	private Adann.ModelData mModelData;
	private ICost mCost;

	public DbnNet(Adann.ModelData modelData) {
		fromProto(modelData);
	}

	@Override
	public String getName() {
		return mModelData.getName();
	}

	@Override
	public Map<String, Hyperparams> getHyperparams() {
		Map<String, Hyperparams> hyperparams = new HashMap<String, Hyperparams>();
		// Layers add their own entries through collectHyperparams, and each edge is stored under
		// its key; a later entry with an existing key replaces the earlier one.
		for (ILayer l : mLayerList) {
			l.collectHyperparams(hyperparams);
		}
		for (IEdge e : mEdges) {
			hyperparams.put(e.getKey(), e.getHyperparams());
		}
		return hyperparams;
	}

	@Override
	public ICost getCost() {
		return mCost;
	}

	@Override
	public void initialize() {
		// Every ordered layer and every edge receives the same model-wide hyperparameters from the
		// stored message.
		for (ILayer l : mLayerList) {
			l.initialize(mModelData.getHyperParams());
		}

		for (IEdge e : mEdges) {
			e.initialize(mModelData.getHyperParams());
		}
	}

	@Override
	/**
	 * Forward propagation in the DBN
	 * @param layer : propagation will stop after the activations of this layer are calculated.
	 * 				If null, then forward propagation will continue until the top layer of the DBN
	 * @param isTraining : whether the forward() method is being called in training or evaluation mode
	 */
	public void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining) {
		// With no input layers the batch is ignored, but the layers still run.
		if (mInputLayers.size() == 0) {
			LOG.warn("There is no input layer in this model. Input data will not be used");
		}

		// TODO: Estimate CONV pool space
		MatrixFactory.getFactory().clearCaches();

		for (ILayer inputLayer : mInputLayers) {
			((InputLayer) inputLayer).setData(dataBatch);
		}

		MatrixFactory.getFactory().clearCaches();
		// Layers run in validate's order, so the layers feeding a layer are computed before it.
		for (ILayer l : mLayerList) {
			l.forward(isTraining);

			// Because l is never null, this is false for a null target, so a null layer runs the
			// whole list; a layer missing from the list does the same.
			if (l.equals(layer)) {
				// stop once the requested layer has been computed
				break;
			}
		}

		MatrixFactory.getFactory().clearCaches();
	}
	
	@Override
	public IMatrix forward(DataBatchGpu dataBatch, boolean isTraining) {
		if (mInputLayers.size() == 0) {
			LOG.warn("There is no input layer in this model. Input data will not be used");
		}

		// TODO: Estimate CONV pool space
		MatrixFactory.getFactory().clearCaches();

		for (ILayer inputLayer : mInputLayers) {
			((InputLayer) inputLayer).setData(dataBatch);
		}

		MatrixFactory.getFactory().clearCaches();
		for (ILayer l : mLayerList) {
			l.forward(isTraining);
		}

		MatrixFactory.getFactory().clearCaches();
		
		// The result is the activation of the last ordered layer.
		return mLayerList.get(mLayerList.size() - 1).getActivations();
	}

	public void resetDerivatives() {
		for (ILayer l : mLayerList) {
			l.resetDerivatives();
		}
	}
	
	/**
	 * Whole-network backpropagation is not provided; derivatives are taken one layer at a time
	 * through collectDerivatives(ILayer, ...).
	 */
	public void backward(IMatrix deriv, boolean bypassTopNonlineariy) {
		throw new UnsupportedOperationException(
				"Unimplemented method, should not be called");
	}
	
	@Override
	public void trainModel(IDataset dataset, TrainOperation trainOp) {
		
		// Reset weight derivatives for all layers
		resetDerivatives();
		
		MatrixFactory.getFactory().clearCaches();
		
		// Going in mLayerList order fits each layer after the layers that feed it. Input layers
		// are skipped, and every other layer gets a newly created optimizer, so no optimizer
		// object is shared between layers.
		for (ILayer layer : mLayerList) {
			if (!(layer instanceof InputLayer)) {
				IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());
				optimizer.fit(this, layer, dataset, trainOp);
			}	
		}
		
		MatrixFactory.getFactory().clearCaches();
	}

	@Override
	public DerivativeSet collectDerivatives(IMatrix deriv,
			boolean bypassTopNonlineariy) {
		throw new UnsupportedOperationException(
				"Unimplemented method, should not be called");
	}
	
	@Override
	public DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv) {
		// Backpropagates the given derivative through this one layer only, then gathers that
		// layer's derivatives into a new set.
		layer.backward(deriv);

		DerivativeSet derivSet = new DerivativeSet();
		layer.collectDerivatives(derivSet);
		
		return derivSet;
	}
	
	@Override
	public DerivativeSet collectDerivatives(ILayer layer) {
		layer.backward();

		DerivativeSet derivSet = new DerivativeSet();
		layer.collectDerivatives(derivSet);
		
		return derivSet;
	}

	@Override
	public void updateParameters(DerivativeSet derivSet) {
		throw new UnsupportedOperationException(
				"Unimplemented method, should not be called");
	}

	@Override
	public Adann.Hyperparams.Nonlinearity getOutputNonlinearity() {
		// The cost is chosen from this, so mLayerList must already be ordered; an empty list
		// throws IndexOutOfBoundsException.
		return mLayerList.get(mLayerList.size() - 1).getHyperparams()
				.getNonlinearity();
	}
	
	@Override
	public long getLastTrainingStep() {
		return mModelData.getLastTrainingStep();
	}

	@Override
	public Adann.ModelData toProto() {
		// Starts from the stored message to keep its other fields, then refills layers, edges and
		// parameters from the live objects. Layers therefore come out in validate's order rather
		// than input order.
		Adann.ModelData.Builder mRet = Adann.ModelData.newBuilder(mModelData);
		mRet.clearEdges().clearLayers().clearParameters();
		for (ILayer l : mLayerList) {
			mRet.addLayers(Adann.LayerData.newBuilder(l.getLayerData()).build());
		}

		for (IEdge e : mEdges) {
			mRet.addEdges(Adann.EdgeData.newBuilder(e.getEdgeData()).build());
		}

		mRet.setParameters(getParameters());

		return mRet.build();
	}

	@Override
	public void fromProto(Adann.ModelData modelData) {
		// cleanup if necessary
		this.free();

		// initialize fresh lists
		mInputLayers = new ArrayList<ILayer>();
		// On first construction these fields are still null when free runs, and BaseModel.free
		// skips null lists.
		mLayers = new ArrayList<ILayer>();
		mEdges = new ArrayList<IEdge>();

		// make copy into model data just in case.
		mModelData = Adann.ModelData.newBuilder(modelData).build();

		// Names seen so far. A repeated name is rejected because getLayer returns the first layer
		// with a matching name and edges refer to layers by name.
		List<String> layerNames = new ArrayList<String>();
		for (LayerData layerData : modelData.getLayersList()) {
			if (Iterables.contains(layerNames, layerData.getName())) {
				throw new IllegalArgumentException("Duplicated layer name: "
						+ layerData.getName());
			}
			layerNames.add(layerData.getName());
			
			ILayer layer = LayerFactory.create(layerData);

			mLayers.add(layer);

			// keep a separate list of input layers
			if (layer instanceof InputLayer) {
				mInputLayers.add(layer);
			}
		}

		// Edges are resolved after all layers exist, so an edge may name any layer, whatever the
		// order of the layers in the message.
		for (EdgeData edgeData : modelData.getEdgesList()) {
			// both ends of an edge must be known layers
			if (!Iterables.contains(layerNames, edgeData.getNode1())
					|| !Iterables.contains(layerNames, edgeData.getNode2())) {
				throw new IllegalArgumentException("Invalid node names for edge: "
						+ edgeData.getNode1() + " - " + edgeData.getNode2());
			}
			
			ILayer node1 = getLayer(edgeData.getNode1());
			ILayer node2 = getLayer(edgeData.getNode2());
			IEdge edge = EdgeFactory.create(edgeData, node1, node2);
			mEdges.add(edge);
		}

		// Must run before the cost, initialize and setParameters, which all read mLayerList.
		validate();

		mCost = CostFactory.create(modelData.getCost(),
				getOutputNonlinearity());

		initialize();
		
		// Without stored parameters, the model keeps the values set by initialize.
		if (modelData.hasParameters()) {
			setParameters(modelData.getParameters());
		}
	}

	@Override
	public ModelParameters getParameters() {
		// Layers and edges all write into one map keyed by parameter name, which is then emitted
		// in hash order.
		Map<String, Matrix> mParams = new HashMap<String, Matrix>();
		for (ILayer l : mLayerList) {
			l.collectParameters(mParams);
		}

		for (IEdge e : mEdges) {
			e.collectParameters(mParams);
		}

		ModelParameters.Builder mRetBuilder = ModelParameters.newBuilder();
		for (String k : mParams.keySet()) {
			mRetBuilder.addParameters(NamedMatrix.newBuilder().setName(k)
					.setMat(mParams.get(k)));
		}

		return mRetBuilder.build();
	}

	@Override
	public void setParameters(ModelParameters params) {
		Map<String, Matrix> paramMap = new HashMap<String, Matrix>();
		// If a name repeats, the last matrix in the list wins.
		for (NamedMatrix entry : params.getParametersList()) {
			paramMap.put(entry.getName(), entry.getMat());
		}
		setParameters(paramMap);
	}

	@Override
	public void setParameters(Map<String, Matrix> paramMap) {
		// Each layer and edge reads its own entries from the shared map by name.
		for (ILayer l : mLayerList) {
			l.setParameters(paramMap);
		}
		for (IEdge e : mEdges) {
			e.setParameters(paramMap);
		}
	}
}
