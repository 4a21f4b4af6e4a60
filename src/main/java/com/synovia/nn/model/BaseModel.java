package com.synovia.nn.model;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Abstract model class that can be extended to make Deep Belief Network, Deep Autoencoder and others
 * The model is constructed from a list of edges that connect two layers
 */
public abstract class BaseModel implements IModel {
	/**
	 * List of layers in the model. Need to call validate() to get the correct ordering before using
	 */
	protected List<ILayer> mLayers;
	/**
	 * List of edges connecting the layers in the model
	 */
	protected List<IEdge> mEdges;
	protected List<ILayer> mLayerList;
			
	@Override
	public boolean validate() {
		mLayerList = new ArrayList<ILayer>();
		Queue<ILayer> notVisited = new LinkedList<ILayer>();
				
		// Queue all input layers. Input layers are the ones that have 0 incoming edges & at least 1 outgoing edge
		List<IEdge> removedEdges = new ArrayList<IEdge>();
		for (ILayer l : mLayers) {
			if (l.getIncomingEdges().size() == 0) {
				if (l.getOutgoingEdges().size() == 0) {
					// A layer with no edges at all would never be reached by ordering, so it is
					// rejected outright.
					throw new IllegalArgumentException(
							String.format("Found an orphan layer named %s. Please either connect it with some edges, or remove it from the protobuf file.", l.getName()));
				}
				notVisited.add(l);
			}
		}
		
		// BFS from list of nodes in the first level
		while (notVisited.size() > 0) {
			ILayer l = notVisited.remove();			
			mLayerList.add(l);
			// remove outgoing edges
			for (IEdge e : l.getOutgoingEdges()) {
				// this process essentially marks outgoing edges as "removed"
				boolean found = false;
				// Edges are compared by identity, so the same edge object reached twice is
				// recorded once.
				for (IEdge e2 : removedEdges)
					if (e2 == e) {
						found = true;
						break;
					}
				if (!found)
					removedEdges.add(e);
				
				// if all incoming edges to 'current' node have been jettisoned, 
				// then we know that these edges have been processed, and it's now ready
				// to be added to the queue
				ILayer m = e.getNode2();
				// A layer is queued only once every incoming edge has been consumed, so it runs
				// after all its inputs.
				boolean allRemoved = true;
				for (IEdge e2 : m.getIncomingEdges()) {
					found = false;
					for (IEdge e3 : removedEdges)
						if (e3 == e2) {
							found = true;
							break;
						}
					if (!found) {
						allRemoved = false;
						break;
					}
				}
				if (allRemoved)
					notVisited.add(m);
			}						
		}

		return removedEdges.size() >= mEdges.size();
	}
	
	@Override
	public void free() {
		// Every layer is freed, also one that validate never ordered. The lists are null until the
		// model is built and validated, so free can be called on a model that was never built.
		if (mLayers != null) {
			for (ILayer l : mLayers) {
				l.free();
			}
		}
		if (mLayerList != null) {
			mLayerList.clear();
		}

		if (mEdges != null) {
			for (IEdge e : mEdges) {
				e.free();
			}
			mEdges.clear();
		}
	}

	@Override
	public void getActivations(String[] layers, Map<String, IMatrix> acts)
			throws IllegalArgumentException {
		// Stops at the first unknown name, after earlier layers have already been put into acts.
		for (String layerName : layers) {
			ILayer layer = getLayer(layerName);
			if (layer == null) {
				throw new IllegalArgumentException(
						"Couldn't find layer with name: " + layerName);
			}
			acts.put(layerName, layer.getActivations());
		}
	}

	protected ILayer getLayer(final String sLayerName) {
		// Returns the first layer with that name, or null when none matches.
		return Iterables.find(mLayers, new Predicate<ILayer>() {
			@Override
			public boolean apply(ILayer iLayer) {
				return iLayer.getName().equals(sLayerName);
			}
		}, null);
	}
}
