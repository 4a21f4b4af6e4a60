package com.synovia.nn.spark.http.beans.response;

/**
 * Acknowledges a request that needs no answer.
 */
public class DoneResponseBean extends ResponseBean {
	/**
	 * It carries no fields, so receiving an instance is the entire answer.
	 */
	private static final long serialVersionUID = 1L;
}
