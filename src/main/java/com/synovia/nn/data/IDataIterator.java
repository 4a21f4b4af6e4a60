package com.synovia.nn.data;

/**
 * The interface of the data iterator class
 * 
 */
public interface IDataIterator
{
    /**
     * Set the batch size
     */
    public void setBatchSize(long batchSize);

    /**
     * Get the current setting of the batch size
     * 
     * @return The batch size currently set
     */
    public long getBatchSize();

    /**
     * Set the auto-loop flag. When this flag is set to true, the data iteration automatically circulates around when
     * the dataset reaches the end.
     */
    public void setAutoLoop(boolean autoLoop);

    /**
     * Get the flag controlling whether or not the data iterator should automatically return to the beginning of the
     * dataset when the iterator reaches the end.
     * 
     * @return The flag of auto-looping data iteration
     */
    public boolean getAutoLoop();

    /**
     * Enable dynamic shuffling. When enabled, each sample is dynamically shuffled on the fly.
     * 
     * If the dataset implementation has not implemented this functionality, an exception should be thrown.
     */
    public void setShuffle(boolean shuffle);
    
    /**
     * @return whether or not the dataset dynamically shuffles samples on each minibatch iteration
     */
    public boolean getShuffle();

    /**
     * Reset the data iterator to the beginning of the dataset.
     */
    public void reset();

    /**
     * Read the next data batch
     * 
     * @return The current data batch
     */
    DataBatchGpu next();

    /**
     * Read the next data batch
     * 
     * @return The current data batch
     */
    DataBatchCpu nextCpu();

    /**
     * Free any allocated resources
     */
    public void free();
}
