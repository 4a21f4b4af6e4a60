package com.synovia.nn.data;

import com.synovia.nn.data.common.DataArrayInfo;

/**
 * A class that encapsulates one or several variables in a dataset implementation
 * 
 */
public interface IDataChannel
{
    /**
     * The name becomes the batch key that cost functions use to look the channel up.
     */
    public String getName();

    /**
     * Get the next batch of the specific channel
     * 
     * @param startSample The current sample
     * @param batchSize The requested batchSize
     * @param autoLoop If set true, the iterator is automatically reset to the beginning
     * @return The data. If autoLoop is false, it returns the next data batch.
     */
    public DataArrayInfo next(long startSample, long batchSize, boolean autoLoop);

    /**
     * Swap two samples with given indexes. This is usually called to enable shuffling. 
     * This function is only called iff data shuffling is turned on
     * 
     * @param i Sample index #1
     * @param j Sample index #2
     */
    public void swapSamples(int i, int j);
}
