package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseLayer implements ILayer {
    protected Adann.LayerData mLayerData;
    protected List<IEdge> mIncomingEdges;
    protected List<IEdge> mOutgoingEdges;

    /**
     * Hyperparameters can be specified at the global (model) level, as a default for all layers,
     * and at the layer level for a specific layer.
     * <p/>
     * The global level is inherited by all layers; values given at the layer level
     * override those of the global level.
     */
    protected Adann.Hyperparams mWorkingHyperparams;
    protected int[] mDimensions;

    protected BaseLayer(Adann.LayerData layerData) {
        // Copies of the layer data and its hyperparameters, so later merges do not touch the
        // caller's messages.
        mLayerData = Adann.LayerData.newBuilder(layerData).build();
        mWorkingHyperparams = mLayerData.getHyperParams().toBuilder().build();
        mIncomingEdges = new ArrayList<>();
        mOutgoingEdges = new ArrayList<>();
    }

    protected boolean adaptDepth() {
        return getHyperparams().getAdaptDepth();
    }

    protected float getDropout() {
        float dropoutRate = 0;
        // field 5 is the dropout rate
        if (ProtoUtil.hasField(getHyperparams(), 5))
            dropoutRate = getHyperparams().getDropout();

        // Allowed range is [0, 1); a rate of 1 or more, or below 0, throws. Unset means 0.
        if (dropoutRate < 0 || dropoutRate >= 1) {
            throw new IllegalArgumentException(String.format("Layer %s: Invalid dropout rate: %f", getName(), dropoutRate));
        }
        return dropoutRate;
    }

    @Override
    public int getSize() {
        // Size is width × height × depth, e.g. 28×28×1 gives 784; mDimensions must be set by the
        // subclass first.
        return mDimensions[0] * mDimensions[1] * mDimensions[2];
    }

    @Override
    public int getWidth() {
        return mDimensions[0];
    }

    @Override
    public int getHeight() {
        return mDimensions[1];
    }

    @Override
    public int getDepth() {
        return mDimensions[2];
    }

    @Override
    public String getName() {
        return mLayerData.getName();
    }

    @Override
    public void initialize(Adann.Hyperparams globalHyperparams) {
        // The hyperparams defined at the layer level override the global params
        mWorkingHyperparams = globalHyperparams.toBuilder().mergeFrom(mWorkingHyperparams).build();
    }

    @Override
    public Adann.Hyperparams getHyperparams() {
        return mWorkingHyperparams;
    }

    @Override
    public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams) {
        hyperparams.put(getKey(), getHyperparams());
    }

    @Override
    public Adann.LayerData getLayerData() {
        return mLayerData;
    }

    @Override
    public void addOutgoingEdge(IEdge edge) {
        // Adding the same edge twice is ignored, so each edge is listed only once.
        if (!Iterables.contains(mOutgoingEdges, edge))
            mOutgoingEdges.add(edge);
    }

    @Override
    public List<IEdge> getOutgoingEdges() {
        return mOutgoingEdges;
    }

    @Override
    public void addIncomingEdge(IEdge edge) {
        // Same duplicate guard as for outgoing edges.
        if (!Iterables.contains(mIncomingEdges, edge))
            mIncomingEdges.add(edge);
    }

    @Override
    public List<IEdge> getIncomingEdges() {
        return mIncomingEdges;
    }

}
