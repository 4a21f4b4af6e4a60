/*
 * Checks the HDF5 dataset reader against a small file that jhdf writes into a temporary folder
 * before each test. The file holds plain rows with class labels, and flattened sequences with
 * per-sample depths and per-step labels. open builds a database proto from text format with three
 * train samples and a given max depth. The tests cover batching with one-hot labels, padding and
 * cutting of sequences to the max depth, and refusal of wrong element types or absent keys.
 */
package com.synovia.nn.data.hdf5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Hdf5DatasetTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private String mPath;

	@Before
	public void setUp() throws Exception {
		// Set up for each test and released in tearDown, since the batches come back as matrices.
		MatrixFactory.initialize(1, -2);
		mPath = new File(mTmp.getRoot(), "data.h5").getPath();
		try (WritableHdfFile file = HdfFile.write(new File(mPath).toPath())) {
			WritableGroup train = file.putGroup("train");
			// Three samples of four floats each; label stores the class indices 2, 0 and 1 as
			// floats.
			train.putDataset("data", new float[][] { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 } });
			train.putDataset("label", new float[] { 2, 0, 1 });
			// sequences of 3, 1 and 2 steps of 2 values each, then one class per step
			train.putDataset("seq", new float[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
			// The depths add up to 6, which matches the 12 seq values at 2 per step and the 6 step
			// labels.
			train.putDataset("depth", new int[] { 3, 1, 2 });
			train.putDataset("steplabel", new float[] { 0, 1, 2, 2, 1, 0 });
		}
	}

	@After
	public void tearDown() {
		MatrixFactory.cleanup();
	}

	/**
	 * train is pasted into the train block after size: 3, and maxDepth becomes max_depth; tests
	 * without depth channels pass 0.
	 */
	private IDataset open(String train, int maxDepth) throws Exception {
		Adann.Database.Builder db = Adann.Database.newBuilder();
		TextFormat.merge("max_depth: " + maxDepth + " hdf5 { file_path: '" + mPath + "' train { size: 3 " + train + " } }", db);
		return DatasetFactory.create(db.build(), 1);
	}

	@Test
	public void batchesCarryTheValuesAndOneHotLabelsAsWritten() throws Exception {
		// The label key has no leading slash while the data key has one, so both spellings are
		// exercised.
		IDataset dataset = open("channels { name: 'data' key: '/train/data' dimensions: 4 }"
				+ " channels { name: 'label' key: 'train/label' dimensions: 3 sparse: true }", 0);
		try {
			IDataIterator it = dataset.trainSet();
			// Batch size 2 over 3 samples gives a full batch, then a final batch of one, then
			// null.
			it.setBatchSize(2);
			DataBatchCpu batch = it.nextCpu();
			assertArrayEquals(new float[][] { { 0, 1, 2, 3 }, { 4, 5, 6, 7 } }, batch.getChannel("data").toArray());
			// Class 2 becomes 0,0,1 and class 0 becomes 1,0,0.
			assertArrayEquals(new float[][] { { 0, 0, 1 }, { 1, 0, 0 } }, batch.getChannel("label").toArray());
			batch = it.nextCpu();
			assertArrayEquals(new float[][] { { 8, 9, 10, 11 } }, batch.getChannel("data").toArray());
			assertArrayEquals(new float[][] { { 0, 1, 0 } }, batch.getChannel("label").toArray());
			assertNull(it.nextCpu());
		} finally {
			dataset.close();
		}
	}

	@Test
	public void depthSequencesArePaddedAndCutToMaxDepth() throws Exception {
		IDataset dataset = open("channels { name: 'seq' key: '/train/seq' depth: '/train/depth' dimensions: 2 }"
				+ " channels { name: 'label' key: '/train/steplabel' depth: '/train/depth' dimensions: 3 sparse: true }", 2);
		try {
			IDataIterator it = dataset.trainSet();
			it.setBatchSize(3);
			DataBatchCpu batch = it.nextCpu();
			// 3 steps cut to 2; 1 step padded with zeros to 2; 2 steps kept
			assertArrayEquals(new int[] { 2, 1, 2, 3 }, batch.getChannel("seq").shape());
			// Split by depth, seq is (0,1),(2,3),(4,5) for sample 0, (6,7) for sample 1 and
			// (8,9),(10,11) for sample 2; with max depth 2, sample 0 loses 4,5 and sample 1 gets
			// zero padding.
			assertArrayEquals(new float[][] { { 0, 1, 2, 3 }, { 6, 7, 0, 0 }, { 8, 9, 10, 11 } },
					batch.getChannel("seq").toArray());
			// Step labels follow the same depths: 0,1,2 cut to 0,1; 2 then a zero pad; and 1,0,
			// each step one-hot over 3 classes.
			assertArrayEquals(new float[][] { { 1, 0, 0, 0, 1, 0 }, { 0, 0, 1, 0, 0, 0 }, { 0, 1, 0, 1, 0, 0 } },
					batch.getChannel("label").toArray());
		} finally {
			dataset.close();
		}
	}

	@Test
	public void wrongTypesAndMissingKeysAreRefused() throws Exception {
		String[] channels = {
			// integer data where floats are required
			"channels { name: 'data' key: '/train/depth' dimensions: 1 }",
			// float depth where integers are required
			"channels { name: 'seq' key: '/train/seq' depth: '/train/label' dimensions: 2 }",
			// a key that is not in the file
			"channels { name: 'data' key: '/train/nothing' dimensions: 4 }",
		};
		// Matched to channels by index; contains is used, so each entry needs to be only part of
		// the message.
		String[] messages = { "must be float", "must be int", "Couldn't find the H5 data channel with key: /train/nothing" };
		for (int i = 0; i < channels.length; i++) {
			try {
				open(channels[i], 0);
				fail("accepted " + channels[i]);
			} catch (IllegalArgumentException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains(messages[i]));
			}
		}
	}
}
