/*
 * Serializable request that carries a worker's model derivatives, its training metrics and the
 * time it received the model; BeanHandler deserializes it and passes it to
 * ModelManager.updateModel, whose own thread applies it later.
 */
package com.synovia.nn.spark.http.beans.request;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.http.beans.BeanCodes;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TrainingUpdateRequestBean extends RequestBean {
	private static final long serialVersionUID = -487559247181114343L;

	@Override
	public int getCode() {
		return BeanCodes.TRAIN_UPDATE_REQUEST;
	}

	
	public ProtobufMessageWrapper<Adann.ModelDerivatives> mModelDeriv;
	public ProtobufMessageWrapper<Adann.MetricAccumulatorData> mMetricData;
	/**
	 * ModelManager.run compares this with System.currentTimeMillis, so it is in milliseconds;
	 * updates older than the configured limit are dropped without touching the model.
	 */
	public long mModelReceivingTimestamp;
	
	public TrainingUpdateRequestBean(Adann.ModelDerivatives modelDeriv, Adann.MetricAccumulatorData metricAcc, long modelReceivingTimestamp) {
		super();
		mModelDeriv = new ProtobufMessageWrapper<Adann.ModelDerivatives>(modelDeriv);
		mMetricData = new ProtobufMessageWrapper<Adann.MetricAccumulatorData>(metricAcc);
		mModelReceivingTimestamp = modelReceivingTimestamp;
	}
	
	/**
	 * Both hooks use only default serialization, so the two wrappers and the timestamp are written
	 * and read as plain fields.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}
	
}
