/*
 * Lets a model pass through Java serialization by carrying its protobuf form; the model field
 * itself is transient. The protobuf is captured once, in the constructor. After deserialization
 * the model field is null, and getModel rebuilds the model lazily from that protobuf, so changes
 * made to the model after wrapping are not carried across.
 */
package com.synovia.nn.pe.wrappers;

import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ModelWrapper implements Serializable {

	private static final long serialVersionUID = -2917606015093180703L;

	// Main objects
	private transient IModel mModel;
	private ProtobufMessageWrapper<Adann.ModelData> mModelData;

	public ModelWrapper(IModel model) {
		mModel = model;
		mModelData = new ProtobufMessageWrapper<>(
				mModel.toProto());
	}

	public IModel getModel() {
		if (mModel == null)
			mModel = ModelFactory.create(mModelData.getMessage(Adann.ModelData.newBuilder()));

		return mModel;
	}

	private void readObject(ObjectInputStream aInputStream)
			throws ClassNotFoundException, IOException {
		// always perform the default de-serialization first
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream)
			throws IOException {
		aOutputStream.defaultWriteObject();
	}

}
