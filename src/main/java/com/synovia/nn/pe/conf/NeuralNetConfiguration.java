package com.synovia.nn.pe.conf;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Custom configuration information needed for our neural net implementation.
 */
public class NeuralNetConfiguration implements Serializable {
  private static final long serialVersionUID = -4837401142934001686L;

  // The name of the training examples / validation examples channel in our graph
  public static final String FEATURE_CHANNEL_NAME = "data";

  // The name of the training labels / validation labels channel in our graph
  public static final String LABEL_CHANNEL_NAME = "label";

  // The names of some important layers in our network
  public static final String OUTPUT_LAYER_NAME = "output";
  public static final String INPUT_LAYER_NAME = "input";

  // We store the JNN configuration as a protobuf message wrapper.
  private ProtobufMessageWrapper<Adann.Operation> mOperation;

  /**
   * Dummy constructor for just serialization / de-serialization in Java
   */
  public NeuralNetConfiguration() {}

  /**
   * Maintain configuration information for our neural network implementation, in addition to the
   * configuration needed by the JNN backend.
   */
  public NeuralNetConfiguration(Adann.Operation op) {
    mOperation = new ProtobufMessageWrapper<Adann.Operation>(op);
  }

  /**
   * Grab a copy of the full configuration as a protobuf message
   */
  public Adann.Operation toProto() {
    // Rebuilding through toBuilder().build() hands back a fresh message, so callers get a copy of
    // the stored configuration.
    return mOperation.getMessage(Adann.Operation.newBuilder()).toBuilder().build();
  }

  /**
   * Basic configuration parameters
   */
  public String getFeatureChannelName() {
    return FEATURE_CHANNEL_NAME;
  }

  public String getLabelChannelName() {
    return LABEL_CHANNEL_NAME;
  }

  public int getLabelSize() {
    // The output layer's element count, such as {10, 1, 1} giving 10, is the width of the one-hot
    // label vector.
    return getLayerSize(OUTPUT_LAYER_NAME);
  }

  public int[] getFeatureDim() {
    return getLayerDimensions(INPUT_LAYER_NAME);
  }

  public int getFeatureSize() {
    return getLayerSize(INPUT_LAYER_NAME);
  }

  /**
   * SparkEngineSpecific Parameters
   */
  public void setParamServerAddress(String sAddress) {
    Adann.Operation op = toProto();
    // If no spark section is set, getSpark() returns the default instance, so this creates the
    // section with only the address filled in.
    Adann.SparkEngine se = op.getSpark().toBuilder().setParamServerAddress(sAddress).build();
    op = op.toBuilder().setSpark(se).build();
    // Protobuf messages are immutable, so every setter rebuilds the whole Operation and replaces
    // the wrapper instead of editing it in place.
    mOperation = new ProtobufMessageWrapper<Adann.Operation>(op);
  }

  public String getParamServerAddress() {
    return toProto().getSpark().getParamServerAddress();
  }

  /**
   * LocalEngineSpecific Parameters
   */
  public void setLocalGpuId(int gpuId) {
    Adann.Operation op = toProto();
    // As with the spark section, an absent local section starts from its default instance.
    Adann.LocalEngine le = op.getLocal().toBuilder().setGpuId(gpuId).build();
    op = op.toBuilder().setLocal(le).build();
    mOperation = new ProtobufMessageWrapper<Adann.Operation>(op);
  }

  /**
   * Layer accessors
   */
  private int getLayerSize(String sName) {
    // A missing layer is an error here, while getLayerDimensions itself returns null for it.
    int[] dims = getLayerDimensions(sName);
    if (dims == null) {
      throw new IllegalArgumentException(String.format(
          "Invalid configuration, unable to find the dimensions of layer with name %s", sName));
    }
    // Product of the padded dimensions, for example {28, 28, 1} gives 784; padding with 1 leaves
    // the product unchanged.
    int d = 1;
    for (int i : dims) {
      d *= i;
    }
    return d;
  }

  /**
   * @param sName name of the target layer
   * @return Dimensions of the target layer, padded with 1 to three elements, or null if no layer
   *         has that name
   */
  private int[] getLayerDimensions(String sName) {
    // Only the first layer with a matching name is used.
    Adann.Operation op = toProto();
    Adann.LayerData layerData = null;
    for (Adann.LayerData l : op.getModelData().getLayersList()) {
      if (l.getName().equals(sName)) {
        layerData = l;
        break;
      }
    }

    if (layerData == null) {
      return null;
    }
    int[] arrDim;

    if (layerData.hasInput()) {
      arrDim = Ints.toArray(layerData.getInput().getDimensionsList());
    } else if (layerData.hasFeedforward()) {
      arrDim = Ints.toArray(layerData.getFeedforward().getDimensionsList());
    } else {
      throw new IllegalArgumentException("Unsupported layer type: " + layerData.getName());
    }

    // Always three elements, so a 2-element list {28, 28} becomes {28, 28, 1}.
    int[] arrDimRet = new int[3];
    if (arrDim.length == 0 || arrDim.length > 3) {
      throw new IllegalArgumentException(
          String.format("Expect a dimension list of 1, 2 or 3 elements, in layer %s", sName));
    }
    for (int i = 0; i < 3; i++) {
      arrDimRet[i] = (i < arrDim.length ? arrDim[i] : 1);
    }
    return arrDimRet;
  }

  private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException,
      IOException {
    aInputStream.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    aOutputStream.defaultWriteObject();
  }
}
