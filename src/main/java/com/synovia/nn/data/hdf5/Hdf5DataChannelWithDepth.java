/*
 * Loads a channel whose samples have varying depth. The flat float data and an integer depth per
 * sample are read from two HDF5 keys, and prefix offsets locate each sample's slice. next gathers
 * a batch of samples as separate arrays, expanding sparse ones and cutting each to the depth
 * limit, then builds one data array from the list. Shuffling swaps only the depth and index
 * entries, so mData itself is never reordered.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.common.DataArrayInfo;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ncsa.hdf.object.h5.H5File;

/**
 * <p>
 * Implementation of a data channel that accompanies with a depth data
 * </p>
 * 
 */
public class Hdf5DataChannelWithDepth extends Hdf5DataChannel {
	private float[] mData;
	private int[] mDepth;
	// Start offset and length of each sample in mData
	private int[] mSampleStartIdx;
	private int[] mSampleLen;

	/**
	 * <p>
	 * Maximum depth (time steps) we allow. If maxDepth == 0, we consider the
	 * maximum depth is unbounded. If maxDepth < 0, it's invalid parameter and
	 * we throw runtime exception.
	 * </p>
	 */
	private int mMaxDepth;

	public Hdf5DataChannelWithDepth(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int maxDepth,
			int sampleCount) {
		super(dataChannel, sampleCount);

		// The depth data supplies the third axis, so the third configured dimension must be 1.
		if (mDimensions[2] != 1) {
			throw new IllegalArgumentException(String.format("Data channel %s: "
					+ "since you already specified" + "a depth file, the 3rd dimension of this data channel "
					+ "must not be specified", getName()));
		}

		mMaxDepth = maxDepth;
		if (mMaxDepth < 0) {
			throw new IllegalArgumentException(String.format("Invalid maxDepth: %d", mMaxDepth));
		}
		if (mMaxDepth > 0) {
			LOG.info(String.format("Data channel: %s, key: %s, max depth = %d", getName(), dataChannel.getKey(),
					mMaxDepth));
		}

		if (!ProtoUtil.hasField(mDataChannel, Adann.HDF5Database.HDF5DataChannel.DEPTH_FIELD_NUMBER))
			throw new IllegalArgumentException("Hdf5DataChannelWithDepth requires "
					+ "the depth data channel");
		mData = getH5FloatData(dataFile, mDataChannel.getKey());
		mDepth = getH5IntData(dataFile, mDataChannel.getDepth());

		if (mSampleCount != mDepth.length)
			throw new IllegalArgumentException(String.format(
					"Invalid size of depth data channel. Channel: "
							+ "%s, size: %d, expected size: %d", 
					mDataChannel.getDepth(), mDepth.length, mSampleCount));
		// Sparse samples hold one value per step, so the depths must add up to the data length.
		if (mDataChannel.getSparse()) {
			int sumLen = 0;
			for (int i = mDepth.length - 1; i >= 0; --i)
				sumLen += mDepth[i];
			if (sumLen != mData.length)
				throw new IllegalArgumentException(String.format("Invalid size of sparse data with depth. "
						+ "Channel = %s, length = %d, expected length = %d",
						mDataChannel.getKey(), mData.length, sumLen));
		}

		buildSampleIndices();
	}

	private void buildSampleIndices() {
		mSampleLen = new int[mSampleCount];
		mSampleStartIdx = new int[mSampleCount];
		int currentIdx = 0;
		for (int i = 0; i < mSampleCount; ++i) {
			// Dense steps take mTotalDimension values each. With depths 2 and 3 and 4 values per
			// step, the lengths are 8 and 12 and the starts are 0 and 8.
			int l = mDepth[i] * (mDataChannel.getSparse() ? 1 : mTotalDimension);
			mSampleLen[i] = l;
			mSampleStartIdx[i] = currentIdx;
			currentIdx += l;
		}
	}

	/**
	 * Appends nSamples consecutive samples, in current index order, to lsData. Returns the largest
	 * array length seen, including the greatestDim passed in.
	 */
	private int getSamples(int nSamples, int nStartSampleIdx, int greatestDim, List<float[]> lsData) {
		for (int i = 0; i < nSamples; ++i) {
			int sampleIdx = i + nStartSampleIdx;
			float[] arr = Arrays.copyOfRange(mData, mSampleStartIdx[sampleIdx], mSampleStartIdx[sampleIdx]
					+ mSampleLen[sampleIdx]);
			if (mDataChannel.getSparse()) {
				arr = ModelUtil.unsparse(arr, mTotalDimension);
			}
			// With mMaxDepth 5 and 4 values per step, a sample keeps at most 20 values, which are
			// its first five steps; mMaxDepth 0 keeps everything.
			int maxLen = mMaxDepth * mTotalDimension;
			if ((mMaxDepth > 0) && (maxLen < arr.length)) {
				arr = Arrays.copyOfRange(arr, 0, maxLen);
			}
			lsData.add(arr);
			greatestDim = Math.max(greatestDim, arr.length);
		}

		return greatestDim;
	}

	@Override
	public DataArrayInfo next(long currentSample, long batchSize, boolean autoLoop) {
		DataArrayInfo data = new DataArrayInfo();
		List<float[]> lsData = new ArrayList<float[]>();
		int greatestDim = 0;
		data.mCurrentSample = currentSample;

		if (currentSample + batchSize <= mSampleCount) {
			long nRows = batchSize;
			greatestDim = getSamples((int) nRows, (int) currentSample, greatestDim, lsData);
			data.mCurrentSample += nRows;
		} else {
			long nRows = mSampleCount - currentSample;
			if (nRows > 0) {
				greatestDim = getSamples((int) nRows, (int) currentSample, greatestDim, lsData);
				data.mCurrentSample += nRows;
			}

			// Same wrap-around as the flat channel: samples from index 0 are added until the list
			// reaches batchSize, and mCurrentSample is kept modulo mSampleCount.
			while (autoLoop && lsData.size() < batchSize) {
				nRows = Math.min(mSampleCount, batchSize - lsData.size());
				greatestDim = getSamples((int) nRows, 0, greatestDim, lsData);
				data.mCurrentSample = (data.mCurrentSample + nRows) % mSampleCount;
			}
		}

		if (lsData.size() == 0) {
			// No samples read: return without a data array
			return data;
		}

		// The factory receives the longest sample length, not the configured third dimension,
		// together with the first two dimensions.
		data.mDataArray = MatrixFactory.getFactory().createDataArray(lsData, greatestDim, mDimensions[0], mDimensions[1]);

		return data;
	}

	@Override
	public void swapSamples(int s1, int s2) {
		// Depth, start and length are swapped together so each sample's three entries stay
		// consistent while mData stays in place.
		int v = mDepth[s1];
		mDepth[s1] = mDepth[s2];
		mDepth[s2] = v;

		v = mSampleStartIdx[s1];
		mSampleStartIdx[s1] = mSampleStartIdx[s2];
		mSampleStartIdx[s2] = v;

		v = mSampleLen[s1];
		mSampleLen[s1] = mSampleLen[s2];
		mSampleLen[s2] = v;
	}

}
