/*
 * Request that sends a metric accumulator's data to the server under the evaluation-metric update
 * code.
 */
package com.synovia.nn.spark.http.beans.request;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.http.beans.BeanCodes;
import com.synovia.nn.spark.wrappers.ProtobufMessageWrapper;

public class EvalMetricUpdateRequestBean extends RequestBean {
	private static final long serialVersionUID = 1L;

	@Override
	public int getCode() {
		return BeanCodes.EVAL_METRIC_UPDATE_REQUEST;
	}

	/**
	 * Set only by the constructor, which wraps the accumulator message instead of storing it
	 * directly.
	 */
	public ProtobufMessageWrapper<Adann.MetricAccumulatorData> mMetricData;

	public EvalMetricUpdateRequestBean(Adann.MetricAccumulatorData metricAcc) {
		super();
		mMetricData = new ProtobufMessageWrapper<Adann.MetricAccumulatorData>(metricAcc);
	}
}
