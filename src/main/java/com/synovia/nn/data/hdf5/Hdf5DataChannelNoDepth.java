/*
 * Loads one HDF5 channel that has no depth data fully into a flat float array and serves batches
 * of rows from it. A dense channel stores mTotalDimension values per sample; a sparse one stores a
 * single value per sample, which is expanded after slicing. next slices a batch starting at a
 * sample index, optionally wrapping to the start, then reshapes it to the channel's dimensions.
 * swapSamples reorders the stored data in place.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.common.DataArrayInfo;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import ncsa.hdf.object.h5.H5File;

/**
 * <p>Data Channel Implementation that reads everything into memory.
 * The channel has no depth data.
 * </p>
 * 
 */
public class Hdf5DataChannelNoDepth extends Hdf5DataChannel {
  private float[] mData;

  public Hdf5DataChannelNoDepth(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int sampleCount) {
    super(dataChannel, sampleCount);
    
    if (ProtoUtil.hasField(mDataChannel, Adann.HDF5Database.HDF5DataChannel.DEPTH_FIELD_NUMBER))
      throw new IllegalArgumentException("Hdf5DataChannelNoDepth can't "
          + "handle the depth data channel");
    
    mData = getH5FloatData(dataFile, mDataChannel.getKey());
    LOG.info(String.format("Data channel: %s, key: %s", getName(), dataChannel.getKey()));
    if (dataChannel.getSparse()) {
      // Sparse data holds one value per sample, so its length must equal the sample count.
      if (mSampleCount != mData.length)
        throw new IllegalArgumentException(String.format("Invalid size of sparse data channel. "
            + "Channel: %s, size: %d, expected size: %d", dataChannel.getKey(), mData.length, mSampleCount));
    } // sparse
    else {
      // Dense data must split evenly into samples of mTotalDimension values and give exactly
      // mSampleCount of them; 1000 samples of 784 values need 784000 floats.
      int nSample = mData.length / mTotalDimension;
      if (nSample * mTotalDimension != mData.length || nSample != mSampleCount)
        throw new IllegalArgumentException(String.format("Invalid size of data channel. Channel: %s, "
            + "size: %d, dimensions: %d, expected size: %d", dataChannel.getKey(), nSample, 
            mTotalDimension, mSampleCount));
    } // non-sparse
  }
  
  private int getSampleDim() {
    return mDataChannel.getSparse() ? 1: mTotalDimension;
  }
  
  @Override
  public DataArrayInfo next(long currentSample, long batchSize, boolean autoLoop) {
    DataArrayInfo data = new DataArrayInfo();
    int dim = getSampleDim();
    data.mCurrentSample = currentSample;
    
    if (currentSample + batchSize <= mSampleCount) {
      long nRows = batchSize;
      data.mDataArray = MatrixFactory.getFactory().createDataArray((int)nRows, dim, 
          mData,   (int)(currentSample * dim));
      data.mCurrentSample += nRows;
    } else {
      // This is zero or negative when currentSample is at or past the end. No rows are then taken
      // here, and without autoLoop the result has no data array.
      long nRows = mSampleCount - currentSample;
      
      if (nRows > 0) {
        data.mDataArray = MatrixFactory.getFactory().createDataArray((int)nRows, dim, 
            mData,   (int)(currentSample * dim));
        data.mCurrentSample += nRows;
      }
      
      // Wraps to sample 0 until the batch is full. With 10 samples, currentSample 8 and batchSize
      // 4, rows 8 and 9 are taken above, rows 0 and 1 are taken here, and mCurrentSample ends at
      // (10 + 2) % 10 = 2. A batch larger than the data is filled with whole passes of at most
      // mSampleCount rows.
      while (autoLoop && (data.mDataArray == null || data.mDataArray.getRows() < batchSize)) {
        nRows = data.mDataArray == null ? 0 : data.mDataArray.getRows();
        nRows = Math.min(mSampleCount, batchSize - nRows);
        IDataArray dataLoop = MatrixFactory.getFactory().createDataArray((int)nRows, dim, mData, 0);
        if (data.mDataArray != null)
          data.mDataArray.appendRows(dataLoop);
        else
          data.mDataArray = dataLoop;
        data.mCurrentSample = (data.mCurrentSample + nRows) % mSampleCount;
      }
    }
    
    if (data.mDataArray != null) {
      // sparse
      if (mDataChannel.getSparse())
        data.mDataArray = data.mDataArray.unsparse(mTotalDimension);
      // resize
      data.mDataArray.resize(new int[] {
        mDimensions[0], mDimensions[1], mDimensions[2], data.mDataArray.getRows()
      });
    }

    return data;
  }

  @Override
  public void swapSamples(int s1, int s2) {
    int dim = getSampleDim();
    for (int i = 0; i < dim; ++i) {
      float v = mData[s1 * dim + i];
      mData[s1 * dim + i] = mData[s2 * dim + i];
      mData[s2 * dim + i] = v;
    }
  }
}
