/*
 * Response that carries a training operation message, held in a protobuf wrapper that the only
 * constructor builds from the given message.
 */
package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

public class TrainOpResponseBean extends ResponseBean {
	private static final long serialVersionUID = 1L;

	public ProtobufMessageWrapper<Adann.TrainOperation> mMessage;

	public TrainOpResponseBean(Adann.TrainOperation message) {
		super();
		mMessage = new ProtobufMessageWrapper<Adann.TrainOperation>(message);
	}
}
