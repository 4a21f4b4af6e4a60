/*
 * Builds a feed forward network from an Adann.ModelData protocol buffer and runs it. fromProto
 * creates layers and edges through the factories, validates them, builds the cost from the top
 * layer's nonlinearity, initializes everything and then loads any stored parameters. forward hands
 * a batch to every input layer and runs the layers in list order, returning the last layer's
 * activations. backward seeds that last layer with the error and walks the list in reverse.
 * Derivatives, parameters and hyperparameters are gathered by visiting layers first and edges
 * second into one shared map or set.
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
import com.synovia.nn.proto.Adann;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of general feed forward network
 */
public class FeedForwardNet extends BaseModel {
	private static final Logger LOG = LoggerFactory.getLogger(FeedForwardNet.class);
	
	/**
	 * Holds only the layers that are InputLayer instances, filled in fromProto; forward relies on
	 * that to cast each entry without a check.
	 */
	private List<ILayer> mInputLayers;
	/**
	 * Private copy of the proto given to fromProto, the only place this class assigns it; getName,
	 * getLastTrainingStep, the hyperparameters given to initialize and the template used by
	 * toProto all come from it.
	 */
	private Adann.ModelData mModelData;
	/**
	 * Built in fromProto after validation, from the proto's cost settings and the last layer's
	 * nonlinearity.
	 */
	private ICost mCost;
	
	public FeedForwardNet(Adann.ModelData modelData) {
		// All setup, including cost creation and parameter loading, happens in fromProto;
		// duplicate layer names or edges that name unknown layers make the constructor throw
		// IllegalArgumentException.
		fromProto(modelData);
	}
	
	@Override
	public String getName() {
		return mModelData.getName();
	}
	
	@Override
	public Map<String, Adann.Hyperparams> getHyperparams() {
		// Layers add their own entries to the shared map; each edge then puts its hyperparameters
		// under its key, replacing any layer entry that has the same key.
		Map<String, Adann.Hyperparams> hyperparams = new HashMap<String, Adann.Hyperparams>();
		for(ILayer l: mLayerList) {
			l.collectHyperparams(hyperparams);
		}
		for(IEdge e: mEdges) {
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
		for(ILayer l: mLayerList) {
			l.initialize(mModelData.getHyperParams());
		}
		for(IEdge e: mEdges) {
			e.initialize(mModelData.getHyperParams());
		}
	}
	
	@Override
	public IMatrix forward(DataBatchGpu dataBatch, boolean isTraining) {
		// A model with no input layers still runs; the batch is simply never handed to any layer.
		if(mInputLayers.size() == 0) {
			LOG.warn("There is no input layer in this model. Input data will not be used");
		}
		
		// clear cache before forward prop of each batch
		MatrixFactory.getFactory().clearCaches();
		
		// Every input layer receives the same batch.
		for(ILayer inputLayer: mInputLayers) {
			((InputLayer)inputLayer).setData(dataBatch);
		}
		
		// layers are run in list order; we assume there is only one "last layer".
		
		MatrixFactory.getFactory().clearCaches();
		
		// Each layer runs once, in list order, and nothing here sorts them, so the list order
		// decides which activations are ready when a layer runs.
		for(ILayer layer: mLayerList) {
			layer.forward(isTraining);
		}
		
		MatrixFactory.getFactory().clearCaches();
		
		// The output is the last entry of the list, whatever edges lead into it; an empty list
		// makes get(-1) throw IndexOutOfBoundsException.
		return mLayerList.get(mLayerList.size()-1).getActivations();
	}
	
	@Override
	public void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}
	
	public void resetDerivatives() {
		for(ILayer l: mLayerList) {
			l.resetDerivatives();
		}
	}
	
	/**
	 * The error seeds only the last layer; bypassTopNonlineariy is passed straight to it and says
	 * whether deriv has already been taken through its nonlinearity.
	 */
	public void backward(IMatrix deriv, boolean bypassTopNonlineariy) {
		// clear all derivatives from previous iteration (e.g. dropped out neurons)
		resetDerivatives();
		
		// compute derivatives for the last layer
		mLayerList.get(mLayerList.size()-1).accumulateDerivatives(deriv, bypassTopNonlineariy);

		// Work backward to compute derivatives
		for (int i=mLayerList.size()-1; i>=0; i--) {
			// Layers run in the reverse of forward order, starting with the last layer that was
			// just seeded.
			mLayerList.get(i).backward();
		}
	}
	
	@Override
	public DerivativeSet collectDerivatives(IMatrix deriv, boolean bypassTopNonlineariy) {
		// Compute derivatives
		backward(deriv, bypassTopNonlineariy);
		
		// Collect derivatives
		DerivativeSet derivSet = new DerivativeSet();
		// backward runs first, so the set holds this batch's derivatives; layers add theirs before
		// edges.
		for (ILayer l: mLayerList) 
			l.collectDerivatives(derivSet);
		for (IEdge e: mEdges)
			e.collectDerivatives(derivSet);
		return derivSet;
	}
	
	@Override
	public DerivativeSet collectDerivatives(ILayer layer) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}
	
	@Override
	public DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}
	
	@Override
	public void updateParameters(DerivativeSet derivSet) {
		for (ILayer l: mLayerList)
			l.updateParameters(derivSet);
		for (IEdge e: mEdges)
			e.updateParameters(derivSet);
	}
	
	@Override
	public void trainModel(IDataset dataset, Adann.TrainOperation trainOp) {
		throw new UnsupportedOperationException("Unimplemented method, should not be called");
	}
	
	@Override
	public Adann.Hyperparams.Nonlinearity getOutputNonlinearity() {
		return mLayerList.get(mLayerList.size()-1).getHyperparams().getNonlinearity();
	}
	
	@Override
	public long getLastTrainingStep() {
		return mModelData.getLastTrainingStep();
	}
	
	@Override
	public Adann.ModelData toProto() {
		// newBuilder(mModelData) keeps the name, type, cost, hyperparameters and last training
		// step of the loaded proto; layers, edges and parameters are cleared and rebuilt from the
		// live objects so no stale entries remain.
		Adann.ModelData.Builder mRet = Adann.ModelData.newBuilder(mModelData); // resuse the modelData metadata
		mRet.clearEdges().clearLayers().clearParameters();
		// add updated structure
		for(ILayer l: mLayerList) {
			mRet.addLayers(Adann.LayerData.newBuilder(l.getLayerData()).build());
		}
		for(IEdge e: mEdges) {
			mRet.addEdges(Adann.EdgeData.newBuilder(e.getEdgeData()).build());
		}
		// add model parameters
		mRet.setParameters(getParameters());
		
		return mRet.build();
	}
	
	@Override
	public void fromProto(Adann.ModelData modelData) {
		// Releases resources of any previously loaded model before the lists are replaced, so
		// fromProto can be called again on an existing instance.
		free();
		mInputLayers = new ArrayList<ILayer>();
		mLayers = new ArrayList<ILayer>();
		mEdges = new ArrayList<IEdge>();
		mModelData = Adann.ModelData.newBuilder(modelData).build();

		List<String> layerNames = new ArrayList<String>();

		// add layers
		for (Adann.LayerData layerData : modelData.getLayersList()) {
			// Names must be unique because edges find layers by name; e.g. two layers named "h1"
			// stop loading here.
			if (Iterables.contains(layerNames, layerData.getName()))
				throw new IllegalArgumentException("Duplicated layer name: " + layerData.getName());

			layerNames.add(layerData.getName());

			ILayer layer = LayerFactory.create(layerData);
			mLayers.add(layer);

			if (layer instanceof InputLayer) {
				mInputLayers.add(layer);
			}
		}

		// add edges
		for (Adann.EdgeData edgeData : modelData.getEdgesList()) {
			// Both endpoints must name layers from the proto; edges are resolved only after every
			// layer has been created, so edge order does not matter.
			if (!Iterables.contains(layerNames, edgeData.getNode1())
					|| !Iterables.contains(layerNames, edgeData.getNode2()))
				throw new IllegalArgumentException(
						"Invalid node names for edge: " + edgeData.getNode1() + " - " + edgeData.getNode2());

			ILayer node1 = getLayer(edgeData.getNode1());
			ILayer node2 = getLayer(edgeData.getNode2());

			IEdge edge = EdgeFactory.create(edgeData, node1, node2);
			mEdges.add(edge);
		}

		validate();
		
		// The cost depends on the top layer's nonlinearity, so it can only be built once the
		// layers exist and have been validated.
		mCost = CostFactory.create(modelData.getCost(), getOutputNonlinearity());
		
		// Every layer and edge is initialized with the same model-wide hyperparameters from the
		// proto.
		initialize();
		
		// Stored parameters are applied after initialize so initialize cannot replace them;
		// without parameters the model keeps its initialized values.
		if(modelData.hasParameters()) {
			setParameters(modelData.getParameters());
		}
	}
	
	@Override
	public Adann.ModelParameters getParameters() {
		// Layers and edges write into one map keyed by parameter name; a name written twice keeps
		// the last value, and output order follows HashMap iteration, not layer order.
		Map<String, Adann.Matrix> mParams = new HashMap<String, Adann.Matrix>();
		for(ILayer l: mLayerList) {
			l.collectParameters(mParams);
		}
		for(IEdge e: mEdges) {
			e.collectParameters(mParams);
		}

		// put all parameters into one Parameter object and return
		Adann.ModelParameters.Builder mRetBuilder = Adann.ModelParameters.newBuilder();
		for(String k: mParams.keySet()) {
			mRetBuilder.addParameters(
					Adann.NamedMatrix.newBuilder()
					.setName(k)
					.setMat(mParams.get(k)));
		}
		return mRetBuilder.build();
	} 
	
	@Override
	public void setParameters(Adann.ModelParameters params) {
		Map<String, Adann.Matrix> paramMap = new HashMap<String, Adann.Matrix>();
		// If the list repeats a name, the later matrix wins.
		for(Adann.NamedMatrix entry: params.getParametersList()) {
			paramMap.put(entry.getName(),entry.getMat());
		}
		setParameters(paramMap);
	}
	
	@Override
	public void setParameters(Map<String, Adann.Matrix> paramMap) {
		// Every layer and edge receives the whole map and picks out its own entries.
		for(ILayer l: mLayerList) {
			l.setParameters(paramMap);
		}
		for(IEdge e: mEdges) {
			e.setParameters(paramMap);
		}
	}
}
