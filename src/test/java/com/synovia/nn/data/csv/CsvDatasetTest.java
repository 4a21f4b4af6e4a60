/*
 * Checks that CSV dataset creation refuses channel sizes that don't fit the file, and that a
 * template without a base path is taken as the file's full path. Two small files go into a
 * temporary folder: ten values written as five rows of two, and five class indices. Each bad
 * configuration is merged from text format into a database proto, and DatasetFactory.create must
 * throw an IllegalArgumentException whose message starts with the expected text.
 */
package com.synovia.nn.data.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DatasetFactory;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvDatasetTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void channelWhoseValueCountIsNotSizeTimesDimensionsIsRefused() throws Exception {
		File dir = mTmp.newFolder();
		// five rows of two values, five class indices
		Files.write(new File(dir, "train_data.csv").toPath(), "1,2\n3,4\n5,6\n7,8\n9,0\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "train_label.csv").toPath(), "0\n1\n0\n1\n0\n".getBytes(StandardCharsets.UTF_8));
		String[][] cases = {
				// dense: 10 values are not 4 samples of 2, nor 3 samples of 3
				{ "size: 4 channels { name: 'data' file_template: 'train_data[.]csv' dimensions: 2 }", "Invalid size of data channel" },
				{ "size: 3 channels { name: 'data' file_template: 'train_data[.]csv' dimensions: 3 }", "Invalid size of data channel" },
				// sparse: one class index per sample
				{ "size: 4 channels { name: 'label' file_template: 'train_label[.]csv' dimensions: 2 sparse: true }",
						"Invalid size of sparse data channel" } };
		for (String[] c : cases) {
			// A fresh builder for each case, so one case's channels never carry over into the
			// next.
			Adann.Database.Builder db = Adann.Database.newBuilder();
			TextFormat.merge("csv { base_path: '" + dir + "' train { " + c[0] + " } }", db);
			try {
				DatasetFactory.create(db.build(), 1L);
				fail("accepted: " + c[0]);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
			}
		}

		// without a base path, the template is the file's full path
		Adann.Database.Builder db = Adann.Database.newBuilder();
		TextFormat.merge("csv { train { size: 5 channels { name: 'data' file_template: '" + dir
				+ "/train_data[.]csv' dimensions: 2 } } }", db);
		// The matrix backend is set up only for the one dataset that is expected to load, and
		// released in the finally block.
		MatrixFactory.initialize(1, -2);
		IDataset dataset = DatasetFactory.create(db.build(), 1L);
		try {
			dataset.trainSet().setBatchSize(5);
			// A batch of 5 holds every row; row 4 is the file's last line, 9,0, which shows the
			// full-path template read the same file.
			assertArrayEquals(new float[] { 9, 0 }, dataset.trainSet().nextCpu().getChannel("data").toArray()[4], 0f);
		} finally {
			dataset.close();
			MatrixFactory.cleanup();
		}
	}
}
