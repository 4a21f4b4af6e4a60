/*
 * Batch iterator over a fixed number of samples held in subclass-created channels. nextCpu asks
 * each channel for its slice at the shared cursor and checks that all channels report the same
 * next cursor and row count. It then gathers the slices into one reused CPU batch, which next
 * uploads into one reused GPU batch. Shuffling permutes sample indices identically in every
 * channel, only when the next batch would pass the end. Each returned batch is overwritten by the
 * following call.
 */
package com.synovia.nn.data;

import com.synovia.nn.data.common.DataArrayInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An iterator that supports batch operations
 * 
 */
public abstract class BaseDataIterator implements IDataIterator
{
    private long mBatchSize = 128;
    private boolean mAutoLoop = false;
    private boolean mEnableShuffle = false;
    /**
     * Seeded in the constructor, so a given seed gives the same shuffle order.
     */
    protected Random mRnd = null;
    private DataBatchGpu mCurrentBatchGpu; 
    protected DataBatchCpu mCurrentBatchCpu;

    // this is the id of the (starting) sample of the data stored in the batch
    protected long mCurrentSample = 0;
    private long mSampleCount;

    protected List<IDataChannel> mChannels = new ArrayList<IDataChannel>();

    public BaseDataIterator(long sampleCount, long randomSeed)
    {
        mCurrentBatchGpu = null;
        mCurrentBatchCpu = new DataBatchCpu();
        mRnd = new Random(randomSeed);
        mSampleCount = sampleCount;
        // Called from the base constructor, so subclass field initializers have not run yet when
        // createChannels executes.
        createChannels();
    }

    protected abstract void createChannels();

    @Override
    public void setBatchSize(long batchSize)
    {
        if (batchSize < 1)
        {
            // Zero or negative sizes are rejected; the default is 128.
            throw new IllegalArgumentException("Invalid batch size");
        }
        mBatchSize = batchSize;
    }

    @Override
    public long getBatchSize()
    {
        return mBatchSize;
    }

    @Override
    public void setAutoLoop(boolean autoLoop)
    {
        mAutoLoop = autoLoop;
    }

    @Override
    public boolean getAutoLoop()
    {
        return mAutoLoop;
    }

    @Override
    public void setShuffle(boolean shuffle)
    {
        mEnableShuffle = shuffle;
    }

    public boolean getShuffle()
    {
        return mEnableShuffle;
    }
    
    @Override
    public void reset()
    {
        // Only rewinds the cursor; any shuffled order stays in place.
        mCurrentSample = 0;
    }

    public DataBatchGpu next()
    {
        DataBatchCpu batchCpu = nextCpu();
        if (batchCpu == null)
        {
            return null;
        }

        if (mCurrentBatchGpu == null)
        {
            // Allocated on the first batch and reused afterwards, so its contents change on every
            // call.
            mCurrentBatchGpu = new DataBatchGpu();
        }

        mCurrentBatchGpu.setData(batchCpu);
        return mCurrentBatchGpu;
    }

    public DataBatchCpu nextCpu()
    {
        boolean gotNullData = false;
        long newCurrentSample = -1;
        int nSamples = -1;

        // With 1000 samples and batch size 128, a cursor at 896 triggers a reshuffle because 896 +
        // 128 exceeds 1000.
        if (mCurrentSample + mBatchSize > mSampleCount && mEnableShuffle)
        {
            shuffle();
        }

        mCurrentBatchCpu.beginAdd();

        for (IDataChannel channel : mChannels)
        {
            DataArrayInfo dataArray = channel.next(mCurrentSample, mBatchSize, mAutoLoop);

            if (newCurrentSample < 0)
            {
                newCurrentSample = dataArray.mCurrentSample;
            }

            // Channels must agree on where the next batch starts, otherwise their samples would
            // drift apart.
            if (newCurrentSample != dataArray.mCurrentSample)
            {
                throw new IllegalArgumentException("Inconsistent new current sample");
            }

            if (dataArray.mDataArray == null)
            {
                gotNullData = true;
                // A channel with no data ends the round: later channels are not queried and null
                // is returned, though the cursor still moves.
                break;
            }

            if (nSamples < 0)
            {
                nSamples = dataArray.mDataArray.getRows();
            }

            if (nSamples != dataArray.mDataArray.getRows())
            {
                throw new IllegalArgumentException("Inconsistent number of samples");
            }

            mCurrentBatchCpu.add(channel.getName(), dataArray.mDataArray);
        }

        mCurrentBatchCpu.endAdd();

        mCurrentSample = newCurrentSample;

        return gotNullData ? null : mCurrentBatchCpu;
    }

    @Override
    public void free()
    {
        if (mCurrentBatchGpu != null)
        {
            mCurrentBatchGpu.free();
            mCurrentBatchGpu = null;
        }
    }

    protected void shuffle()
    {
        // We only swap the indexes of samples.
        // Change in indexes is reflected in implementation classes of IDataChannel::swapSample()
        // The actual columns are not copied.
        for (int i = ((int)mSampleCount) - 1; i > 0; i--) 
        {
            // j is drawn from 0 to i-1, never i itself, and each swap is applied to every channel
            // so samples stay aligned across channels.
            int j = mRnd.nextInt(i);
            assert(i != j);
            for (IDataChannel channel : mChannels)
            {
                channel.swapSamples(i, j);
            }
        }
    }
}
