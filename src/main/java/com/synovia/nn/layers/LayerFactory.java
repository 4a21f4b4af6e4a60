/*
 * Builds the concrete layer for a LayerData message by finding which of its layer-type fields is
 * set and calling the matching constructor.
 */
package com.synovia.nn.layers;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

public class LayerFactory {
    public static ILayer create(Adann.LayerData layerData) {
        // Creates according to actual type, given by the field number of the set layer field
        int i = ProtoUtil.checkOneOf(layerData, new int[] { Adann.LayerData.INPUT_FIELD_NUMBER, Adann.LayerData.FEEDFORWARD_FIELD_NUMBER, Adann.LayerData.LSTM_FIELD_NUMBER, Adann.LayerData.RNN_FIELD_NUMBER, Adann.LayerData.RBM_FIELD_NUMBER, Adann.LayerData.CNN_FIELD_NUMBER, Adann.LayerData.DBN_OUTPUT_FIELD_NUMBER });
        switch (i) {
            case Adann.LayerData.INPUT_FIELD_NUMBER:
                return new InputLayer(layerData);
            case Adann.LayerData.FEEDFORWARD_FIELD_NUMBER:
                return new FeedforwardLayer(layerData);
            case Adann.LayerData.RBM_FIELD_NUMBER:
                return new RbmLayer(layerData);
            case Adann.LayerData.CNN_FIELD_NUMBER:
                return new CnnLayer(layerData);
            case Adann.LayerData.DBN_OUTPUT_FIELD_NUMBER:
                return new DbnOutputLayer(layerData);
            case Adann.LayerData.LSTM_FIELD_NUMBER:
                return new LstmLayer(layerData);
            case Adann.LayerData.RNN_FIELD_NUMBER:
                return new RnnLayer(layerData);
            default:
                // Any other number ends in an exception naming the field, which is looked up by
                // number in the message descriptor.
                throw new UnsupportedOperationException("Unimplemented layer type: "
                        + layerData.getDescriptorForType().findFieldByNumber(i).getFullName());
        }
    }
}
