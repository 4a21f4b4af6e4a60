/*
 * Builds up to three CSV-backed iterators (train, test and validation) from the database
 * description, each given the same base path, depth limit and random seed. A split whose field is
 * absent stays null, so its getter returns null. close frees each existing iterator and drops the
 * reference, so a second close does nothing.
 */
package com.synovia.nn.data.csv;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Dataset from CSV files.
 * </p>
 * 
 */
public class CsvDataset implements IDataset {
	private static final Logger LOG = LoggerFactory.getLogger(CsvDataset.class);

	private CsvDataIterator mTrainSet = null;
	private CsvDataIterator mValidSet = null;
	private CsvDataIterator mTestSet = null;

	public CsvDataset(Adann.CsvDatabase dbInfo, int maxDepth, long randomSeed) {
		String sBasePath = dbInfo.getBasePath();

		LOG.info("Reading CSV data from " + sBasePath);

		// ProtoUtil.hasField decides presence by field number. When it returns false, the split
		// stays null and only a warning is logged.
		if (ProtoUtil.hasField(dbInfo, Adann.CsvDatabase.TRAIN_FIELD_NUMBER)) {
			mTrainSet = new CsvDataIterator(sBasePath, dbInfo.getTrain(), maxDepth, randomSeed);
		} else {
			LOG.warn("Train set is not fully specified, ignoring them now");
		}

		if (ProtoUtil.hasField(dbInfo, Adann.CsvDatabase.TEST_FIELD_NUMBER)) {
			mTestSet = new CsvDataIterator(sBasePath, dbInfo.getTest(), maxDepth, randomSeed);
		} else {
			LOG.warn("Test set is not fully specified, ignoring them now");
		}

		if (ProtoUtil.hasField(dbInfo, Adann.CsvDatabase.VALIDATION_FIELD_NUMBER)) {
			mValidSet = new CsvDataIterator(sBasePath, dbInfo.getValidation(), maxDepth, randomSeed);
		} else {
			LOG.warn("Validation set is not fully specified, ignoring them now");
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
		if (mTrainSet != null) {
			mTrainSet.free();
			mTrainSet = null;
		}
		if (mValidSet != null) {
			mValidSet.free();
			mValidSet = null;
		}
		if (mTestSet != null) {
			mTestSet.free();
			mTestSet = null;
		}
	}
}
