// Stand-in for the ncsa.hdf.object HDF5 API, whose JNI library no registry serves; a dataset
// read through the pure-Java jhdf library (io.jhdf). Only what this project calls.
package ncsa.hdf.object;

import io.jhdf.object.datatype.DataType;
import io.jhdf.object.datatype.FixedPoint;
import io.jhdf.object.datatype.FloatingPoint;
import java.lang.reflect.Array;
import java.math.BigInteger;

/**
 * One dataset of an open HDF5 file; its data is read whole, flattened row-major.
 */
public class Dataset {
	private final io.jhdf.api.Dataset dataset;
	private final Datatype datatype;

	/**
	 * @param dataset the jhdf dataset to hand on to
	 */
	public Dataset(io.jhdf.api.Dataset dataset) {
		this.dataset = dataset;
		DataType type = dataset.getDataType();
		// Strings, compounds and other classes all become CLASS_NO_CLASS here, unlike the real
		// library.
		int typeClass = type instanceof FixedPoint ? Datatype.CLASS_INTEGER
				: type instanceof FloatingPoint ? Datatype.CLASS_FLOAT : Datatype.CLASS_NO_CLASS;
		datatype = new Datatype(typeClass, type.getSize());
	}

	/**
	 * jhdf keeps no native handles, so there is nothing to open.
	 *
	 * @return 0, an id for {@link #close(int)}
	 */
	public int open() {
		// Always 0 here; the real open() returns a native HDF5 identifier.
		return 0;
	}

	/**
	 * Nothing to release; kept for callers that close what {@link #open()} returned.
	 *
	 * @param id the id {@link #open()} returned
	 */
	public void close(int id) {
	}

	/**
	 * Nothing to do: the datatype is read when the dataset is looked up.
	 */
	public void init() {
	}

	/**
	 * @return class and element size of this dataset
	 */
	public Datatype getDatatype() {
		return datatype;
	}

	/**
	 * Reads the whole dataset into a flat array in row-major (sample-major) order: float[] or
	 * double[] for 4- or 8-byte floats, int[] or long[] for 4- or 8-byte integers. Unsigned
	 * integers keep their stored width (jhdf widens them), so values at or above 2^31 (2^63) wrap.
	 * Other types come as jhdf gives them.
	 *
	 * @return the flat data array
	 * @throws Exception if jhdf cannot read the data
	 */
	public Object getData() throws Exception {
		Object data = dataset.isEmpty() ? Array.newInstance(dataset.getJavaType(), 0) : dataset.getDataFlat();
		if (data instanceof long[] && datatype.getDatatypeSize() == 4) {
			long[] wide = (long[]) data;
			int[] narrow = new int[wide.length];
			for (int i = 0; i < wide.length; i++)
				narrow[i] = (int) wide[i];
			return narrow;
		}
		if (data instanceof BigInteger[]) {
			BigInteger[] wide = (BigInteger[]) data;
			long[] narrow = new long[wide.length];
			for (int i = 0; i < wide.length; i++)
				narrow[i] = wide[i].longValue();
			return narrow;
		}
		return data;
	}
}
