/*
 * Request with no payload; the evaluation-operation code alone says what is asked.
 */
package com.synovia.nn.spark.http.beans.request;

import com.synovia.nn.spark.http.beans.BeanCodes;

public class EvalOpRequestBean extends RequestBean {
	private static final long serialVersionUID = 1L;

	@Override
	public int getCode() {
		return BeanCodes.EVAL_OP_REQUEST;
	}
}
