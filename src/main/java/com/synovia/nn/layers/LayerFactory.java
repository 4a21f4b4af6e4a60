package com.synovia.nn.layers;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

public class LayerFactory {
    public static ILayer create(Adann.LayerData layerData) {
        // Creates according to actual type, given by the field number of the set layer field
        int i = ProtoUtil.checkOneOf(layerData, new int[] { 20, 21, 22, 23, 24, 26, 25 });
        switch (i) {
            case 20:
                return new InputLayer(layerData);
            case 21:
                return new FeedforwardLayer(layerData);
            case 24:
                return new RbmLayer(layerData);
            case 26:
                return new CnnLayer(layerData);
            case 25:
                return new DbnOutputLayer(layerData);
            case 22:
                return new LstmLayer(layerData);
            case 23:
                return new RnnLayer(layerData);
            default:
                throw new UnsupportedOperationException("Unimplemented layer type: "
                        + layerData.getDescriptorForType().findFieldByNumber(i).getFullName());
        }
    }
}
