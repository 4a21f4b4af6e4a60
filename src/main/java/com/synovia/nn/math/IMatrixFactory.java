package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

import java.util.List;

/**
 * <p>factory for basic Matrix types specifying the cross language bridge in order to access
 * the data list and the generator functions
 *
 */
public interface IMatrixFactory {

    /**
     * Prepares the backend with a random seed and a device id. MatrixFactory.initialize calls this
     * every time it runs, not only on first load.
     */
    public void initialize(long seed, int deviceId);
    /**
     * clear any cache fine-grained on the forced flag
     * @param force if true cleans any reference and leave the buffers as-is
     *              if false clears only noop references (i.e.: GPU *can* keep buffers
     *              if not noop)
     */
    public void clearCaches(boolean force);
    /**
     * clear any cache fine-grained on the forced flag
     * e.g. the GPU factory may keep the allocation of several buffers in order to prevent
     *      subsequent allocations due to specific algorithm requirements; this method <b>cleans
     *      all the cache</b>
     */
    public void clearCaches();

    /**
     * expose cleanup method for some matrix type (e.g. the GPU one needs cleanup)
     */
    public void cleanup();


    /////////////////////////////////////////// virtual constructors ////////////////////////////////////////////////
    //  this provides type safe functions to convert between data types
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * virtual constructor for an instance of IMatrix
     *
     * @param shape the shape of the matrix
     * @return new instance of a IMatrix
     */
    public IMatrix createMatrix(int[] shape);

    /**
     * virtual constructor for an instance of IMatrix
     *
     * @param shape the shape of the matrix
     * @param initValue the initial value for all elements of the matrix
     * @return new instance of a IMatrix
     */
    public IMatrix createMatrix(int[] shape, float initValue);

    /**
     * helper virtual constructor in case the required matrix
     * is defined with Java [[F syntax
     * @param src the matrix to convert
     * @return a fully new matrix with copy of the data
     */
    public IMatrix createMatrix(float[][] src, int[] shape);

    /**
     * virtual constructor for a model matrix from the protobuf
     * @param pMat matrix protobuf representation
     * @return new instance of a IMatrix filled with data from the protobuf
     */
    public IMatrix createMatrix(Adann.Matrix pMat);

    /**
     * Builds a matrix from a data array, interpreted with the given shape.
     */
    public IMatrix createMatrix(IDataArray src, int[] shape);


    /////////////////////////////////////////// virtual constructors ////////////////////////////////////////////////
    //  this provides type safe functions to convert between data types
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * virtual constructor of an instance of a IDataArray
     * @param nr number of rows
     * @param nc number of cols
     * @return an instance of a IDataArray
     */
    public IDataArray createDataArray(int nr, int nc);

    /**
     * build a brand new DataArray filling the passed data
     * @param nr the number of rows of the destination matrix
     * @param nc the number of columns of the destination matrix
     * @param src the source data
     * @param from from index in src
     * @return an instance of a IDataArray
     * @throw IllegalArgumentException if the passed source vector does not contain
     *        *at least* nr x nc
     */
    public IDataArray createDataArray(int nr, int nc, float[] src, int from);

    /**
     * build a brand new DataArray filling the passed data
     * @param src the source data
     * @return an instance of a IDataArray
     * @throw IllegalArgumentException if the passed shape does not contain
     *        *at least* src[0].length x src.length
     */
    public IDataArray createDataArray(float[][] src, int[] shape);

    /**
     * create an instance of a IDataArray from a protocol buffer matrix
     * @param matrix the matrix in ProtoBuffer format
     * @return an instance of a IDataArray
     */
    public IDataArray createDataArray(Adann.Matrix matrix);

    /**
     * creates a width x height x depth x samples data array from a list of images,
     * each image filling greatestDim values (shorter ones are padded with zeros)
     *
     * @param lsData A list of the data of each image
     * @param greatestDim the input dimension. This is the desired final size of each image
     * @param width the image width
     * @param height the image height
     * @return an instance of a IDataArray
     */
    public IDataArray createDataArray(List<float[]> lsData, int greatestDim, int width, int height);
}
