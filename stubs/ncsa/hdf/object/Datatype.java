// Stand-in for the ncsa.hdf.object HDF5 API, whose JNI library no registry serves; the datatype
// of a dataset read through the pure-Java jhdf library (io.jhdf). Only what this project calls.
package ncsa.hdf.object;

/**
 * Class and size of the elements of a dataset.
 */
public class Datatype {
	/** Class of any datatype that is neither an integer nor a floating point number. */
	public static final int CLASS_NO_CLASS = -1;
	/** Class of fixed-point (integer) datatypes. */
	public static final int CLASS_INTEGER = 0;
	/** Class of floating-point datatypes. */
	public static final int CLASS_FLOAT = 1;

	private final int datatypeClass;
	private final int datatypeSize;

	/**
	 * @param datatypeClass one of the CLASS_ constants
	 * @param datatypeSize size of one element in bytes
	 */
	public Datatype(int datatypeClass, int datatypeSize) {
		// Keeps no byte order or sign, which the real Datatype also holds.
		this.datatypeClass = datatypeClass;
		this.datatypeSize = datatypeSize;
	}

	/**
	 * @return CLASS_INTEGER, CLASS_FLOAT or CLASS_NO_CLASS
	 */
	public int getDatatypeClass() {
		return datatypeClass;
	}

	/**
	 * @return size of one element in bytes, e.g. 4 for a float or an int
	 */
	public int getDatatypeSize() {
		return datatypeSize;
	}
}
