/*
 * Sums the model derivatives that workers send as wrapped ModelDerivatives protos. Each merge
 * rebuilds a SparkDerivativeSet from each proto, accumulates the second into the first, serializes
 * the sum and frees both sets.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.spark.AccumulatorParam;

public class ModelDerivAccumulator implements 
	AccumulatorParam<ProtobufMessageWrapper<ModelDerivatives>> {
	private static final long serialVersionUID = 7585905550377499854L;
	
	public ModelDerivAccumulator() {
		
	}
	
	@Override
	public ProtobufMessageWrapper<ModelDerivatives> addAccumulator(ProtobufMessageWrapper<ModelDerivatives> deriv1,
		ProtobufMessageWrapper<ModelDerivatives> deriv2) {
		// Adding one worker value and merging two partial sums are the same operation here.
		return addInPlace(deriv1, deriv2);
	}

	@Override
	public ProtobufMessageWrapper<ModelDerivatives> addInPlace(ProtobufMessageWrapper<ModelDerivatives> pb1OUT,
		ProtobufMessageWrapper<ModelDerivatives> pb2IN) {
		
		// Null stands for no derivatives yet, so a null operand returns the other unchanged; this
		// makes zero's null a neutral element.
		if ((pb1OUT == null) || (pb2IN == null)) return (pb1OUT == null ? pb2IN : pb1OUT);
		
		SparkDerivativeSet derivFinal = new SparkDerivativeSet();
		derivFinal.fromProto(pb1OUT.getMessage(ModelDerivatives.newBuilder()));
		
		SparkDerivativeSet deriv2 = new SparkDerivativeSet();
		deriv2.fromProto(pb2IN.getMessage(ModelDerivatives.newBuilder()));
		
		derivFinal.accumulate(deriv2);
		
		// The proto is built before both sets are freed, since free is called on each right after.
		ModelDerivatives deriv = derivFinal.toProto();
		deriv2.free();
		derivFinal.free();
		
		return new ProtobufMessageWrapper<ModelDerivatives>(deriv);
	}

	@Override
	public ProtobufMessageWrapper<ModelDerivatives> zero(ProtobufMessageWrapper<ModelDerivatives> initialValue) {
		// Null is returned whatever initialValue is, matching addInPlace's treatment of null as
		// empty.
		return null;
	}

	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}	
		
}
