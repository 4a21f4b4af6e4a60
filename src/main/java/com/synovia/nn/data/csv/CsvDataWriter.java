/*
 * Writes named matrices as CSV text, one file per layer name, under a directory built from the two
 * constructor arguments. Each write call appends every given matrix as rows to its layer's file. A
 * file is opened on first use and its FileWriter is kept in a map, so repeated calls add more
 * rows. close flushes and closes all open writers.
 */
package com.synovia.nn.data.csv;

import com.synovia.nn.data.IDataWriter;
import com.synovia.nn.math.IMatrix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Generate a CSV data output.
 * </p>
 * 
 */
public class CsvDataWriter implements IDataWriter {
	private static final Logger LOG = LoggerFactory.getLogger(CsvDataWriter.class);

	private static final String SEPARATOR = ",";
	private static final String NEW_LINE = "\n";
	private static final String NUMBER_FORMAT = "%f";

	private File mOutputPath;
	/**
	 * Open writers keyed by layer name. A file is truncated only when it is first opened. After
	 * close the map is empty, so a later write starts that file over.
	 */
	private Map<String, FileWriter> mCsvFileWriters;


	public CsvDataWriter(String outputDir, String subDir) {
		mOutputPath = Paths.get(outputDir, subDir).toAbsolutePath().toFile();
		// mkdirs also returns false when the directory already exists, so this is only traced. A
		// real failure shows up later, when a file cannot be created in it.
		if (!mOutputPath.mkdirs()) {
			LOG.trace("mkdirs() return false");
		}

		mCsvFileWriters = new HashMap<String, FileWriter>();
	}

	/**
	 * One output line per matrix row, values printed with %f (six decimals, a point as decimal mark
	 * whatever the default locale), comma between values and none after the last.
	 */
	private void writeMatrix(FileWriter fileWriter, IMatrix matrix) throws IOException {
		float[][] arr = matrix.toArray();
		for (float[] row : arr) {
			for (int i = 0; i < row.length; ++i) {
				fileWriter.append(String.format(Locale.ROOT, NUMBER_FORMAT, row[i]));
				if (i + 1 < row.length) {
					fileWriter.append(SEPARATOR);
				}
			}
			fileWriter.append(NEW_LINE);
		}
	}


	@Override
	public void write(String[] layerNames, IMatrix[] matrices) {
		if (layerNames.length != matrices.length) {
			throw new IllegalArgumentException("Expect the same number of layerNames and matrices");
		}

		if (layerNames.length == 0) return;

		// Layers are handled from the last index to the first. If a layer's file cannot be
		// created, the error is logged and the layer is skipped; no writer is stored, so the next
		// write call tries again.
		for (int i = layerNames.length - 1; i >= 0; --i) {
			String layerName = layerNames[i];
			FileWriter fileWriter = null;
			if (mCsvFileWriters.containsKey(layerName)) {
				fileWriter = mCsvFileWriters.get(layerName);
			} else {
				String sPath = Paths.get(mOutputPath.toString(), layerName + ".csv").toString();
				try {
					fileWriter = new FileWriter(sPath, false);
				} catch (IOException ex) {
					LOG.error("Couldn't create file at " + sPath, ex);
				}
				if (fileWriter != null) {
					mCsvFileWriters.put(layerName, fileWriter);
				}
			}
			if (fileWriter != null) {
				try {
					writeMatrix(fileWriter, matrices[i]);
				} catch (IOException ex) {
					LOG.error("Couldn't write output file for " + layerName, ex);
				}
			}
		}
	}

	@Override
	public void close() {
		for (FileWriter fileWriter: mCsvFileWriters.values()) {
			try {
				fileWriter.flush();
				fileWriter.close();
			} catch (IOException ex) {
				LOG.error("Exception when closing file " + fileWriter.toString());
			}
		}
		mCsvFileWriters.clear();
	}

}
