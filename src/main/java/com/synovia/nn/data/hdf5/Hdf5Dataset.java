/*
 * Opens one HDF5 file read-only and builds an iterator for each of the train, test and validation
 * splits that the description sets, leaving absent ones null. All iterators read from the same
 * open file handle. close releases the file, then frees every iterator that exists. A failure to
 * open the file is logged and rethrown as IllegalArgumentException.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import ncsa.hdf.object.h5.H5File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Dataset from the HDF5 file format
 * </p>
 * 
 */
public class Hdf5Dataset implements IDataset {
	private static final Logger LOG = LoggerFactory.getLogger(Hdf5Dataset.class);

	private Adann.HDF5Database mDatabaseInfo;
	private IDataIterator mTrainSet;
	private IDataIterator mValidSet;
	private IDataIterator mTestSet;
	private H5File mDataFile;

	public Hdf5Dataset(Adann.HDF5Database dbInfo, int maxDepth, long randomSeed) {
	  mDatabaseInfo = Adann.HDF5Database.newBuilder(dbInfo).build();
		try {
			// access mode 2: read-only
			mDataFile = new H5File(mDatabaseInfo.getFilePath(), 2);
			mDataFile.open();
		} catch (Exception ex) {
			LOG.error("Couldn't open HDF5 data file: " + mDatabaseInfo.getFilePath());
			LOG.error("Error LOG: " + ex);
			throw new IllegalArgumentException(ex);
		}

		// close relies on these being null for splits that were never built, including when a
		// later split fails.
		mTrainSet = null;
		mValidSet = null;
		mTestSet = null;

		LOG.info("Reading HDF5 data from " + mDatabaseInfo.getFilePath());

		// A channel that is refused closes the file before the error goes on.
		try {
			if (ProtoUtil.hasField(mDatabaseInfo, Adann.HDF5Database.TRAIN_FIELD_NUMBER)) 
				mTrainSet = new Hdf5DataIterator(mDataFile, mDatabaseInfo.getTrain(), maxDepth, randomSeed);
			else
				LOG.warn("Train set is not fully specified, ignoring them now");

			if (ProtoUtil.hasField(mDatabaseInfo, Adann.HDF5Database.TEST_FIELD_NUMBER)) 
				mTestSet = new Hdf5DataIterator(mDataFile, mDatabaseInfo.getTest(), maxDepth, randomSeed);
			else
				LOG.warn("Test set is not fully specified, ignoring them now");

			if (ProtoUtil.hasField(mDatabaseInfo, Adann.HDF5Database.VALIDATION_FIELD_NUMBER)) 
				mValidSet = new Hdf5DataIterator(mDataFile, mDatabaseInfo.getValidation(), maxDepth,
						randomSeed);
			else
				LOG.warn("Validation set is not fully specified, ignoring them now");
		} catch (RuntimeException ex) {
			// This also runs when a split fails after earlier ones were built, so those earlier
			// iterators are freed too.
			close();
			throw ex;
		}
	}

	@Override
	public IDataIterator trainSet() {
		return mTrainSet;
	}

	@Override
	public IDataIterator testSet() {
		return mTestSet;
	}

	@Override
	public IDataIterator validationSet() {
		return mValidSet;
	}

	@Override
	public void close() {
		try {
			// A close failure is logged rather than thrown, so the iterators below are still
			// freed.
			mDataFile.close();
		} catch (Exception e) {
			LOG.error("Couldn't close HDF5 data file: " + mDatabaseInfo.getFilePath(), e);
		}

		if (mTrainSet != null)
			mTrainSet.free();
		if (mValidSet != null)
			mValidSet.free();
		if (mTestSet != null)
			mTestSet.free();
	}

}
