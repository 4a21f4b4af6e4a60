package com.synovia.nn.data.common;

import com.synovia.nn.math.IDataArray;

/**
 * Pairs a batch of data with the sample index where the following read should begin.
 */
public class DataArrayInfo {
	public IDataArray	mDataArray;		// the data
	public long mCurrentSample;	// index of next sample
	
	public DataArrayInfo() {
		this.mDataArray = null;
		this.mCurrentSample = 0l;
	}
}
