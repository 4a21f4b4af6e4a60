/*
 * Stores an n-dimensional float array as one flat row-major buffer plus a shape whose last entry
 * is the row count and whose other entries multiply to the column count. Constructors and resize
 * go through getValidShape, which rejects empty or non-positive shapes and turns a one-entry shape
 * into a single row. resize reallocates only when the element count changes, so a reshape with the
 * same size keeps the data. appendRows, copyTo and copyRowsTo cast the other array to this class
 * to reach its buffer directly.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.proto.Adann;
import com.google.common.primitives.Floats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * simple data array that stores contents in a flat single dim array of float.
 * It maintains the <code>shape</code> of such information; a single dimension
 * shape is stored as a single row
 */
public class HardcoreDataArray implements IDataArray {
    private static final long serialVersionUID = 4136941107785448382L;
    /**
     * Row-major buffer: element (row, col) sits at row * getCols() + col, and its length always
     * equals getRows() * getCols().
     */
    private float[] mData;
    /**
     * Last entry is the row count; for {4, 3, 2, 5} there are 5 rows of 4 * 3 * 2 = 24 columns.
     */
    private int[] mShape;

    /**
     * creates an initial matrix filled with zeros with the given shape
     *
     * @param shape the shape of the array
     */
    public HardcoreDataArray(int[] shape) {
        resize(shape);
    }

    public HardcoreDataArray(int nr, int nc, float[] data, int idxStart) {
        // Shape order is {columns, rows}, so the row count goes last; this allocates a zero-filled
        // buffer before the length check.
        this(new int[] { nc, nr });
        if (data.length < idxStart + nr * nc) {
            throw new IllegalArgumentException("Invalid data size");
        }
        System.arraycopy(data, idxStart, mData, 0, nr * nc);

    }

    public HardcoreDataArray(float[][] arr, int[] shape) {
        this(shape);
        // The row count is always at least 1 after shape validation, so arr[0] is only read once
        // arr.length is known to be positive.
        if (arr.length == getRows() && arr[0].length == getCols()) {
            int iCols = -1;
            for (int i = 0; i < arr.length; i++) {
                if (iCols < 0) {
                    iCols = arr[i].length;
                } else if (iCols != arr[i].length) {
                    throw new IllegalArgumentException(String.format(
                            "Inconsistent dimension between data and shape at row %d", i));
                }
                // Rows are packed back to back; the check above ensures every row has the same
                // length, so i * iCols is the row offset.
                System.arraycopy(arr[i], 0, mData, i * iCols, iCols);
            }
        } else {
            throw new IllegalArgumentException("Inconsistent dimension between data and shape");
        }
    }

    public HardcoreDataArray(Adann.Matrix m) {
        int[] shape = new int[m.getShapeCount()];
        for (int i = m.getShapeCount() - 1; i >= 0; i--) {
            shape[i] = (int) m.getShape(i);
        }
        resize(shape);
        // The element count must match exactly; a shorter or longer value list is rejected before
        // the buffer is replaced.
        if (m.getValuesCount() != getCols() * getRows())
            throw new IllegalArgumentException(String.format(
                    "Inconsistent matrix shape and number of elements: %d vs %d x %d",
                    m.getValuesCount(), getRows(), getCols()));
        // The zero buffer allocated by resize is discarded and replaced by the proto values in
        // their flat order.
        mData = Floats.toArray(m.getValuesList());
    }

    public HardcoreDataArray(List<float[]> lsData, int greatestDim, int width, int height) {
        // verify the width and height fits what we need
        int sampleDim = width * height;
        if (greatestDim % sampleDim != 0) {
            throw new IllegalArgumentException("greatestDim must be divisible by width");
        } else {
            // Each image becomes one row: width 2, height 3, greatestDim 12 gives depth 2 and
            // shape {2, 3, 2, n}, so getCols() equals greatestDim. An empty list gives a zero
            // sample count, which getValidShape rejects.
            resize(new int[] { width, height, greatestDim / sampleDim, lsData.size() });
            for (int i = lsData.size() - 1; i >= 0; i--) {
                final float[] srcData = lsData.get(i);
                if (srcData.length > greatestDim) {
                    throw new IllegalArgumentException(String.format(
                            "lsData[%d] is longer than greatestDim(%d)", i, greatestDim));
                }
                // Images shorter than greatestDim fill only the start of their row; the rest stays
                // zero from the fresh allocation.
                System.arraycopy(srcData, 0, mData, i * getCols(), srcData.length);
            }
        }
    }

    public HardcoreDataArray(HardcoreDataArray other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null data array");
        }
        // Both arrays are deep-copied, so the copy shares no state with the source.
        this.mShape = Arrays.copyOf(other.mShape, other.mShape.length);
        this.mData = Arrays.copyOf(other.mData, other.mData.length);
    }

    private static int[] getValidShape(int[] shape) {
        if (shape == null || shape.length <= 0)
            throw new IllegalArgumentException("Invalid shape");
        for (int i : shape)
            if (i <= 0)
                throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
        // A one-entry shape {n} becomes {n, 1}, one row of n columns.
        if (shape.length == 1)
            return new int[] { shape[0], 1 };
        // Copied so that later in-place edits of mShape, as in appendRows, never alter the
        // caller's array.
        return Arrays.copyOf(shape, shape.length);
    }

    private int idx2Loc(int row, int col) {
        return row * getCols() + col;
    }

    @Override
    public int[] shape() {
        return Arrays.copyOf(mShape, mShape.length);
    }

    @Override
    public int getRows() {
        return mShape[mShape.length - 1];
    }

    @Override
    public int getCols() {
        int iCols = mShape[0];
        for (int i = 1; i < mShape.length - 1; i++) {
            iCols *= mShape[i];
        }
        return iCols;
    }

    @Override
    public void resize(int[] shape) {
        int[] newShape = getValidShape(shape);
        // Also reached on the first call from a constructor, where mShape is still null and the
        // comparison is false.
        if (Arrays.equals(mShape, newShape)) {
            return;
        }

        // Zero when there is no previous shape, which forces the first allocation.
        int oldSize = 0;
        if (mShape != null) {
            oldSize = getRows() * getCols();
        }

        mShape = newShape;
        // A reshape with the same element count, such as {6, 2} to {3, 4}, keeps the existing
        // buffer and its values.
        if (oldSize != getRows() * getCols()) {
            mData = new float[getRows() * getCols()];
        }
    }

    @Override
    public void resize(int nrows, int ncols) {
        resize(new int[] { ncols, nrows });
    }

    @Override
    public void appendRows(IDataArray m) {
        if (getCols() != m.getCols()) {
            throw new IllegalArgumentException("The number of columns must be the same");
        }

        int oldRows = getRows();
        // The other buffer and row count are read before this array's shape and buffer change, so
        // appending an array to itself still copies the original rows.
        float[] arrOtherData = ((HardcoreDataArray) m).mData;

        // Only the row count grows, in place; 2 x 3 plus 1 x 3 gives 3 rows and a 9-element
        // buffer, with the new rows written from offset 6.
        mShape[mShape.length - 1] = oldRows + m.getRows();
        mData = Arrays.copyOf(mData, getRows() * getCols());

        System.arraycopy(arrOtherData, 0, mData, oldRows * getCols(), arrOtherData.length);
    }

    @Override
    public IDataArray unsparse(int nLabels) {
        if (getCols() != 1) {
            throw new IllegalArgumentException("This operation only make sense on a vector");
        }
        int nRows = getRows();
        // Output is nRows rows by nLabels columns, zero-filled except one 1 per row.
        HardcoreDataArray denseArray = new HardcoreDataArray(new int[] { nLabels, nRows });
        for (int i = 0; i < nRows; i++) {
            // Labels are truncated to int, so a stored 2.7 selects column 2; anything outside [0,
            // nLabels) is rejected.
            int v = (int) mData[i];
            if (v < 0 || v >= nLabels) {
                throw new IllegalArgumentException(String.format("Invalid label at row %d", i));
            }
            denseArray.mData[denseArray.idx2Loc(i, v)] = 1.0f;
        }
        return denseArray;
    }

    @Override
    public IDataArray copy() {
        return new HardcoreDataArray(this);
    }

    @Override
    public void copyTo(IDataArray other) {
        // Resizes the target first so its shape matches, then gives it its own copy of the buffer.
        other.resize(mShape);
        ((HardcoreDataArray) other).mData = Arrays.copyOf(mData, mData.length);
    }

    @Override
    public void copyRowsTo(int srcStart, int srcRowCount, int destStart, IDataArray destMat) {
        // The destination must have the same column count and at least srcRowCount rows from
        // destStart onward.
        if (destMat.getCols() != getCols() || (destMat.getRows() - destStart) < srcRowCount) {
            throw new IllegalArgumentException("Invalid destination matrix");
        }

        if (destMat == this) {
            return;
        }

        int nCols = getCols();
        // Rows are contiguous in row-major order, so a block of rows is one contiguous range of
        // srcRowCount * nCols floats.
        System.arraycopy(mData, srcStart * nCols, ((HardcoreDataArray) destMat).mData, destStart
                * nCols, srcRowCount * nCols);
    }

    @Override
    public void replicateRows(int replicates) {
        if (replicates < 1) {
            throw new IllegalArgumentException("Invalid replicates");
        }
        if (mShape.length != 2 && mShape.length != 4) {
            throw new IllegalArgumentException(
                    "Don't know how to replicate for Data Array of size different from 2 and 4");
        }
        if (replicates == 1) {
            return;
        }

        // Only the last dimension, the row count, is multiplied; the column dimensions stay the
        // same.
        int[] newShape;
        if (mShape.length == 2) {
            newShape = new int[2];
            newShape[0] = mShape[0];
            newShape[1] = replicates * mShape[1];
        } else {
            newShape = new int[4];
            newShape[0] = mShape[0];
            newShape[1] = mShape[1];
            newShape[2] = mShape[2];
            newShape[3] = replicates * mShape[3];
        }
        float[] newData = new float[mData.length * replicates];

        int n = getCols();
        // Each row is repeated in place: rows a, b with 2 replicates become a, a, b, b. getRows()
        // still reads the old shape because mShape is replaced only after the loop.
        for (int i = 0; i < getRows(); ++i) {
            for (int r = 0; r < replicates; ++r) {
                System.arraycopy(mData, i * n, newData, (i * replicates + r) * n, n);
            }
        }
        mShape = newShape;
        mData = newData;
    }

    @Override
    public Adann.Matrix toProto() {
        Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();
        for (int i : mShape)
            builder.addShape(i);
        return builder.addAllValues(Floats.asList(mData)).build();
    }

    @Override
    public float[][] toArray() {
        int nRows = getRows();
        int nCols = getCols();
        float[][] arr = new float[nRows][nCols];
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols; j++) {
                arr[i][j] = mData[idx2Loc(i, j)];
            }
        }
        return arr;
    }

    private static void arrToString(StringBuilder stringBuilder, float[] arr) {
        // Rows with fewer than 4 values are printed in full; longer ones show the first two, an
        // ellipsis and the last two.
        if (arr.length < 4) {
            for (int i = 0; i < arr.length; ++i) {
                stringBuilder.append(arr[i]);
                if (i < arr.length - 1) {
                    stringBuilder.append(", ");
                }
            }
        } else {
            stringBuilder.append(arr[0]).append(", ").append(arr[1]).append(", ..., ")
                    .append(arr[arr.length - 2]).append(", ").append(arr[arr.length - 1]);
        }

    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("[[");
        float[][] arr = toArray();
        // Only the first and last rows are printed, with an ellipsis line when rows lie between
        // them.
        if (arr.length == 1) {
            arrToString(stringBuilder, arr[0]);
        } else if (arr.length > 1) {
            arrToString(stringBuilder, arr[0]);
            stringBuilder.append("],\n");
            if (arr.length > 2) {
                stringBuilder.append("...\n");
            }
            stringBuilder.append("[");
            arrToString(stringBuilder, arr[arr.length - 1]);
        }
        stringBuilder.append("]]");
        return stringBuilder.toString();

    }

    public float[] getData() {
        // Returns the live buffer, not a copy, so writes through it change this array.
        return mData;
    }


    /**
     * Read aInputStream from ObjectInputStream using the default de-serialization.
     */
    private void readObject(
            ObjectInputStream aInputStream
    ) throws ClassNotFoundException, IOException {

        //perform the default de-serialization
        aInputStream.defaultReadObject();

    }

    /**
     * This is the default implementation of writeObject.
     */
    private void writeObject(
            ObjectOutputStream aOutputStream
    ) throws IOException {
        //perform the default serialization for all non-transient, non-static fields
        aOutputStream.defaultWriteObject();
    }

}
