/*
 * Named set of GPU-side matrices mirroring a CPU batch. setData drops and frees matrices for
 * channels absent from the new batch and allocates a matrix the first time a channel appears. It
 * then refills every channel from its CPU array, so matrices are reused across batches. add
 * inserts matrices directly, and free releases them all.
 */
package com.synovia.nn.data;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataBatchGpu
{
    private Map<String, IMatrix> mDataMap;
    
    public DataBatchGpu()
    {
        mDataMap = new HashMap<String, IMatrix>();
    }
    
    public void setData(DataBatchCpu batchCpu)
    {
        Set<String> newChannels = batchCpu.getChannels();
        
        // Remove the channels that don't exist in newChannels
        Iterator<Map.Entry<String, IMatrix>> it = mDataMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, IMatrix> entry = it.next();
            if (!newChannels.contains(entry.getKey()))
            {
                // Freed as it leaves the map, so dropping a channel releases its GPU memory.
                entry.getValue().free();
                it.remove();
            }
        }
        
        for (String k : newChannels)
        {
            IDataArray dataMatrix = batchCpu.getChannel(k);
            
            // our matrix must have rank 4
            int[] shape; 
            // Rank-4 arrays keep their shape; others become columns by 1 by 1 by rows, so a 128 by
            // 10 array gives {10, 1, 1, 128}.
            if (dataMatrix.shape().length == 4) 
            {
                shape = dataMatrix.shape().clone();
            } else 
            {
                // FIXME: this may break anyone that uses weird shapes, e.g: rank 3
                shape = new int[] {dataMatrix.getCols(), 1, 1, dataMatrix.getRows()}; 
            }
            if (!mDataMap.containsKey(k))            
            {
                mDataMap.put(k, MatrixFactory.getFactory().createMatrix(shape));
            }
            // The existing matrix is refilled with this batch's shape each time.
            mDataMap.get(k).fromDataArray(dataMatrix, shape);
        }
    }
    
    public void add(String channel, IMatrix data)
    {
        if (!mDataMap.containsKey(channel))
        {
            // The first add stores the caller's matrix itself, so free() on this batch frees it.
            mDataMap.put(channel, data);
        }
        else
        {
            // Later adds resize the stored matrix and copy into it, leaving the caller's matrix
            // separate.
            mDataMap.get(channel).resize(data.shape());
            data.copyTo(mDataMap.get(channel));
        }
    }
    
    public boolean hasChannel(String channel)
    {
        return mDataMap.containsKey(channel);
    }

    public IMatrix getChannel(String channel)
    {
        if (!hasChannel(channel))
        {
            // The message lists the available channels to help spot a misnamed one.
            String s = String.format("Couldn't find data channel: %s.", channel);
            s += " Set of channels: ";
            for (String k : mDataMap.keySet())
            {
                s += k + ", ";
            }
            throw new IllegalArgumentException(s);
        }
        return mDataMap.get(channel);
    }

    public void free()
    {
        for (String k : mDataMap.keySet())
        {
            mDataMap.get(k).free();
        }
        mDataMap.clear();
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
