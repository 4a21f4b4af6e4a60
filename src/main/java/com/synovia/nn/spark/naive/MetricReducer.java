/*
 * Merges two wrapped metric-accumulator protos into one and is used for both merge steps of a tree
 * aggregation. Each call unwraps both messages, builds a MetricAccumulator from each, accumulates
 * the second into the first and wraps the result as a new proto.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.spark.api.java.function.Function2;

public class MetricReducer implements 
	Function2<ProtobufMessageWrapper<MetricAccumulatorData>, ProtobufMessageWrapper<MetricAccumulatorData>, ProtobufMessageWrapper<MetricAccumulatorData>> {
	private static final long serialVersionUID = 4544317359129346771L;

	@Override
	public ProtobufMessageWrapper<MetricAccumulatorData> call(ProtobufMessageWrapper<MetricAccumulatorData> pb1,
		ProtobufMessageWrapper<MetricAccumulatorData> pb2) throws Exception {
		
		// A null side acts as the empty value, so the aggregation's null zero passes the other
		// operand through unchanged; two nulls give null.
		if (pb1 == null || pb2 == null) return (pb1 == null ? pb2 : pb1);
		
		MetricAccumulator finalMetricAcc = new MetricAccumulator(pb1.getMessage(MetricAccumulatorData.newBuilder()));
		finalMetricAcc.accumulate(new MetricAccumulator(pb2.getMessage(MetricAccumulatorData.newBuilder())));
		
		return new ProtobufMessageWrapper<MetricAccumulatorData>(finalMetricAcc.toProto());
	}

	/**
	 * The class has no instance fields, so default serialization is all it needs.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}	
	
}
