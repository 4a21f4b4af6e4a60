package com.synovia.nn.data.csv;

import com.synovia.nn.data.common.DataArrayInfo;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvDataChannelNoDepth extends CsvDataChannel {
	private static final Logger LOG = LoggerFactory.getLogger(CsvDataChannelNoDepth.class);

	// of size: mSampleCount, if a sample is sparse then its size is 1, else this size is the sample size (mTotalDimension)	
	private float[] mData;
	
	private int		mReplication = 1;
	
	public CsvDataChannelNoDepth(String sBasePath, Adann.CsvDatabase.CsvDataChannel dataChannel, int sampleCount) {
		super(dataChannel, sampleCount);
		
		if (ProtoUtil.hasField(mDataChannel, Adann.CsvDatabase.CsvDataChannel.DEPTH_FILE_TEMPLATE_FIELD_NUMBER)) {
			throw new IllegalArgumentException("CsvDataChannelNoDepth can't handle the depth data channel");
		}

		mData = readCsv(sBasePath, mDataChannel.getFileTemplate(), mDataChannel.getSeparator(), true);
		LOG.info(String.format("Data channel: %s", getName()));
		if (mDataChannel.getSparse()) {
			// Sparse data holds one value per sample, which is expanded to mTotalDimension values
			// on read.
			if (mSampleCount != mData.length) {
				throw new IllegalArgumentException(String.format("Invalid size of sparse data channel. Channel: %s, size: %d, expected size: %d", 
						getName(), mData.length, mSampleCount));
			}			
		}
		else {
			// Dense data must divide exactly into mSampleCount rows of mTotalDimension values.
			int nSamples = mData.length / mTotalDimension;
			if (nSamples != mSampleCount || nSamples * mTotalDimension != mData.length) {
				throw new IllegalArgumentException(String.format("Invalid size of data channel. Channel: %s, size: %d, expected size: %d, expected dim: %d", 
						getName(), nSamples, mSampleCount, mTotalDimension));
			}
		}
	}
	
	/**
	 * Actual data size of each sample. 
	 * If sparse, its 1, else it's the same to mTotalDimension
	 * @return
	 */
	private int getSampleDim() {
		return mDataChannel.getSparse() ? 1 : mTotalDimension;
	}
	
	public void setReplication(int rep) {
		if (rep < 1) {
			throw new IllegalArgumentException("rep has to be greater than 0");
		}
		mReplication = rep;
	}
	/**
	 * Get samples for the specified data channel.
	 * @param currentSample: data read will begin from this index
	 * @param batchSize: the number of samples to read
	 * @param autoLoop: if true, then automatically loop to the beginning of the data if
	 * 		we got to the end of data in the middle of reading.
	 * @return DataArrayInfo structure containing the data
	 */
	@Override
	public DataArrayInfo next(long currentSample, long batchSize, boolean autoLoop) {
		DataArrayInfo data = new DataArrayInfo();
		int dim = getSampleDim(); 
		
		// Ceiling division: batchSize 10 with replication 3 reads 4 distinct samples.
		long nReadSamples = batchSize / mReplication + (batchSize % mReplication == 0 ? 0 : 1);
		data.mCurrentSample = currentSample;
		
		// case 1: all samples needed are all in the data, no need to do looping
		if (currentSample + nReadSamples <= mSampleCount) {
			long nRows = nReadSamples;
			// The batch is built directly over mData at currentSample * dim.
			data.mDataArray = MatrixFactory.getFactory().createDataArray((int)nRows, dim, mData, (int) (currentSample * dim));
			data.mCurrentSample += nRows;
		}
		else { // case 2: we need to go from currentSample to the end of data, and then reset to the beginning
			long nRows = mSampleCount - currentSample;
			
			if (nRows > 0) {
				data.mDataArray = MatrixFactory.getFactory().createDataArray((int)nRows, dim, mData, (int) (currentSample * dim));
				data.mCurrentSample += nRows;
			}
			
			// read from the beginning
			while (autoLoop &&
					(data.mDataArray == null || data.mDataArray.getRows() < nReadSamples)) {
				nRows = data.mDataArray == null ? 0 : data.mDataArray.getRows(); 
				// The fill is capped at mSampleCount per pass, so a batch larger than the dataset
				// wraps through the data several times.
				nRows = Math.min(mSampleCount, nReadSamples - nRows);
				IDataArray dataLoop = MatrixFactory.getFactory().createDataArray((int)nRows, dim, mData, 0);
		
				if (data.mDataArray != null) {
					data.mDataArray.appendRows(dataLoop);
				}
				else {
					data.mDataArray = dataLoop;
				}
				
				// The modulo wraps the next start back into 0..mSampleCount-1.
				data.mCurrentSample = (data.mCurrentSample + nRows) % mSampleCount; // if got to the end of data, start from beginning		
			}
		}	

		if (data.mDataArray != null) {
			if (mReplication > 1) {
				// Replication applies before the cut to batchSize; 4 samples times 3 gives 12
				// rows, trimmed to 10.
				data.mDataArray.replicateRows(mReplication);
				if (data.mDataArray.getRows() > batchSize) {
					IDataArray daTmp = MatrixFactory.getFactory().createDataArray((int)batchSize, data.mDataArray.getCols());
					data.mDataArray.copyRowsTo(0, (int)batchSize, 0, daTmp);
					data.mDataArray = daTmp;
				}
			}
			
			if (mDataChannel.getSparse()) {
				// Unsparse runs after replication, so it sees one value per row.
				data.mDataArray = data.mDataArray.unsparse(mTotalDimension);
			}
		
			// set the dimensions and depth
			data.mDataArray.resize(new int[] {
					mDimensions[0],	mDimensions[1], mDimensions[2], data.mDataArray.getRows() });
		}
		
		return data;
	}


	@Override
	public void swapSamples(int s1, int s2) {
		// This swaps values in place in mData, which changes the order later batches read.
		int dim = getSampleDim();
		for (int i = 0; i < dim; i++) {
			float v = mData[s1 * dim + i];
			mData[s1 * dim + i] = mData[s2 * dim + i];
			mData[s2 * dim + i] = v;			
		}
	}


}
