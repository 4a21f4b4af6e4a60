/*
 * Response that carries model data in a protobuf wrapper and stamps it with the clock reading
 * taken when the bean is built.
 */
package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

public class ModelResponseBean extends ResponseBean {
	private static final long serialVersionUID = 1L;

	public ProtobufMessageWrapper<Adann.ModelData> mMessage;
	/** The server's time when the model was sent. */
	public long mTimestamp;

	public ModelResponseBean(Adann.ModelData message) {
		super();
		mMessage = new ProtobufMessageWrapper<Adann.ModelData>(message);
		// Read in the constructor, in milliseconds since the epoch, so it dates the bean's
		// creation rather than any later step.
		mTimestamp = System.currentTimeMillis();
	}
}
