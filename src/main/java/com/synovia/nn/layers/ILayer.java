package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.List;
import java.util.Map;

/**
 * A layer of the neural network
 */
public interface ILayer {

    /**
     * A helpful name for the layer
     */
    public String getName();

    /**
     * Returns a key generated from the layer name and some additional information that can uniquely identify the layer
     * in a neural net.
     * 
     * @return Key string.
     */
    public String getKey();

    /**
     * Hyperparam for this layer.
     */
    public Adann.Hyperparams getHyperparams();

    /**
     * Collects hyperparams, possibly from incoming edges. Map from key to the hyperparams. The keys will be set by
     * extract for individual components it retrieves from the layer.
     */
    public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparamSet);

    /**
     * Information about the properties of this layer
     */
    public Adann.LayerData getLayerData();

    /**
     * Number of nodes, possibly with some matrix channel dimension (e.g., the image channels).
     */
    public int getSize();

    /**
     * Width of the layer.
     */
    public int getWidth();

    /**
     * Height of the layer.
     */
    public int getHeight();

    /**
     * Depth of the layer.
     */
    public int getDepth();

    /**
     * Add an outgoing edge from this layer.
     */
    public void addOutgoingEdge(IEdge edge);

    /**
     * The outgoing edges
     */
    public List<IEdge> getOutgoingEdges();

    /**
     * Add an incoming edge to this layer.
     */
    public void addIncomingEdge(IEdge edge);

    /**
     * The incoming edges
     */
    public List<IEdge> getIncomingEdges();

    /**
     * Initializes the layer
     */
    public void initialize(Adann.Hyperparams globalHyperparams);

    /**
     * Forward propagation of the layer.
     * 
     * @param istraining False if in the test mode. True during train mode
     */
    public void forward(boolean istraining);

    /**
     * Back propagation of the layer.
     */
    public void backward();

    /**
     * Back propagation of the layer given the incoming derivatives.
     */
    public void backward(IMatrix derivatives);

    /**
     * The matrix of activations with dimension _ x numItems, depending on the specified height and width.
     */
    public IMatrix getActivations();

    /**
     * Resets the accumulated derivatives
     */
    public void resetDerivatives();

    /**
     * Accumulate the delta dC/dz by recieved top-down deltas from upper layers.
     * 
     * @param upperDeriv Derivative to accumulate with.
     * @param ignoreNonlinearity If true, then the nonlinearity should not be multiplied to the derivatives.
     */
    public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity);

    /**
     * Collects derivatives, possibly from incoming edges. Map from key to the derivatives. The keys will be set by
     * extract for individual components it retrieves from the layer.
     * 
     * This should only be called after backward.
     */
    public void collectDerivatives(DerivativeSet derivSet);

    /**
     * Collects parameters the layer needs.
     */
    public void collectParameters(Map<String, Adann.Matrix> paramSet);

    /**
     * Sets the current parameters.
     */
    public void setParameters(Map<String, Adann.Matrix> params);

    /**
     * Updates parameters possibly retrieved from incoming edges
     * 
     * Derivatives are in same format as the parameters. This function should take care of turning this into actual
     * updates (through update rules etc.).
     */
    public void updateParameters(DerivativeSet derivSet);

    /**
     * Frees any resources held by this layer. The internal state will be reset.
     */
    public void free();
}
