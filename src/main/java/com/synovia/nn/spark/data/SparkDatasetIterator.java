/*
 * Regroups the batches from a source iterator into batches of mBatchSize rows per channel. nextCpu
 * copies rows out of each incoming channel array into per-channel lists, keeps rows beyond the
 * batch size in mRemainingData, and serves those first on the next call. next() wraps the CPU
 * batch in one reused GPU batch until free() is called.
 */
package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SparkDatasetIterator implements IDataIterator {
  private long mBatchSize = 128;
  private boolean mAutoLoop = false;
  private boolean mEnableShuffle = false;
  private Iterator<DataBatchCpu> mDataSource;

  /**
   * Every next() call reuses this batch, so the batch it returned earlier is overwritten by the
   * next one.
   */
  private DataBatchGpu mCurrentBatch;

  /**
   * Holds, per channel name, the rows from a source batch that did not fit.
   */
  private Map<String, ChannelDataInfo> mRemainingData;

  public SparkDatasetIterator(Iterator<DataBatchCpu> dataSource) {
    mDataSource = dataSource;
    mRemainingData = new HashMap<String, ChannelDataInfo>();
  }

  @Override
  public void setBatchSize(long batchSize) {
    mBatchSize = batchSize;
  }

  @Override
  public long getBatchSize() {
    return mBatchSize;
  }

  @Override
  public void setAutoLoop(boolean autoLoop) {
    mAutoLoop = autoLoop;
  }

  @Override
  public boolean getAutoLoop() {
    return mAutoLoop;
  }

  @Override
  public void setShuffle(boolean shuffle) {
    mEnableShuffle = shuffle;
  }

  @Override
  public boolean getShuffle() {
    return mEnableShuffle;
  }

  @Override
  public void reset() {
  }

  @Override
  public DataBatchGpu next() {
    DataBatchCpu batchCpu = nextCpu();
    if (batchCpu == null)
      return null;
    if (mCurrentBatch == null)
      mCurrentBatch = new DataBatchGpu();
    mCurrentBatch.setData(batchCpu);
    return mCurrentBatch;
  }
  
  /**
   * Holds one channel's rows plus the shape sent to createDataArray; -1 marks a value not yet
   * known.
   */
  private class ChannelDataInfo {
    public List<float[]> mData;
    public int mGreatestDim;
    public int mWidth;
    public int mHeight;
    public ChannelDataInfo() {
      mData = new ArrayList<float[]>();
      mGreatestDim = -1;
      mWidth = -1;
      mHeight = -1;
    }
  }

  @Override
  public DataBatchCpu nextCpu() {
    // Returns null once the source is empty and no carried-over rows remain.
    if (!mDataSource.hasNext() && mRemainingData.isEmpty()) {
      return null;
    }

    Map<String, ChannelDataInfo> lsData = new HashMap<String, ChannelDataInfo>();
    int dataSize = 0;
    boolean bLeftOver = false;
    
    for (String sChannel : mRemainingData.keySet()) {
      ChannelDataInfo cdiRemaining = mRemainingData.get(sChannel);
      ChannelDataInfo cdi = new ChannelDataInfo();
      // At most one batch is taken from the leftovers; the rest stays for the next call.
      List<float[]> lsTaken = cdiRemaining.mData.subList(0, (int) Math.min(mBatchSize, cdiRemaining.mData.size()));
      cdi.mData.addAll(lsTaken);
      lsTaken.clear();
      bLeftOver = !cdiRemaining.mData.isEmpty();
      cdi.mGreatestDim = cdiRemaining.mGreatestDim;
      cdi.mWidth = cdiRemaining.mWidth;
      cdi.mHeight = cdiRemaining.mHeight;
      lsData.put(sChannel, cdi);
      // dataSize ends as the row count of the last channel seen, so the channels are taken to have
      // equal row counts.
      dataSize = cdi.mData.size();
    }
    // Overflow from this call is gathered afresh below, so the used-up leftovers must be cleared
    // first.
    if (!bLeftOver)
      mRemainingData.clear();
    
    // Pulls source batches until the batch is full. With a batch size of 128 and source batches of
    // 50 rows, the third source batch adds 28 rows and leaves 22 in mRemainingData.
    while (mDataSource.hasNext() && dataSize < mBatchSize) {
      DataBatchCpu srcBatch = mDataSource.next();
      for (String sChannel : srcBatch.getChannels()) {
        ChannelDataInfo channelData = lsData.get(sChannel);
        if (channelData == null) {
          channelData = new ChannelDataInfo();
          lsData.put(sChannel, channelData);
        }

        ChannelDataInfo cdiRemainingData = collectSamples(srcBatch.getChannel(sChannel), channelData);
        if (cdiRemainingData != null) {
          mRemainingData.put(sChannel, cdiRemainingData);
        }
        dataSize = channelData.mData.size();
      }
    }

    if (lsData.size() == 0)
      return null;

    // create the new batch
    DataBatchCpu newBatch = new DataBatchCpu();
    newBatch.beginAdd();
    for (String sChannel : lsData.keySet()) {
        ChannelDataInfo cdi = lsData.get(sChannel);
        // Each channel's rows become one array, built from its widest column count and the last
        // width and height seen.
        newBatch.add(sChannel, MatrixFactory.getFactory().createDataArray(
            cdi.mData, cdi.mGreatestDim, cdi.mWidth, cdi.mHeight));
    }
    newBatch.endAdd();
    return newBatch;
  }

  private ChannelDataInfo collectSamples(IDataArray srcData, ChannelDataInfo cdi) {
    // nRows is the room left in this channel's batch; in the example above it is 28 for the third
    // source batch.
    int nRows = (int) mBatchSize - cdi.mData.size();
    
    int[] srcShape = srcData.shape();
    // A four-dimensional array takes width and height from its first two dimensions; anything else
    // counts as rows getCols() wide with a height of 1.
    if (srcShape.length == 4) {
      cdi.mWidth = srcShape[0];
      cdi.mHeight = srcShape[1];
    } else {
      cdi.mWidth = srcData.getCols();
      cdi.mHeight = 1;
    }
    cdi.mGreatestDim = Math.max(cdi.mGreatestDim, srcData.getCols());
    
    float[][] arrData = srcData.toArray();
    for (int i = 0; i < Math.min(nRows, arrData.length); ++i) {
      cdi.mData.add(Arrays.copyOf(arrData[i], arrData[i].length));
    }
    // Rows from index nRows on go to a new holder with the same shape values, which is returned
    // for mRemainingData; a null result means every row fitted.
    if (arrData.length > nRows) {
      ChannelDataInfo cdiRemaining = new ChannelDataInfo();
      for (int i = nRows; i < arrData.length; ++i) {
        cdiRemaining.mData.add(Arrays.copyOf(arrData[i], arrData[i].length));
      }
      cdiRemaining.mGreatestDim = cdi.mGreatestDim;
      cdiRemaining.mWidth = cdi.mWidth;
      cdiRemaining.mHeight = cdi.mHeight;
      return cdiRemaining;
    } else {
      return null;
    }
  }

  @Override
  public void free() {
    // Releases the GPU batch and clears the field, so a later next() creates a fresh one.
    if (mCurrentBatch != null) {
      mCurrentBatch.free();
      mCurrentBatch = null;
    }
  }
}
