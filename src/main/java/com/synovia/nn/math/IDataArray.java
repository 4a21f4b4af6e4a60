package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

import java.io.Serializable;

/**
 * Host-side multi dimension array generic interface
 * for row major matrices or more generic arrays.
 * The GPU implementation should keep the <b>same</b> representation
 * for compatibility purposes
 *
 */
public interface IDataArray extends Serializable {

    /**
     * @return an array of size dims.length that represents the shape
     */
    public int[] shape();

    /**
     * @return an integer of dimension (height)
     */
    public int getRows();

    /**
     * @return an integer of (width x depth x height)
     */
    public int getCols();

    /**
     * the width-dimension is the most internal dimension
     *
     * <code>shape</code> is the vector of dimensions within the multi dimensional array; the last
     * dimension is the number of rows, the product of the others is the number of columns
     */
    public void resize(int[] shape);

    /**
     * standard interface for resizing a row major matrix
     *
     * @param nRows size of the first dimension; must be positive
     * @param nCols size of the second dimension; must be positive
     * @throws IllegalArgumentException
     */
    public void resize(int nRows, int nCols);

    /**
     * standard interface for appending all rows of the passed matrix after the rows of the current matrix
     *
     * in terms of the following example:
     * [ a, b, c ]
     * [ d, e, f ]
     * the internal consistency of the data array needs to be kept as the invisible vector
     * [a, b, c, d, e, f]
     *
     * @param toAppend the matrix to append
     * @throws IllegalArgumentException if the number of columns differs
     */
    public void appendRows(IDataArray toAppend);

    /**
     * helper operation to convert a sparse matrix with a single column and n rows,
     * each of which contains the label, into a single hot encoded label matrix
     * where each row is 1 on the position of the label and 0 anywhere else
     *
     * <p>as an example - consider the following label row major matrix
     * [ 0, 1, 2, ...]' (i.e. each row contains a label but it's a columns vector)
     * the final DataArray has nLabels columns and the rows of the original matrix, with the
     * following contents
     * [ 1, 0, 0, ...]
     * [ 0, 1, 0, ...]
     * [ 0, 0, 1, ...]
     *
     * @param nLabels the number of labels
     * @return a new matrix with the unsparsed rows
     */
    public IDataArray unsparse(int nLabels);

    /**
     * @return an identical copy of the current matrix
     */
    public IDataArray copy();

    /**
     * copies shape and content of the current matrix into <code>other</code>
     *
     * @param other the matrix to copy to
     */
    public void copyTo(IDataArray other);

    /**
     * Copies a specified number of rows from a source matrix to a destination matrix
     *
     * @param srcStart the first row of this matrix to copy
     * @param count the number of rows to copy (crop is not allowed)
     * @param destStart the first row of the destination matrix to write
     * @param destMat destination matrix
     * @throws IllegalArgumentException if the destination matrix cannot hold the rows
     */
    public void copyRowsTo(int srcStart, int count, int destStart, IDataArray destMat);

    /**
     * replicates the matrix multiple time on the row dimension;
     *
     * @param replicates the number of replicates
     */
    public void replicateRows(int replicates);


    /**
     * Serializes shape and values into the protobuf matrix message; a data array built from that
     * message must give back the same shape and row-major values.
     */
    public Adann.Matrix toProto();

    /**
     * creates a java equivalent of this, very SLOW operation, mostly for testing
     *
     * @return the Java [[F] equivalent of this
     */
    public float[][] toArray();

}
