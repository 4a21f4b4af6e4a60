/*
 * Response that carries an evaluation operation message, held in a protobuf wrapper that the only
 * constructor builds from the given message.
 */
package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

public class EvalOpResponseBean extends ResponseBean {
	private static final long serialVersionUID = 1L;

	public ProtobufMessageWrapper<Adann.EvalOperation> mMessage;

	public EvalOpResponseBean(Adann.EvalOperation message) {
		super();
		mMessage = new ProtobufMessageWrapper<Adann.EvalOperation>(message);
	}
}
