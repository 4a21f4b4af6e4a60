package com.synovia.nn.model;

import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.util.ProtoUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A container for all derivatives collected from the intermediate edges
 * in the network
 */
public class DerivativeSet extends HashMap<String, DerivativePair> {

	private static final long serialVersionUID = -4603980293570899986L;

	public void free() {
		for (String k : keySet()) {
			get(k).free();
		}
		clear();
	}

	/**
	 * Replaces the contents, freeing held matrices first.
	 */
	public void fromProto(ModelDerivatives modelDeriv) {
		free();

		// Without an accumulation count the count defaults to 1, meaning no scaling.
		int cnt = 1;

		if (ProtoUtil.hasField(modelDeriv, ModelDerivatives.ACCUMULATION_COUNT_FIELD_NUMBER)) {
			cnt = modelDeriv.getAccumulationCount();
		}

		for (ModelDerivatives.DerivativeEntry entry : modelDeriv
				.getDerivativesList()) {
			DerivativePair derivPair = DerivativePair.fromProto(entry.getValue());

			// average the accumulated derivatives
			if (cnt > 1) {
				derivPair.mNewDeriv.multi(1.0f / cnt);
			}

			put(entry.getKey(), derivPair);
		}
	}

	private void readObject(ObjectInputStream aInputStream)
			throws ClassNotFoundException, IOException {
		// always perform the default de-serialization first
		aInputStream.defaultReadObject();
	}

	/**
	 * This is the default implementation of writeObject. Customise if necessary
	 */
	private void writeObject(ObjectOutputStream aOutputStream)
			throws IOException {
		// perform the default serialization for all non-transient, non-static
		// fields
		aOutputStream.defaultWriteObject();
	}
}
