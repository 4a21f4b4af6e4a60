package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

/**
 * <p>internal matrix interface; this interface purpose is to offer a standard matrix operation to the
 * factory in order to provide backend more efficient facilities like GPU computation when needed
 *
 * <p>standard data array should be in row major format
 *
 */
public interface IMatrix {


    ///////////////////////////////////////////// INFO METHODS  /////////////////////////////////////////////
    /**
     * the array of int of dimension 2 if this matrix is a 2D matrix or dimension 4 in case this matrix is 4D
     *
     * @return the dimension array
     */
    public int[] shape();

    /**
     * @return an integer of (width x depth)
     */
    public int getWidth();

    /**
     * @return an integer of dimension (height)
     */
    public int getHeight();

    /**
     *
     * @return an integer depth dimension (0 if matrix 2D)
     */
    int getDepth();

    /**
     * helper operation in order to verify the dimensionality of this matrix (2D or 4D)
     * @return the product of the depth and sample dimension (1 if matrix 2D)
     */
    public int getSampleDim();

    /**
     * helper operation in order to verify the dimensionality of this matrix (2D or 4D)
     * @return the third dimension (sample count)
     */
    public int getSampleCount();

    /**
     * @param shape IDataArray.shaple of an int array of dimension 2 or 4
     *        consistency is kept keeping internal the same column major data array
     *
     * @throw IllegalArgumentException if resize cannot be performed without loosing consistency
     *        --- e.g. from 2 x 4 to 1 x 8 can be performed but does not make so much sense --- or
     *        either if it changes the dimension size from 2 to 4 or viceversa
     * @throw IllegalStateException if resize cannot be performed as it's fixed (some array does not support runtime
     *        change of dimensions)
     */
    public void resize(int[] shape);

    /**
     * reshape the current matrix to a new 2D <code>w x h</code> or 4D <code>w x h x depth x sample</code>
     * reshape is like resize but a consistency check is performed to ensure we are not loosing data in
     * the process
     *
     * @param newShape new dimension of the matrix in the form of int[]{w,h} for 2D matrix and int[]{w, h, depth, sample}
     *                 for 4D matrix
     *
     * @throws IllegalArgumentException if the new shape does not preserve the wh = w'h' consistency
     * @throws UnsupportedOperationException if the matrix does not have support for runtime change of shape
     */
    public void reshape(int[] newShape);

    /**
     * identical to a for loop with width, height, depth and sample involved in the calculation in this order
     *
     * @param value value to be set
     */
    public void setValue(float value);

    /**
     * set <code>newValue</code> at a specific position
     *
     * @param x width index [0, wdim-1]
     * @param y height index [0, hdim - 1]
     * @param depth depth index [0, ddim-1]
     * @param sample sample index [0, sdim -1]
     * @param newValue the newValue for that
     *
     */
    public void setValue(int x, int y, int depth, int sample, float newValue);

    /**
     * get a single entries at position mat(x, y) = val
     *
     * <p> ATT: it's implementation dependant whether position are o-indexed
     *
     * @param x width index [0, wdim-1]
     * @param y height index [0, hdim - 1]
     * @param sample sample insex [0, sdim -1]
     * @return the value of that entry
     */
    public float getValue(int x, int y, int depth, int sample);



    /** Image to Column and Column to Image operations:
     * Column content 1: | x_11 ... x_1D | ... | x_W1 ... x_WD | with D = depth dimension
     * Column content 2: | x_12 ... x_1D | ... | x_W1 ... x_WD | ...
     * ...                  ...                    ...
     * Column content CW * CH: | x_1(CW) ... x_1D | ... | x_W(CH) ... x_WD |
     * Column content ... : other permutation of content 1
     *
     * --- The end result is N x (CW X CH) X (CH * CW * D) matrix where N = minibatch size
     */

    public void im2col(int inputDepth, int inputHeight, int inputWidth,
                       int convHeight, int convWidth, int padHeight, int padWidth,
                       int strideHeight, int strideWidth, IMatrix toMat);

    /**
     * Inverse of im2col: scatters a column matrix back into an inputWidth x inputHeight x
     * inputDepth image in toMat.
     */
    public void col2im(int inputDepth, int inputHeight, int inputWidth,
                       int convHeight, int convWidth,
                       int paddingY, int paddingX,
                       int strideY, int strideX, IMatrix toMat);
    ///////////////////////////////////////////// END INFO METHODS  /////////////////////////////////////////////

    /////////////////////////////////////////////  POOLING FORWARD and BACKWARD /////////////////////////////////////////////
    /**
     * maxPool does the max pools operation on this matrix and stores it the result in the toMat matrix
     * @param kernelWidth: pooling filter dimension
     * @param kernelHeight: pooling filter dimension
     * @param paddingX: number of zeroes to add around the edges of the input
     * @param paddingY: number of zeroes to add around the edges of the input
     * @param strideX: stride length in each direction
     * @param strideY: stride length in each direction
     * @param toMat: the IMatrix to store result
     * @param maskMat: the IMatrix to store the mask (1 if the entry is the max, 0 otherwise)
     */
    public void maxPool(int kernelWidth, int kernelHeight,
                        int paddingX, int paddingY,
                        int strideX, int strideY,
                        IMatrix maskMat, IMatrix toMat);

    /**
     * Backward pass of maxPool: spreads the gradients held in this matrix back to the input
     * positions that maskMat flags as maxima, writing an inputWidth x inputHeight result into
     * toMat.
     */
    public void maxPoolBackward(int inputWidth, int inputHeight,
                                int poolWidth, int poolHeight,
                                int paddingX, int paddingY,
                                int strideX, int strideY,
                                IMatrix maskMat, IMatrix toMat);

    /**
     * Average pooling over kernelWidth x kernelHeight windows, with the same padding and stride
     * rules as maxPool; the result goes into toMat.
     */
    public void averagePool(int kernelWidth, int kernelHeight,
                            int paddingX, int paddingY,
                            int strideX, int strideY,
                            IMatrix toMat);

    /**
     * Backward pass of averagePool: spreads each pooled gradient over its window into an
     * inputWidth x inputHeight toMat.
     */
    public void averagePoolBackward(int inputWidth, int inputHeight,
                                    int poolWidth, int poolHeight,
                                    int paddingX, int paddingY,
                                    int strideX, int strideY,
                                    IMatrix toMat);
    ///////////////////////////////////// END POOLING FORWARD and BACKWARD  /////////////////////////////////////




    /**
     * @param other the matrix to compare to
     * @return true if <code>other</code> has the same dimension
     * @throws IllegalArgumentException if other is not 4D or this, neither of the previous is
     */
    public boolean sameDims(IMatrix other, boolean byShape);

    /**
     * get a slice of the current matrix, slicing done on the depth dimesion
     * (0start index)
     * @param depth the depth at which to slice
     * @return a slice of the matrix of the current matrix
     */
    public IMatrix getSliceDepth(int depth);

    /**
     * get a slice of the current matrix, slicing done on the depth dimesion
     * (0start index)
     * @param depth the depth at which to slice
     */
    public void getSliceDepth(int depth, IMatrix toMat);

    /**
     * set a slice of this matrix, slicing done on the depth dimension (0 start indexed)
     * @param slice the matrix slice
     * @param depth the depth index of this slice
     */
    public void setSliceDepth(IMatrix slice, int depth);

    /**
     * Slices along the width dimension.
     */
    public IMatrix getSliceWidth(int width);
    public void getSliceWidth(int width, IMatrix toMat);

    /**
     * Copies sample sampleIndex into toMat and reshapes toMat to hold a single sample.
     */
    public void getSliceSampleAndReshape(int sampleIndex,  IMatrix toMat);
    /**
     * Writes slice into the sample position overSampleIdx of this matrix.
     */
    public void setSliceSample(IMatrix slice, int overSampleIdx);

    /**
     * Forward convolution of this input with the filters in convMat; padding comes before stride,
     * as in col2im. Output sizes follow MathUtil.getConvDimension.
     */
    public void conv2d(IMatrix convMat,
                  int inputDepth, int inputHeight, int inputWidth,
                  int convHeight, int convWidth,
                  int paddingY, int paddingX,
                  int strideY, int strideX,
                  IMatrix toMat
                  );

    /**
     * Backward convolution: from the input mat, the upper layer's gradient upperDeriv and the
     * filters convMat, fills the input gradient dInput and the filter gradient dW.
     */
    public void conv2dBackward(IMatrix mat,
                             IMatrix upperDeriv, IMatrix convMat,
                             int inputDepth, int inputHeight, int inputWidth,
                             int convHeight, int convWidth,
                             int paddingY, int paddingX,
                             int strideY, int strideX
                             , IMatrix dInput, IMatrix dW
    );

    /**
     * Randomly inits a matrix with uniform values
     * @param from lower bound of the values
     * @param to upper bound of the values
     */
    public void randUniform(float from, float to);

    /**
     * Fills the matrix with Gaussian noise scaled by scale.
     */
    public void randGaussian(float scale);
    /**
     * Fills the matrix with Bernoulli draws.
     */
    public void randBernoullii();

    /////////////////////////////////////////////// OPERATIONS ///////////////////////////////////////////////

    /**
     * sets this matrix to a scaled identity
     */
    public void scaledIdentity(float scalingFactor);

    /**
     * runs svd on this matrix
     * @return array of [left, diagonal, right] as dense matrices where the diagonal is a row vector
     */
    public IMatrix[] svd();

    /**
     * @param other the matrix to be subtracted
     * @return an expression matrix representing the subtraction
     * @throws IllegalArgumentException if both matrices does not have same dimensions
     */
    public IMatrix sub(IMatrix other);

    /**
     * @param other the matrix to be added
     * @param multFactor the factor <code>other</code> is multiplied by
     * @param toMat the destination matrix
     */
    public void add(IMatrix other, float multFactor, IMatrix toMat);

    /**
     * @param other the matrix to be added
     */
    public void addi(IMatrix other, float multFactor);

    /**
     * @param bias a bias vector for (x, y) such that each value matrix(x,y, sample) will
     *             increase by bias(y)
     */
    public void addBiasi(IMatrix bias);


    /**
     * @param bias a bias vector for (x, y) such that each value matrix(x,y,:, sample) will
     *             increase by bias(depthPerSampleDim_i)
     *
     *             using in adding bias at the convolution layer
     */
    public void addBiasDepthi(IMatrix bias);

    /**
     * @param addRow a row vector to be added one all rows of this matrix
     * @param rowIndex index of the row to add
     * @param scale scale factor to scale up/down addRow
     */
    public void addRowi(IMatrix addRow, int rowIndex, float scale);


    /**
     * @param other the OTHER MATRIX
     * @param scale the multiplication factor
     */
    public void addSigni(IMatrix other, float scale);


    /**
     * normalize column such as | in |_2 < m
     * @param m the norm bound
     */
    public void normClipi(float m);

    /**
     * @param dims the dimensions to sum over
     * @param toMat the destination matrix
     */
    public void sum(boolean[] dims, IMatrix toMat);

    /**
     * In-place threshold against threshold; each element is replaced by the comparison result.
     */
    public void greaterThani(float threshold);


    ///////////////////////////////////////////// NN SPECIFIC ///////////////////////////////////////////////
    /**
     * sets element to max(0, elem)
     */
    public void relui();


    /**
     * In-place ReLU derivative computed from the given inputValues.
     */
    void reluDerivi(IMatrix inputValues);

    /**
     * In-place ELU with slope parameter alpha.
     */
    public void elui(float alpha);


    /**
     * In-place ELU derivative computed from the forward output and the same alpha used in elui.
     */
    void eluDerivi(IMatrix output, float alpha);

    /**
     * In-place softmax.
     */
    public void softmaxi();

    /**
     * sets elements to 1/(1+exp(-elem)
     */
    public void logistici();

    /**
     * In-place derivative of the logistic function, using output.
     */
    public void logisticDerivi(IMatrix output);

    /**
     * In-place tanh on every element.
     */
    public void tanhi();

    /**
     * In-place tanh derivative, using output.
     */
    public void tanhDerivi(IMatrix output);


    /**
     * multiply this matrix with the passed matrix, considering the transpose input state
     *
     * <p>this method uses the multiplication | mnA x mnB = mnGetResult |
     * dest = this * other
     * @param other right operand
     * @param transposeMode transpose mode:
     *                    * TRANSPOSE_MODE_NONE: nothing
     *                    * TRANSPOSE_MODE_THIS: transpose this
     *                    * TRANSPOSE_MODE_OTHER: transpose other
     * @throws IllegalArgumentException if matrices are not valid input for multiplication
     */
    public void mult(IMatrix other, TransposeMode transposeMode, IMatrix toMat);



    /**
     * multiplication of all elements by a scalar
     *
     * @param m the multiplication factor
     */
    public void multi(float m);

    /**
     * multiply piecewise the current matrix by other
     *
     * @param other other matrix to work with
     * @throws IllegalArgumentException if w x h x depth x sample are not the same
     */
    public void multi(IMatrix other);

    /**
     * sqrt all elements of matrix on this (could be negative)
     */
    public void sqrti();


    /**
     * In-place division involving the matrix o and the scalar s.
     */
    public void divi(IMatrix o, float s);

    /**
     * lstm_forward nonlinearity
     */
    public void lstmNonlinearityi();

    /**
     * lstm_forward C
     */
    public void lstmCi(IMatrix ifog);

    /**
     * lstm_forward H
     */
    public void lstmHi(IMatrix c);

    /**
     * Returns a new matrix holding the LSTM gate (ifog) gradient, computed from the cached forward
     * outputs.
     */
    public IMatrix lstmDerivIfog(IMatrix ifogOutput, IMatrix cOutput, IMatrix cPrevOutput, IMatrix gradCOutput);

    /**
     * Returns a new matrix holding the LSTM cell-state gradient from the H gradient in this matrix,
     * gradCOutput and the cached forward outputs.
     */
    public IMatrix lstmDerivC(IMatrix ifogOutput, IMatrix cOutput, IMatrix gradCOutput);

    /**
     * @return sum of all elements of this[:] * this[:] matrix
     */
    public float squaredSum();

    /**
     * @return set of max elements in each row
     */
    public IMatrix argMaxRow();

    /**
     * Loss and error metrics against the targets y. The Rnn variants take a mask so that only
     * masked time steps count.
     */
    public float crossEntropy(IMatrix y);
    public float classificationErrorRate(IMatrix y);
    public float meanSquareError(IMatrix y);
    public float crossEntropyRnn(IMatrix y, IMatrix mask);
    public float mseRnn(IMatrix y, IMatrix mask);
    public float classificationErrorRateRnn(IMatrix y, IMatrix mask);

    /**
     * this modifies the current matrix for RNN usage
     * @param mask
     */
    public void flagNormalize(IMatrix mask);

    /**
     * In-place concatenation of m onto this matrix.
     */
    public void concatenatei(IMatrix m);

    /**
     * negative Bernoulli log likelihood RNN
     */
    public float negativeBernoulliLogLikelihoodRnn(IMatrix y, IMatrix mask);
    /**
     * In-place derivative of negativeBernoulliLogLikelihoodRnn against y under mask.
     */
    public void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix y, IMatrix mask);

    ////////////////////////////////////////// END NN SPECIFIC /////////////////////////////////////////



    ///////////////////////////////////////// I/O Interfaces ////////////////////////////////////////////
    /**
     * @return the protobuf representation of this matrix
     */
    public Adann.Matrix toProto();

    /**
     * Copies shape and content into other.
     */
    public void copyTo(IMatrix other);

    /**
     * Loads values into this matrix and adopts the given shape.
     */
    public void fromDataArray(IDataArray values, int[] shape);

    /**
     * @return a copy of this matrix
     */
    public IMatrix copy();

    /**
     * free the references and leave the matrix unusable
     */
    public void free();

    /**
     * @return a printable representation of this matrix
     */
    @Override
    public String toString();

    /**
     * creates a java [[F] equivalent of this, all caveat of @see{IDataArray#toArray} applies
     * @return java matrix
     */
    public float[][] toArray();
    /////////////////////////////////////// END I/O Interfaces ////////////////////////////////////////////

    /////////////////////////////////////////// HELPER TYPES ////////////////////////////////////////////////


    /**
     * transpose mode to be specified
     */
    public enum TransposeMode{
        /**
         * Neither operand is transposed.
         */
        TRANSPOSE_MODE_NONE,
        /**
         * Only this matrix (the left operand) is transposed.
         */
        TRANSPOSE_MODE_THIS,
        /**
         * Only other (the right operand) is transposed.
         */
        TRANSPOSE_MODE_OTHER
    }
    /////////////////////////////////////// END HELPER TYPES //////////////////////////////////////////////

}
