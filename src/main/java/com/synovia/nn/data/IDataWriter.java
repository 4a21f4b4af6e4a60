package com.synovia.nn.data;

import com.synovia.nn.math.IMatrix;

/**
 * Interface used to write DataArrays
 * 
 */
public interface IDataWriter
{
    public void write(String[] layerNames, IMatrix[] matrices);

	/**
	 * Must be called to release the output once writing is finished.
	 */
	public void close(); 
}
