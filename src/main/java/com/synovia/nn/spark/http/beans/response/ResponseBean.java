package com.synovia.nn.spark.http.beans.response;

import java.io.Serializable;

/**
 * An answer of the parameter server.
 */
public abstract class ResponseBean implements Serializable {
	/**
	 * Changing this value makes objects written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
}
