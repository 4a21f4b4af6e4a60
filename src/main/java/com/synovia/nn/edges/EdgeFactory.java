/*
 * Picks the edge class from whichever edge-type field is set in the edge config and builds it for
 * the given pair of layers.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

public class EdgeFactory {
  public static IEdge create(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    // checkOneOf returns the field number of the edge type that is set, and the switch dispatches
    // on that number. Any number not matched below reaches the default branch, whose message names
    // the proto field.
    int i = ProtoUtil.checkOneOf(edgeData, new int[]{Adann.EdgeData.CNN_EDGE_FIELD_NUMBER, Adann.EdgeData.FEEDFORWARD_FIELD_NUMBER, Adann.EdgeData.LSTM_FIELD_NUMBER, Adann.EdgeData.WIRE_FIELD_NUMBER});
    switch (i) {
    case Adann.EdgeData.FEEDFORWARD_FIELD_NUMBER:
      return new FeedforwardEdge(edgeData, node1, node2);
    case Adann.EdgeData.CNN_EDGE_FIELD_NUMBER:
        return new CnnEdge(edgeData, node1, node2);
    case Adann.EdgeData.LSTM_FIELD_NUMBER:
      return new LstmEdge(edgeData, node1, node2);
    case Adann.EdgeData.WIRE_FIELD_NUMBER:
      return new WireEdge(edgeData, node1, node2);
    default:
      throw new UnsupportedOperationException("Unimplemented edge type: " +
          edgeData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }
}
