package com.synovia.nn.spark.http.beans.request;

import java.io.Serializable;

/**
 * A request sent to the parameter server; {@link #getCode()} tells the server which one it is.
 */
public abstract class RequestBean implements Serializable {
	/**
	 * Changing this value makes objects written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @return one of the codes in {@link com.synovia.nn.spark.http.beans.BeanCodes}
	 */
	public abstract int getCode();
}
