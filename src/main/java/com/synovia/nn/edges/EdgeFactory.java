package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

public class EdgeFactory {
  /**
   * Picks the edge class from whichever oneof field is set. checkOneOf gets the CNN field first in
   * its list, and unknown numbers are rejected with the proto field's name.
   */
  public static IEdge create(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    // field numbers: 20 = feedforward, 21 = cnn, 22 = lstm, 23 = wire edge
    int i = ProtoUtil.checkOneOf(edgeData, new int[]{21, 20, 22, 23});
    switch (i) {
    case 20:
      return new FeedforwardEdge(edgeData, node1, node2);
    case 21:
        return new CnnEdge(edgeData, node1, node2);
    case 22:
      return new LstmEdge(edgeData, node1, node2);
    case 23:
      return new WireEdge(edgeData, node1, node2);
    default:
      throw new UnsupportedOperationException("Unimplemented edge type: " +
          edgeData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }
}
