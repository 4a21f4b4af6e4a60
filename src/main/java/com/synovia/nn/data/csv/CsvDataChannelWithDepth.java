package com.synovia.nn.data.csv;

import com.synovia.nn.data.common.DataArrayInfo;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvDataChannelWithDepth extends CsvDataChannel {
	private int[]	mSampleLen;
	private int[]	mSampleStartIdx;
	/**
	 * Each sample holds a variable number of depth slices of mTotalDimension values; mDepth gives
	 * the slice count per sample.
	 */
	private int		mMaxDepth;	// maximum depth to use. If(mMaxDepth == 0) then use all depth
	private int[]		mDepth;	// length of mSampleCount
	private float[]		mData;

	public CsvDataChannelWithDepth(String sBasePath, Adann.CsvDatabase.CsvDataChannel dataChannel, int maxDepth, int sampleCount) {
		super(dataChannel, sampleCount);
		
		// Depth comes from the depth file, so the third dimension must be left at its default 1.
		if (mDimensions[2] != 1)
			throw new IllegalArgumentException(String.format("Data channel %s: since you already specified" +
					"a depth file, the 3rd dimension of this data channel must not be specified", getName()));
			
		mMaxDepth = maxDepth;
		if (mMaxDepth < 0) {
			throw new IllegalArgumentException(String.format("Invalid maxDepth: %d", mMaxDepth));
		}
		
		if (mMaxDepth > 0)
			LOG.info(String.format("Data channel: %s, max depth = %d", getName(), mMaxDepth));

		if (!ProtoUtil.hasField(mDataChannel, Adann.CsvDatabase.CsvDataChannel.DEPTH_FILE_TEMPLATE_FIELD_NUMBER)) {
			throw new IllegalArgumentException("CsvDataChannelWithDepth requires the depth data channel");
		}
		
		// Rows are not checked for equal length here, since the samples have different lengths.
		mData = readCsv(sBasePath, dataChannel.getFileTemplate(), dataChannel.getSeparator(), false);
		mDepth = readCsvInts(sBasePath, mDataChannel.getDepthFileTemplate(), dataChannel.getSeparator(), true);

		// since readCsv will return all rows in 1 single array, we need to do some checking
		// 1. the depth array must be of mSampleCount elements
		// 2. if the data channel is sparse, then sum(mDepth) = mData.length
		if (mSampleCount != mDepth.length) {
			throw new IllegalArgumentException(String.format("Invalid size of depth data channel. Channel: %s, size: %d, expected size: %d", 
					getName(), mDepth.length, mSampleCount));
		}
		
		if (mDataChannel.getSparse()) {
			int sumLen = 0;
			for (int i = mDepth.length - 1; i >= 0; i--) {
				sumLen += mDepth[i];
			}
			
			if (sumLen != mData.length) {
				throw new IllegalArgumentException(String.format("Invalid size of sparse data with depth. Channel = %s,"
							+ " length = %d, expected length = %d", 
							getName(), mData.length, sumLen));
			}
		}
		
		buildSampleIndices();
   	}
	
	private void buildSampleIndices() {
		mSampleLen = new int[mSampleCount]; 
		mSampleStartIdx = new int[mSampleCount];
		int currentIdx = 0;
		
		for (int i = 0; i < mSampleCount; i++) {
			// Sparse samples hold one value per slice; dense samples hold mTotalDimension per
			// slice.
			int l = mDepth[i] * (mDataChannel.getSparse() ? 1 : mTotalDimension);
			
			mSampleLen[i] = l;			
			mSampleStartIdx[i] = currentIdx;
			currentIdx += l;
		}				
	}
	

	/**
	 * Appends the samples to lsData and returns the largest sample length seen so far, including
	 * greatestDim as passed in.
	 */
	private int getSamples(int nSamples, int nStartSampleIdx, int greatestDim,
							List<float[]> lsData) {
		
		for (int i = 0; i < nSamples; i++) {
			int sampleIdx = i + nStartSampleIdx;
			float[] arr = Arrays.copyOfRange(mData, mSampleStartIdx[sampleIdx], 
						mSampleStartIdx[sampleIdx] + mSampleLen[sampleIdx]);
			
			if (mDataChannel.getSparse()) {
				arr = ModelUtil.unsparse(arr, mTotalDimension);
			}
			
			// Samples deeper than mMaxDepth are cut to their first mMaxDepth slices.
			int maxLen = mMaxDepth * mTotalDimension;
			if (mMaxDepth > 0 && maxLen < arr.length) {	// no replication is applied here, 
				// so just copy the first maxLen rows instead
				arr = Arrays.copyOfRange(arr, 0, maxLen);
			}
			
			lsData.add(arr);
			greatestDim = Math.max(greatestDim, arr.length);
		}
		
		return greatestDim;
	}
	
	@Override
	public DataArrayInfo next(long currentSample, long batchSize, boolean autoLoop) {
		DataArrayInfo	data = new DataArrayInfo();
		
		List<float[]> lsData  = new ArrayList<float[]>();
		
		int greatestDim = 0;
		data.mCurrentSample = currentSample;
		
		// case 1: all samples needed are all in the data, no need to do looping
		if (currentSample + batchSize <= mSampleCount) {
			long nRows = batchSize;
			greatestDim = getSamples((int)nRows, (int)currentSample, greatestDim, lsData);
			data.mCurrentSample += nRows;
		}
		else { // case 2: we need to go from currentSample to the end of data, and then reset to the beginning
			long nRows = mSampleCount - currentSample;
			
			if (nRows > 0) {
				greatestDim = getSamples((int)nRows, (int)currentSample, greatestDim, lsData);
				data.mCurrentSample += nRows;
			}
			
			// read from the beginning
			while (autoLoop && lsData.size() < batchSize) {
				nRows = Math.min(mSampleCount, batchSize - lsData.size());
				greatestDim = getSamples((int)nRows, 0, greatestDim, lsData);
				data.mCurrentSample = (data.mCurrentSample + nRows) % mSampleCount; // if got to the end of data, start from beginning
			}
		}
		
		// Returns with a null mDataArray when nothing was read, e.g. at the end with autoLoop
		// false.
		if (lsData.size() == 0) return data;
		
		// The factory is given the largest sample length so that samples of different depth fit
		// one array.
		data.mDataArray = MatrixFactory.getFactory().createDataArray(lsData, greatestDim, mDimensions[0], mDimensions[1]);

		return data;
	}

	@Override
	public void swapSamples(int s1, int s2) {
		// Only the index arrays are swapped; mData stays in place. mSampleLen must be swapped with
		// mSampleStartIdx.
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
