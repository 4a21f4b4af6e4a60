package com.synovia.nn.spark.http;

import org.apache.spark.api.java.function.Function2;

/**
 * Adds up the counts that the workers return.
 */
public class SumReducer implements Function2<Integer, Integer, Integer> {
	/**
	 * Both counts are unboxed, so a null from a worker throws here, and a sum above
	 * Integer.MAX_VALUE wraps to a negative value.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public Integer call(Integer a, Integer b) throws Exception {
		return a + b;
	}
}
