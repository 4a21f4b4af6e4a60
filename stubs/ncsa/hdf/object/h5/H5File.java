// Stand-in for the ncsa.hdf.object HDF5 API, whose JNI library no registry serves; an HDF5 file
// read through the pure-Java jhdf library (io.jhdf). Only what this project calls.
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;
import io.jhdf.api.Node;
import io.jhdf.exceptions.HdfInvalidPathException;
import java.nio.file.Paths;
import ncsa.hdf.object.Dataset;

/**
 * An HDF5 file, read-only.
 */
public class H5File {
	/** The only access mode supported: read-only. */
	private static final int READ = 2;

	private final String path;
	private HdfFile file;

	/**
	 * @param path path of the HDF5 file
	 * @param access access mode; only 2 (read-only) is supported
	 * @throws UnsupportedOperationException for any other access mode
	 */
	public H5File(String path, int access) {
		// Other modes throw here; the real H5File can also write.
		if (access != READ)
			throw new UnsupportedOperationException("Only read-only access (2) is supported, not " + access);
		this.path = path;
	}

	/**
	 * Opens the file; does nothing if it is already open.
	 *
	 * @throws Exception if the file is missing or not HDF5
	 */
	public void open() throws Exception {
		if (file == null)
			file = new HdfFile(Paths.get(path));
	}

	/**
	 * Closes the file; does nothing if it is not open.
	 *
	 * @throws Exception if jhdf cannot close it
	 */
	public void close() throws Exception {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	/**
	 * @param key path of a dataset in the file, e.g. "/train/data" or "train/data"
	 * @return the dataset at that path, or null if there is nothing there
	 * @throws Exception if the file is not open or the object there is not a dataset
	 */
	public Dataset get(String key) throws Exception {
		if (file == null)
			throw new IllegalStateException("HDF5 file is not open: " + path);
		Node node;
		try {
			node = file.getByPath(key);
		} catch (HdfInvalidPathException ex) {
			return null;
		}
		// Groups throw here; the real get returns any HObject.
		if (!(node instanceof io.jhdf.api.Dataset))
			throw new IllegalArgumentException("Not a dataset: " + key + " in " + path);
		return new Dataset((io.jhdf.api.Dataset) node);
	}
}
