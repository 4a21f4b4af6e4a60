/*
 * Integer codes that request beans return from getCode; BeanHandler switches on them to choose
 * which ModelManager call to make and which response bean to send back.
 */
package com.synovia.nn.spark.http.beans;

/**
 * constants identify beans
 */
public class BeanCodes {
	public static final int TRAIN_UPDATE_REQUEST = 0; // TrainingUpdateRequestBean
	public static final int MODEL_REQUEST = 1;
	public static final int TRAIN_OP_REQUEST = 2;
	public static final int EVAL_OP_REQUEST = 3;
	public static final int EVAL_METRIC_UPDATE_REQUEST = 4; // EvalMetricUpdateRequestBean
}
