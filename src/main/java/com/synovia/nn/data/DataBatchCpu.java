/*
 * Named set of CPU data arrays forming one batch, every array holding the same number of rows.
 * Filling happens between beginAdd and endAdd. The first add of a channel stores a copy, and later
 * adds copy into that stored array so its storage is reused across batches. beginAdd does not
 * clear the map, so channels from an earlier round remain. The copy constructor copies each array,
 * and serialization uses the default field form.
 */
package com.synovia.nn.data;

import com.synovia.nn.math.IDataArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataBatchCpu implements Serializable
{
    private static final long serialVersionUID = -5663846945374962241L;
    private Map<String, IDataArray> mDataMap;
    private int mSampleCount;
    private boolean mIsAdding;

    public DataBatchCpu()
    {
        mDataMap = new HashMap<String, IDataArray>();
        // -1 means no array has been added since the last beginAdd.
        mSampleCount = -1;
        mIsAdding = false;
    }

    public DataBatchCpu(DataBatchCpu other)
    {
        if (other == null)
        {
            throw new IllegalArgumentException("The other batch is null");
        }

        this.mSampleCount = other.mSampleCount;
        this.mIsAdding = other.mIsAdding;
        this.mDataMap = new HashMap<String, IDataArray>();
        for (Map.Entry<String, IDataArray> entry : other.mDataMap.entrySet())
        {
            // Each array is copied, so the new batch shares no storage with the other.
            this.mDataMap.put(entry.getKey(), entry.getValue().copy());
        }
    }

    public void beginAdd()
    {
        // Resetting the count lets the first add of the new round set the batch size.
        mSampleCount = -1;
        mIsAdding = true;
    }

    public void add(String channelName, IDataArray data)
    {
        if (!mIsAdding)
        {
            throw new IllegalArgumentException(
                    "Make sure to call add() in between beginAdd() and endAdd()");
        }

        if (mSampleCount < 0)
        {
            // The first array fixes the row count for the round; after a 128-row array, a 64-row
            // one throws.
            mSampleCount = data.getRows();
        }

        if (mSampleCount != data.getRows())
        {
            throw new IllegalArgumentException(
                    "All data matrix in a batch must have the same number of rows");
        }
        
        if (!mDataMap.containsKey(channelName))
        {
            mDataMap.put(channelName, data.copy());
        }
        else
        {
            data.copyTo(mDataMap.get(channelName));
        }
    }

    public void endAdd()
    {
        mIsAdding = false;
    }

    /**
     * @return The number of channels
     */
    public int getChannelCount()
    {
        return mDataMap.size();
    }

    /**
     * @return The number of samples
     */
    public long getSampleCount()
    {
        if (mDataMap.size() == 0)
        {
            // An empty batch has no meaningful count, so this throws instead of returning -1.
            throw new IllegalArgumentException("There is no data in the map");
        }
        return mSampleCount;
    }

    /**
     * Get the desired data from the batch of data
     */
    public IDataArray getChannel(String channelName)
    {
        // Returns null for an unknown channel.
        return mDataMap.get(channelName);
    }

    public Set<String> getChannels()
    {
        return mDataMap.keySet();
    }
    
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException
    {
        aInputStream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException
    {
        aOutputStream.defaultWriteObject();
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        for (String sChannel : mDataMap.keySet())
        {
            str.append(sChannel);
            str.append(": ");
            str.append(mDataMap.get(sChannel).toString());
            str.append("\n");
        }
        return str.toString();
    }
}
