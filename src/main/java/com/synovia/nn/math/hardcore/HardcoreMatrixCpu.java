package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.proto.Adann;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.jblas.FloatMatrix;
import org.jblas.MatrixFunctions;
import org.jblas.Singular;
import org.jblas.ranges.RangeUtils;

/**
 * Dense CPU matrix backed by a jblas FloatMatrix. A 4-D shape {width, height, depth, samples} is
 * stored as 2-D: one row per sample, width*height*depth columns. Within a row the width index
 * varies fastest, then height, then depth.
 */
public class HardcoreMatrixCpu implements IMatrix {
    /**
     * Floor used before taking logs, so log is never applied to zero or a negative value.
     */
    private static final float TINY = 1.e-30f;

    private FloatMatrix mMat;
    private int[] mShape;

    /**
     * All entries start at zero, as a new FloatMatrix is zero-filled.
     */
    public HardcoreMatrixCpu(int[] shape) {
        mShape = validateShape(shape);
        mMat = new FloatMatrix(getSampleCount(), getSampleDim());
    }

    /**
     * Construct a new Matrix instance from 2D float array, and specified shape
     *
     * @param arr   The data array, one row per sample
     * @param shape The shape array of this matrix
     */
    public HardcoreMatrixCpu(float[][] arr, int[] shape) {
        // validate
        if (arr.length <= 0) {
            throw new IllegalArgumentException("Empty data array");
        } else {
            final int iCols = arr[0].length;
            for (float[] a : arr) {
                if (iCols != a.length) {
                    throw new IllegalArgumentException("Inconsistent number of columns in the array");
                }
            }

            mShape = validateShape(shape);
            if (getSampleCount() == arr.length && getSampleDim() == iCols) {
                mMat = new FloatMatrix(arr);
            } else {
                throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
            }
        }
    }

    /**
     * Values in the proto are read in column-major order, entry (r, c) at c*rows + r. This matches
     * the flat order toProto writes with elementsAsList.
     */
    public HardcoreMatrixCpu(Adann.Matrix m) {
        int[] shape = new int[m.getShapeCount()];
        // Each shape value is cast from the proto's wider integer type to int.
        for (int i = m.getShapeCount() - 1; i >= 0; i--) {
            shape[i] = (int) m.getShape(i);
        }

        mShape = validateShape(shape);
        mMat = new FloatMatrix(getSampleCount(), getSampleDim());
        for (int r = 0; r < mMat.rows; r++) {
            for (int c = 0; c < mMat.columns; c++) {
                mMat.put(r, c, m.getValues(c * mMat.rows + r));
            }
        }
    }

    /**
     * Copies both the shape array and the data, so later changes to either matrix do not reach the
     * other.
     */
    public HardcoreMatrixCpu(HardcoreMatrixCpu other) {
        mShape = other.shape();
        mMat = other.mMat.dup();
    }

    /**
     * Appends the columns of other after this matrix's columns, sample by sample. Both matrices
     * must be w x 1 x 1 x n with the same n. For example, widths 3 and 5 give width 8.
     */
    @Override
    public void concatenatei(IMatrix other) {
        if (other.getHeight() != 1 || other.getDepth() != 1 || getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrices of size w x 1 x 1 x n");
        } else if (other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("The sample count should be the same for this and that matrices");
        }
        // The result is built in a temporary matrix first, because resizing mMat in place would
        // not keep the old values at their old column positions.
        HardcoreMatrixCpu tmp = new HardcoreMatrixCpu(new int[] { getWidth() + other.getWidth(), getHeight(),
                getDepth(), getSampleCount() });
        tmp.mMat.put(RangeUtils.all(), RangeUtils.interval(0, getWidth()), mMat);
        tmp.mMat.put(RangeUtils.all(), RangeUtils.interval(getWidth(), getWidth() + other.getWidth()),
                ((HardcoreMatrixCpu) other).mMat);

        // resize has to come before copy so the buffer has the new shape. The copy then overwrites
        // whatever resize left behind.
        resize(tmp.shape());
        mMat.copy(tmp.mMat);
        tmp.free();
    }

    /**
     * Check if a shape is valid
     *
     * @param shape Shape to be checked
     * @return a copy of the validated shape
     */
    private static int[] validateShape(int[] shape) {
        if (shape.length != 4) {
            throw new IllegalArgumentException("Matrix has to be 4-dimensional");
        } else {
            for (int i : shape) {
                if (i <= 0) {
                    throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
                }
            }
        }

        return Arrays.copyOf(shape, shape.length);
    }

    /**
     * Convert tensor indexes to a column index in the 2D matrix representation
     *
     * @param idxWidth  Index along the width axis
     * @param idxHeight Index along the height axis
     * @param idxDepth  Index along the depth axis
     * @param checkDim  Also see if the indices are valid
     * @return the column index
     */
    private int getColIdx(int idxWidth, int idxHeight, int idxDepth, boolean checkDim) {
        if (checkDim
                && (idxWidth < 0 || idxWidth >= getWidth() || idxHeight < 0 || idxHeight >= getHeight() || idxDepth < 0 || idxDepth >= getDepth())) {
            throw new IllegalArgumentException("Invalid shape indices");
        } else {
            return idxDepth * mShape[0] * mShape[1] + idxHeight * mShape[0] + idxWidth;
        }
    }

    /**
     * Generate an array of integers from start to end-1
     *
     * @param start Starting index
     * @param end   Ending index
     * @return an array(end - start elements) containing integers from start to end-1
     */
    private static int[] intervalIndices(int start, int end) {
        if (start >= end) {
            throw new IllegalArgumentException("start must be smaller than end");
        } else {
            final int[] arr = new int[end - start];
            for (int i = start; i < end; i++) {
                arr[i - start] = i;
            }
            return arr;
        }
    }

    /**
     * Get the dimension's shape of the matrix
     */
    @Override
    public int[] shape() {
        return Arrays.copyOf(mShape, mShape.length);
    }

    /**
     * Get the width of the matrix
     */
    @Override
    public int getWidth() {
        return mShape[0];
    }

    /**
     * Get the height of the matrix
     */
    @Override
    public int getHeight() {
        return mShape[1];
    }

    /**
     * Get the depth of the matrix
     */
    @Override
    public int getDepth() {
        return mShape[2];
    }

    /**
     * Get the size of the "data element" dimension
     */
    @Override
    public int getSampleDim() {
        return mShape[0] * mShape[1] * mShape[2];
    }

    /**
     * Get the number of "data elements" in the matrix
     */
    @Override
    public int getSampleCount() {
        return mShape[3];
    }

    /**
     * Set the dimension's shape of the matrix
     *
     * @param shape
     */
    @Override
    public void resize(int[] shape) {
        final int[] newShape = validateShape(shape);
        if (!Arrays.equals(mShape, newShape)) {
            mShape = newShape;
            mMat.resize(getSampleCount(), getSampleDim());
        }
    }

    /**
     * Reshape the matrix. The total number of elements should be the same
     *
     * @param shape
     */
    @Override
    public void reshape(int[] shape) {
        final int[] newShape = validateShape(shape);
        if (Arrays.equals(mShape, newShape)) {
            // didn't have to do anything
            return;
        } else if (mShape[0] * mShape[1] * mShape[2] * mShape[3] != newShape[0] * newShape[1] * newShape[2]
                * newShape[3]) {
            throw new IllegalArgumentException("the number of elements must be equal to those in this");
        }

        // When the sample count is the same, each row holds the same values, so jblas reshape only
        // reinterprets the buffer with new column counts.
        if (mShape[3] == newShape[3]) {
            // fast reshape of a (w*h*d) x n matrix
            mShape = newShape;
            mMat.reshape(getSampleCount(), getSampleDim());
        } else if (mShape[0] * mShape[1] == newShape[0] * newShape[1] && mShape[2] == newShape[3]
                && mShape[3] == newShape[2] && (mShape[2] == 1 || mShape[3] == 1)) {
            // fast reshape of a w*h*d*1 matrix into w*h*1*d, and vice versa
            if (mShape[2] == 1) {
                mMat = mMat.transpose().reshape(1, mShape[0] * mShape[1] * mShape[3]);
            } else {
                mMat = mMat.reshape(mShape[0] * mShape[1], mShape[2]).transpose();
            }
            mShape = newShape;
        } else {
            // slow, generic reshape
            mShape = newShape;
            FloatMatrix mTmp = mMat.dup();
            mMat.reshape(getSampleCount(), getSampleDim());

            int idx = 0;
            for (int r = 0; r < mTmp.rows; r++) {
                for (int c = 0; c < mTmp.columns; c++) {
                    // For example, with 6 new columns, idx 13 goes to row 2, column 1.
                    int i = idx / mMat.columns;
                    int j = idx % mMat.columns;
                    mMat.put(i, j, mTmp.get(r, c));

                    idx++;
                }
            }
        }
    }

    /**
     * Set the entire matrix to a constant value
     *
     * @param f
     */
    @Override
    public void setValue(float f) {
        mMat.fill(f);
    }

    /**
     * Set the value at a specific element / data sample index
     *
     * @param idxWidth  Index along the width axis
     * @param idxHeight Index along the height axis
     * @param idxDepth  Index along the depth axis
     * @param idxSample Index of the data element
     * @param f         value to be set
     */
    @Override
    public void setValue(int idxWidth, int idxHeight, int idxDepth, int idxSample, float f) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("invalid idxSample");
        } else {
            mMat.put(idxSample, getColIdx(idxWidth, idxHeight, idxDepth, true), f);
        }
    }

    /**
     * Get the value at a specific element / data sample index
     *
     * @param idxWidth  Index along the width axis
     * @param idxHeight Index along the height axis
     * @param idxDepth  Index along the depth axis
     * @param idxSample Index of the data element
     */
    @Override
    public float getValue(int idxWidth, int idxHeight, int idxDepth, int idxSample) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("invalid idxSample");
        } else {
            return mMat.get(idxSample, getColIdx(idxWidth, idxHeight, idxDepth, true));
        }
    }

    /**
     * Construct the column data for convolution operations
     *
     * @param channels Image channels
     * @param height   Image height
     * @param width    Image width
     * @param kernelH  Height of the filters
     * @param kernelW  With of the filters
     * @param padH     Amount of zero-padding along the height axis
     * @param padW     Amount of zero-padding along the weight axis
     * @param strideH  Striding along the height axis
     * @param strideW  Striding along the width axis
     * @param dataCol  resulting matrix
     */
    @Override
    public void im2col(int channels, int height, int width, int kernelH, int kernelW, int padH, int padW, int strideH,
            int strideW, IMatrix dataCol) {
        // Output size is (in + 2*pad - kernel)/stride + 1 with integer division. For example,
        // height 5, pad 1, kernel 3, stride 2 gives (5+2-3)/2+1 = 3.
        int heightCol = (height + 2 * padH - kernelH) / strideH + 1;
        int widthCol = (width + 2 * padW - kernelW) / strideW + 1;
        int channelsCol = channels * kernelH * kernelW;

        // The result has one sample row per (channel, kernel row, kernel column) and one column
        // per output position.
        dataCol.resize(new int[] { widthCol, heightCol, 1, channelsCol });
        for (int c = 0; c < channelsCol; c++) {
            // c is split into a kernel column, a kernel row and an image channel, in that order.
            // For example, with a 3x3 kernel, c=14 gives wOffset 2, hOffset 1, channel 1.
            int wOffset = c % kernelW;
            int hOffset = (c / kernelW) % kernelH;
            int cIm = c / kernelH / kernelW;

            for (int h = 0; h < heightCol; h++) {
                for (int w = 0; w < widthCol; w++) {
                    int hPad = h * strideH - padH + hOffset;
                    int wPad = w * strideW - padW + wOffset;

                    // Positions that fall in the zero padding get 0 instead of being read.
                    if (hPad >= 0 && hPad < height && wPad >= 0 && wPad < width) {
                        dataCol.setValue(w, h, 0, c, getValue(wPad, hPad, 0, cIm));
                    } else {
                        dataCol.setValue(w, h, 0, c, 0);
                    }
                }
            }
        }
    }

    /**
     * Inverse of im2col. Every column value is added back into its image position, so pixels
     * covered by overlapping windows add up their contributions. The output is cleared first
     * because the loop only adds.
     */
    @Override
    public void col2im(int channels, int height, int width, int patchH, int patchW, int padH, int padW, int strideH,
            int strideW, IMatrix dataIm) {
        dataIm.resize(new int[] { width, height, 1, channels });
        dataIm.setValue(0);

        int heightCol = (height + 2 * padH - patchH) / strideH + 1;
        int widthCol = (width + 2 * padW - patchW) / strideW + 1;
        int channelsCol = channels * patchH * patchW;

        for (int c = 0; c < channelsCol; c++) {
            int wOffset = c % patchW;
            int hOffset = (c / patchW) % patchH;
            int cIm = c / patchH / patchW;
            for (int h = 0; h < heightCol; h++) {
                for (int w = 0; w < widthCol; w++) {
                    int hPad = h * strideH - padH + hOffset;
                    int wPad = w * strideW - padW + wOffset;
                    // Values that fall in the padding have no pixel to go to and are dropped.
                    if (hPad >= 0 && hPad < height && wPad >= 0 && wPad < width) {
                        dataIm.setValue(wPad, hPad, 0, cIm,
                                dataIm.getValue(wPad, hPad, 0, cIm) + getValue(w, h, 0, c));
                    }
                }
            }
        }
    }

    /**
     * Max pooling over each depth slice of each sample. maxIdx holds, for each output cell, the
     * flat position h*width + w of the winning input within its depth slice.
     */
    @Override
    public void maxPool(int width, int height, int padW, int padH, int strideW, int strideH, IMatrix maxIdx,
            IMatrix pooledMatrix) {
        // New size of each matrix
        final int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW,
                strideH);

        maxIdx.resize(new int[] { pooledDim[0], pooledDim[1], getDepth(), getSampleCount() });
        // maxIdx starts at -1 and pooled values at -Float.MAX_VALUE, so the first element of a
        // window always wins. A window that covers no input element keeps these start values.
        maxIdx.setValue(-1);

        pooledMatrix.resize(new int[] { pooledDim[0], pooledDim[1], getDepth(), getSampleCount() });
        pooledMatrix.setValue(-Float.MAX_VALUE);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < pooledDim[1]; ph++) {
                    for (int pw = 0; pw < pooledDim[0]; pw++) {
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        // The window end is clipped to the input before the start is raised to 0,
                        // so padding widens neither side. For example, at pw=0 with pad 1 and
                        // window 3, the window covers columns 0 and 1.
                        int hend = Math.min(hstart + height, getHeight());
                        int wend = Math.min(wstart + width, getWidth());

                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);

                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                int index = h * getWidth() + w;
                                // A strict comparison means the first maximum found, in row-major
                                // order, keeps the index when values tie.
                                if (getValue(w, h, c, n) > pooledMatrix.getValue(pw, ph, c, n)) {
                                    pooledMatrix.setValue(pw, ph, c, n, getValue(w, h, c, n));
                                    maxIdx.setValue(pw, ph, c, n, index);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends each pooled gradient back to the input cell recorded in maxIdx. This matrix holds the
     * pooled gradients, and maxIdx must have exactly its shape.
     */
    @Override
    public void maxPoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH, int strideW,
            int strideH, IMatrix maxIdx, IMatrix unpooledMatrix) {
        if (!sameDims(maxIdx, true)) {
            throw new IllegalArgumentException("maxIDX must have the same dimension with this matrix");
        }

        unpooledMatrix.resize(new int[] { inputWidth, inputHeight, getDepth(), getSampleCount() });
        unpooledMatrix.setValue(0);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {

                for (int ph = 0; ph < getHeight(); ph++) {
                    for (int pw = 0; pw < getWidth(); pw++) {
                        // maxIdx values are decoded with inputWidth, so inputWidth must be the
                        // input width maxPool used. For example, index 13 with width 5 is row 2,
                        // column 3.
                        int indexHeight = (int) maxIdx.getValue(pw, ph, c, n) / inputWidth;
                        int indexWidth = (int) maxIdx.getValue(pw, ph, c, n) % inputWidth;

                        // Adds rather than assigns, because one input cell can be the maximum of
                        // several overlapping windows.
                        unpooledMatrix.setValue(indexWidth, indexHeight, c, n, unpooledMatrix.getValue(indexWidth, indexHeight, c, n) + getValue(pw, ph, c, n));
                    }
                }
            }
        }
    }

    /**
     * Average pooling. The divisor is the number of window cells inside the input, so padding does
     * not count. For example, a 3x3 window at a corner with pad 1 divides by 4.
     */
    @Override
    public void averagePool(int width, int height, int padW, int padH, int strideW, int strideH, IMatrix pooledMatrix) {
        // New size of each matrix
        final int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW,
                strideH);

        pooledMatrix.resize(new int[] { pooledDim[0], pooledDim[1], getDepth(), getSampleCount() });
        // Every output cell is overwritten below, so this starting value is never read.
        pooledMatrix.setValue(-Float.MAX_VALUE);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < pooledDim[1]; ph++) {
                    for (int pw = 0; pw < pooledDim[0]; pw++) {
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        int hend = Math.min(hstart + height, getHeight());
                        int wend = Math.min(wstart + width, getWidth());

                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);

                        float v = 0.0f;
                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                v += getValue(w, h, c, n);
                            }
                        }
                        pooledMatrix.setValue(pw, ph, c, n, v / ((hend - hstart) * (wend - wstart)));
                    }
                }
            }
        }
    }

    /**
     * Spreads each pooled gradient evenly over the input cells its window covered. poolSize uses
     * the same clipping as averagePool.
     */
    @Override
    public void averagePoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH,
            int strideW, int strideH, IMatrix unpooledMatrix) {
        unpooledMatrix.resize(new int[] { inputWidth, inputHeight, getDepth(), getSampleCount() });
        unpooledMatrix.setValue(0);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {

                for (int ph = 0; ph < getHeight(); ph++) {
                    for (int pw = 0; pw < getWidth(); pw++) {
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        // The window is clipped to inputHeight and inputWidth, not to this
                        // matrix's own size, which is the pooled size.
                        int hend = Math.min(hstart + height, inputHeight);
                        int wend = Math.min(wstart + width, inputWidth);

                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);

                        int poolSize = (hend - hstart) * (wend - wstart);
                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                float v = unpooledMatrix.getValue(w, h, c, n);
                                unpooledMatrix.setValue(w, h, c, n, v + getValue(pw, ph, c, n) / poolSize);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Convolution per sample, done as im2col followed by one matrix product. The filters are laid
     * out as filterCount rows of depth*kh*kw weights. For each sample, the output is outW x outH x
     * filterCount.
     */
    @Override
    public void conv2d(IMatrix filter2D, int depth, int height, int width, int kernelH, int kernelW, int padH,
            int padW, int strideH, int strideW, IMatrix convolvedImage) {
        IMatrix colData = new HardcoreMatrixCpu(new int[] { 1, 1, 1, 1 });
        IMatrix tmpForwardData = new HardcoreMatrixCpu(new int[] { 1, 1, 1, 1 });
        IMatrix mSample = new HardcoreMatrixCpu(new int[] { 1, 1, 1, 1 });

        // The filters are reshaped on a copy so the caller's filter2D keeps its shape.
        IMatrix tmpFilters = filter2D.copy();
        tmpFilters.reshape(new int[] { filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount() });

        for (int i = 0; i < getSampleCount(); i++) {
            // Moves the sample's depth channels onto the sample axis, which is the layout im2col
            // reads.
            getSliceSampleAndReshape(i, mSample);

            mSample.im2col(depth, height, width, kernelH, kernelW, padH, padW, strideH, strideW, colData);
            // The output width and height are saved before the reshape below changes colData's
            // shape.
            final int colWidth = colData.getWidth();
            final int colHeight = colData.getHeight();
            colData.reshape(new int[] { colData.getSampleDim(), 1, 1, colData.getSampleCount() });
            // filters (K x C*kh*kw) times columns (C*kh*kw x outW*outH) gives K x outW*outH.
            tmpFilters.mult(colData, TransposeMode.TRANSPOSE_MODE_NONE, tmpForwardData);
            tmpForwardData.reshape(new int[] { colWidth, colHeight, tmpForwardData.getSampleCount(), 1 });

            // The output size is only known after the first im2col, so the output is sized on the
            // first sample.
            if (i == 0) {
                convolvedImage.resize(new int[] { colWidth, colHeight, filter2D.getSampleCount(), getSampleCount() });
            }

            convolvedImage.setSliceSample(tmpForwardData, i);
        }

        colData.free();
        tmpForwardData.free();
        mSample.free();
        tmpFilters.free();
    }

    /**
     * Backward pass of conv2d for a single sample. image_gradient gets the input gradient through
     * col2im of filtersᵀ·dOut. filter2Dgradient gets dOut·colsᵀ. upperDerivSlice is reshaped in
     * place and keeps its new shape after the call.
     */
    @Override
    public void conv2dBackward(IMatrix activations, IMatrix upperDerivSlice, IMatrix filter2D, int depth, int height,
            int width, int kernelH, int kernelW, int padH, int padW, int strideH, int strideW,
            IMatrix image_gradient, IMatrix filter2Dgradient) {

        IMatrix tmpBackwardsVals = new HardcoreMatrixCpu(new int[] { 1, 1, 1, 1 });
        IMatrix tmpVals = new HardcoreMatrixCpu(new int[] { 1, 1, 1, 1 });
        IMatrix tmpFilters = filter2D.copy();
        // The original width and height of upperDerivSlice are kept in this copy for use after the
        // reshape below.
        IMatrix tmpSlice = upperDerivSlice.copy();

        tmpFilters.reshape(new int[] { filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount() });
        upperDerivSlice.reshape(new int[] { upperDerivSlice.getSampleDim(), 1, 1, upperDerivSlice.getSampleCount() });

        // filtersᵀ times dOut gives one row per (channel, kernel offset), the layout col2im
        // expects.
        tmpFilters.mult(upperDerivSlice, TransposeMode.TRANSPOSE_MODE_THIS, tmpBackwardsVals);
        tmpBackwardsVals.reshape(new int[] { tmpSlice.getWidth(), tmpSlice.getHeight(), 1,
                tmpBackwardsVals.getSampleCount() });
        activations.im2col(depth, height, width, kernelH, kernelW, padH, padW, strideH, strideW, tmpVals);

        tmpVals.reshape(new int[] { tmpVals.getSampleDim(), 1, 1, tmpVals.getSampleCount() });
        tmpBackwardsVals.col2im(depth, height, width, kernelH, kernelW, padH, padW, strideH, strideW, image_gradient);

        tmpSlice.reshape(new int[] { tmpSlice.getSampleDim(), 1, 1, tmpSlice.getSampleCount() });
        // dOut (K x positions) times colsᵀ gives K x C*kh*kw, one row of weight gradients per
        // filter.
        tmpSlice.mult(tmpVals, TransposeMode.TRANSPOSE_MODE_OTHER, filter2Dgradient);

        tmpBackwardsVals.free();
        tmpVals.free();
        tmpFilters.free();
        tmpSlice.free();
        tmpSlice.free();
    }

    /**
     * Check if a matrix has the same dimension with this
     *
     * @param other   The other matrix to be compared
     * @param byShape Also check if the shape is the same
     * @return true if the dimensions match
     */
    @Override
    public boolean sameDims(IMatrix other, boolean byShape) {
        if (byShape) {
            return Arrays.equals(mShape, other.shape());
        } else {
            return getSampleCount() == other.getSampleCount() && getSampleDim() == other.getSampleDim();
        }
    }

    /**
     * Reinitialize the matrix with iid uniform random values between [low, high)
     *
     * @param low
     * @param high
     */
    @Override
    public void randUniform(float low, float high) {
        if (low >= high) {
            throw new IllegalArgumentException("low is greater than high");
        } else {
            // Replaces the buffer with a new one of the same size. Values are scaled from [0,1) to
            // [low, high).
            mMat = FloatMatrix.rand(mMat.rows, mMat.columns).muli(high - low).addi(low);
        }
    }

    /**
     * Reinitialize the matrix with iid Gaussian random values
     *
     * @param sigma The standard deviation of the randomized numbers
     */
    @Override
    public void randGaussian(float sigma) {
        if (sigma <= 0.f) {
            throw new IllegalArgumentException("Sigma must be positive");
        } else {
            mMat = FloatMatrix.randn(mMat.rows, mMat.columns).muli(sigma);
        }
    }

    /**
     * Set each element to 1 with probability equal to its current value, 0 otherwise.
     */
    @Override
    public void randBernoullii() {
        // An element becomes 1 when it is greater than a uniform draw in [0,1). Values ≤ 0 always
        // give 0 and values ≥ 1 always give 1.
        mMat.gti(FloatMatrix.rand(mMat.rows, mMat.columns));
    }

    /**
     * Create a scaled identity matrix (A = alpha * I)
     *
     * @param scalingFactor the scaling factor alpha
     */
    @Override
    public void scaledIdentity(float scalingFactor) {
        // Square means samples equal width*height*depth. The shape is kept as it is.
        if (getSampleCount() != getSampleDim()) {
            throw new IllegalArgumentException("Only applicable for square matrix");
        }
        mMat = FloatMatrix.eye(getSampleCount()).muli(scalingFactor);
    }

    /**
     * Singular value decomposition; the third matrix is returned transposed
     */
    @Override
    public IMatrix[] svd() {
        FloatMatrix[] results = Singular.sparseSVD(mMat);
        assert (results.length == 3);

        IMatrix[] arrMatrices = new IMatrix[3];
        for (int i = 0; i < 3; i++) {
            FloatMatrix fm = (i == 2) ? results[i].transpose() : results[i];
            HardcoreMatrixCpu m = new HardcoreMatrixCpu(new int[] { fm.columns, 1, 1, fm.rows });
            m.mMat.copy(fm);
            arrMatrices[i] = m;
        }

        return arrMatrices;
    }

    /**
     * Subtract another matrix from this
     *
     * @param mat Another matrix to be subtracted from this
     * @return a new matrix that is the result of subtraction
     */
    @Override
    public IMatrix sub(IMatrix mat) {
        HardcoreMatrixCpu mRet = new HardcoreMatrixCpu(shape());
        add(mat, -1.f, mRet);
        return mRet;
    }

    /**
     * Add a matrix to this, weighted with alpha: result = this+alpha*other
     *
     * @param other  Another matrix to be added
     * @param alpha  Weight
     * @param result The matrix that is the result of this operation
     */
    @Override
    public void add(IMatrix other, float alpha, IMatrix result) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Inconsistent shape");
        } else if (result != this) {
            result.resize(shape());
            copyTo(result);
        }

        ((HardcoreMatrixCpu) result).mMat.addi(((HardcoreMatrixCpu) other).mMat.mul(alpha));
    }

    /**
     * Add a matrix to this one, weighted with alpha (in-place)
     *
     * @param other Another matrix to be added
     * @param alpha Weight
     */
    @Override
    public void addi(IMatrix other, float alpha) {
        add(other, alpha, this);
    }

    /**
     * Add the bias column to the matrix
     *
     * @param bias The bias matrix
     */
    @Override
    public void addBiasi(IMatrix bias) {
        if (getWidth() != bias.getWidth() || getHeight() != bias.getHeight() || bias.getSampleCount() != 1) {
            throw new IllegalArgumentException("bias must have dimensions this.width x this.height x WHATEVER x 1");
        } else {
            final FloatMatrix mBias = ((HardcoreMatrixCpu) bias).mMat;
            if (getDepth() == bias.getDepth()) {
                mMat.addiRowVector(mBias);
            } else {
                mMat.addiRowVector(mBias.repmat(1, getDepth()));
            }
        }
    }

    /**
     * Add a bias vector to this matrix, and apply to each depth layer
     *
     * @param bias A bias vector for each depth index
     */
    @Override
    public void addBiasDepthi(IMatrix bias) {
        if (getDepth() != bias.getSampleDim()) {
            throw new IllegalArgumentException("bias must have length depth()");
        } else {
            FloatMatrix mBias = ((HardcoreMatrixCpu) bias).mMat;
            for (int c = 0; c < mMat.columns; c++) {
                int d = c / (getWidth() * getHeight());
                for (int r = 0; r < mMat.rows; r++) {
                    mMat.put(r, c, mMat.get(r, c) + mBias.get(d));
                }
            }
        }
    }

    /**
     * Assign the row of the other matrix to this, weighted by alpha: this = this + alpha * other.row[row]
     *
     * @param other A matrix
     * @param row   Index of the row to be assigned
     * @param alpha Weight
     */
    @Override
    public void addRowi(IMatrix other, int row, float alpha) {
        if (row < 0 || row >= other.getSampleCount() || getSampleCount() != 1 || getSampleDim() != other.getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        } else {
            FloatMatrix otherArr = ((HardcoreMatrixCpu) other).mMat.getRow(row);
            mMat.addi(otherArr.muli(alpha));
        }
    }

    /**
     * Add the sign of another matrix to this matrix, weighted with alpha
     *
     * @param other Another matrix
     * @param alpha Weight
     */
    @Override
    public void addSigni(IMatrix other, float alpha) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid shape");
        } else {
            FloatMatrix mOther = ((HardcoreMatrixCpu) other).mMat;
            FloatMatrix mTmp = mOther.dup();
            float v;

            for (int i = mTmp.length - 1; i >= 0; i--) {
                v = mTmp.get(i);
                mTmp.put(i, v > 0 ? 1 : ((v < 0) ? -1 : 0));
            }

            mMat.addi(mTmp.muli(alpha));
        }
    }

    /**
     * Get a slice of the matrix, along the depth axis
     *
     * @param idxDepth The index of the slice along the depth axis
     * @return The resulting slice (as a matrix)
     */
    @Override
    public IMatrix getSliceDepth(int idxDepth) {
        HardcoreMatrixCpu m = new HardcoreMatrixCpu(new int[] { getWidth(), getHeight(), 1, getSampleCount() });
        getSliceDepth(idxDepth, m);
        return m;
    }

    /**
     * Get a slice of the matrix, along the depth axis, and store in a preallocated matrix
     *
     * @param idxDepth Index along the depth axis
     * @param dest     A preallocated matrix object to store the result
     */
    @Override
    public void getSliceDepth(int idxDepth, IMatrix dest) {
        if (idxDepth < 0 || idxDepth >= getDepth()) {
            throw new IllegalArgumentException("Invalid depth index");
        } else {
            dest.resize(new int[] { getWidth(), getHeight(), 1, getSampleCount() });
            int n = getWidth() * getHeight();
            ((HardcoreMatrixCpu) dest).mMat.copy(mMat.getColumns(intervalIndices(idxDepth * n, (idxDepth + 1) * n)));
        }
    }

    /**
     * Get a width slice `along the height and depth axes` (ie. (i, j, :, :))
     *
     * @param idxWidth Index along the width axis
     * @return The resulting slice
     */
    @Override
    public IMatrix getSliceWidth(int idxWidth) {
        HardcoreMatrixCpu m = new HardcoreMatrixCpu(new int[] { getWidth(), 1, 1, getSampleCount() });
        getSliceWidth(idxWidth, m);
        return m;
    }

    @Override
    public void getSliceWidth(int idxWidth, IMatrix dest) {
        if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("Invalid width index");
        } else {
            dest.resize(new int[] { getWidth(), 1, 1, getSampleCount() });
            int idxHeight = idxWidth % getHeight();
            int idxDepth = idxWidth / getHeight();

            ((HardcoreMatrixCpu) dest).mMat.copy(mMat.getColumns(intervalIndices(
                    getColIdx(0, idxHeight, idxDepth, false), getColIdx(getWidth(), idxHeight, idxDepth, false))));
        }
    }

    /**
     * Get a slice of the matrix along sample axis, and store in a preallocated matrix
     *
     * @param idxSample The index of the slice along the sample axis
     * @param result    A preallocated matrix object to store the result
     */
    @Override
    public void getSliceSampleAndReshape(int idxSample, IMatrix result) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxSample: Invalid sample index");
        } else {
            FloatMatrix arr = mMat.getRow(idxSample);
            result.resize(new int[] { getWidth(), getHeight(), 1, getDepth() });

            HardcoreMatrixCpu mRet = (HardcoreMatrixCpu) result;
            final int nCols = mRet.getSampleDim();
            for (int r = 0; r < mRet.getSampleCount(); r++) {
                for (int c = 0; c < nCols; c++) {
                    mRet.mMat.put(r, c, arr.get(c + r * nCols));
                }
            }
        }
    }

    /**
     * Set an entire sample slice using another matrix
     *
     * @param other     The matrix that carries the slice
     * @param idxSample Index along the sample axis
     */
    @Override
    public void setSliceSample(IMatrix other, int idxSample) {
        if (other.getSampleCount() != 1 || other.getSampleDim() != getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        } else if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxDepth: invalid sample index");
        } else {
            FloatMatrix otherMat = ((HardcoreMatrixCpu) other).mMat;
            for (int r = 0; r < otherMat.rows; r++) {
                for (int c = 0; c < otherMat.columns; c++) {
                    mMat.put(idxSample, c + r * otherMat.columns, otherMat.get(r, c));
                }
            }
        }
    }

    /**
     * Put to the entire depth slice using one matrix
     *
     * @param other    The matrix to be stored in the slice. other.depth() should be
     *                 equal to one, and other should have width*height elements / data sample
     * @param idxDepth Index along the depth axis
     */
    @Override
    public void setSliceDepth(IMatrix other, int idxDepth) {
        if (other.getDepth() != 1 || other.getWidth() * other.getHeight() != getWidth() * getHeight()
                || other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("Invalid dimension");
        } else if (idxDepth < 0 || idxDepth >= getDepth()) {
            throw new IllegalArgumentException("idxDepth: invalid depth index");
        } else {
            int n = getWidth() * getHeight();
            for (int i = 0; i < n; i++) {
                FloatMatrix mat = ((HardcoreMatrixCpu) other).mMat.getColumn(i);
                mMat.putColumn(idxDepth * n + i, mat);
            }
        }
    }

    /**
     * Normalize each row of the matrix, if its L2 norm is above threshold
     *
     * @param threshold Maximum L2 norm of each row
     */
    @Override
    public void normClipi(float threshold) {
        FloatMatrix mRowNorm = MatrixFunctions.sqrti(mMat.mul(mMat).rowSums());
        mMat.muliColumnVector(mRowNorm.maxi(threshold).rdivi(threshold));
    }

    /**
     * Sum along certain dimensions
     *
     * @param sumDimensions a boolean array of ndim() elements. sumDimensions[i] = true if the i-th dimension shall be summed
     * @param dest          The resulting matrix. The dimensions of result should have dimensions
     *                      sum(sumDimension[:]==true) elements
     */
    @Override
    public void sum(boolean[] sumDimensions, IMatrix dest) {
        if (sumDimensions.length != mShape.length || !ArrayUtils.contains(sumDimensions, true)) {
            throw new IllegalArgumentException(
                    "sumDimensions has to be a boolean array of suitable size and have at least one `true`");
        } else if (Arrays.equals(new boolean[] { true, true, true, true }, sumDimensions)) {
            dest.resize(new int[] { 1, 1, 1, 1 });
            ((HardcoreMatrixCpu) dest).mMat.put(0, mMat.sum());
        } else if (Arrays.equals(new boolean[] { true, true, true, false }, sumDimensions)) {
            dest.resize(new int[] { 1, 1, 1, getSampleCount() });
            ((HardcoreMatrixCpu) dest).mMat.putColumn(0, mMat.rowSums());
        } else {
            // Summing samples alone is written into dest here, then the general loop below
            // computes the same sum again and writes dest once more.
            if (Arrays.equals(new boolean[] { false, false, false, true }, sumDimensions)) {
                dest.resize(new int[] { getWidth(), getHeight(), getDepth(), 1 });
                sumAlongDimension(3).copyTo(dest);
            }

            // not just one
            HardcoreMatrixCpu src = this;
            HardcoreMatrixCpu[] arrMatrices = new HardcoreMatrixCpu[sumDimensions.length];
            for (int i = 0; i < sumDimensions.length; i++) {
                if (sumDimensions[i]) {
                    // `true` value
                    arrMatrices[i] = src.sumAlongDimension(i);
                    src = arrMatrices[i];
                }
            }

            dest.resize(src.shape());
            src.copyTo(dest);

            // Entries for axes that were not summed stay null and are skipped.
            for (HardcoreMatrixCpu m : arrMatrices) {
                if (m != null)
                    m.free();
            }
        }
    }

    /**
     * Set the hard-coded threshold: if x[i] > threshold, x[i] := 1. x[i] = 0 otherwise
     *
     * @param v Threshold
     */
    @Override
    public void greaterThani(float v) {
        mMat.gti(v);
    }

    /**
     * Inline nonlinear of the LSTM unit: this = elementwise nonlinear(this)
     */
    @Override
    public void lstmNonlinearityi() {
        if (getHeight() != 1 || getWidth() % 4 != 0 || getDepth() != 1) {
            throw new IllegalArgumentException("Only valid for a (4*w) x 1 x 1 x n matrix");
        } else {
            final int w = getWidth() / 4;
            final int[] rangeG = intervalIndices(3 * w, 4 * w);

            // G is copied out before logistici runs over all columns, so tanh is applied to the
            // raw G values. The copy then replaces the logistic values in the G block.
            FloatMatrix mG = mMat.getColumns(rangeG);
            logistici();
            MatrixFunctions.tanhi(mG);
            mMat.put(intervalIndices(0, mMat.rows), rangeG, mG);
        }
    }

    /**
     * LSTM reduce step using the computed IFOG matrix: this = this * F + I * G, where I, F and G are the
     * column blocks 0:w-1, w:2w-1 and 3w:4w-1 of the IFOG matrix
     *
     * @param ifog The i,f,o,g matrix
     */
    @Override
    public void lstmCi(IMatrix ifog) {
        if (!Arrays.equals(new int[] { getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        } else if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        } else {
            int w = getWidth();
            FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
            mMat.muli(mIfog.getColumns(intervalIndices(w, 2 * w))).addi(
                    mIfog.getColumns(intervalIndices(0, w)).muli(mIfog.getColumns(intervalIndices(3 * w, 4 * w))));
        }
    }

    /**
     * LSTM reduce step using the computed IOFG matrix: this = tanh(X(:,0,:,:)) * X(:, 0, 2w:3w-1, :)
     *
     * @param ifog IOFG matrix
     */
    @Override
    public void lstmHi(IMatrix ifog) {
        if (!Arrays.equals(new int[] { getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        } else if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        } else {
            int w = getWidth();
            FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
            MatrixFunctions.tanhi(mMat).muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w)));
        }
    }

    /**
     * Derivatives of LSTM units wrt the activation elements (pre-nonlinear)
     *
     * @param ifog      The matrix of IOFG vector
     * @param Ct        LSTM output
     * @param Ctm1      C vector at the previous step
     * @param dCtPrev   Derivative of C vector wrt C at the previous step
     * @return a matrix of d{C_t}/d{IOFG}
     */
    @Override
    public IMatrix lstmDerivIfog(IMatrix ifog, IMatrix Ct, IMatrix Ctm1, IMatrix dCtPrev) {
        if (!(sameDims(Ct, true) && sameDims(Ctm1, true) && sameDims(dCtPrev, true) && Arrays.equals(new int[] {
                getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape()))) {
            throw new IllegalArgumentException("Invalid dimensions");
        } else if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        } else {
            int w = getWidth();

            HardcoreMatrixCpu derivIfog = new HardcoreMatrixCpu(ifog.shape());
            HardcoreMatrixCpu phiCt = (HardcoreMatrixCpu) Ct.copy();
            FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
            derivIfog.setValue(1.f);
            phiCt.tanhi();

            // mTmp becomes s*(1-s) for the I, F and O blocks. For example, s = 0.8 gives 0.16.
            FloatMatrix mTmp = mIfog.getColumns(intervalIndices(0, 3 * w));
            mTmp.muli(mTmp.rsub(1.f));
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(0, 3 * w), mTmp);
            // 1-g² for the G block. For example, g = 0.5 gives 0.75.
            mTmp = mIfog.getColumns(intervalIndices(3 * w, 4 * w));
            mTmp.muli(mTmp).rsubi(1.f);
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(3 * w, 4 * w), mTmp);

            FloatMatrix mDerivO = derivIfog.mMat.getColumns(intervalIndices(2 * w, 3 * w)).muli(phiCt.mMat).muli(mMat);
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(2 * w, 3 * w), mDerivO);

            // phiCt now holds 1 - tanh²(Ct), the tanh derivative at Ct.
            phiCt.mMat.muli(phiCt.mMat).rsubi(1.f);
            FloatMatrix derivC = mMat.mul(phiCt.mMat).muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w)))
                    .addi(((HardcoreMatrixCpu) dCtPrev).mMat);
            FloatMatrix derivF = derivIfog.mMat.getColumns(intervalIndices(w, 2 * w)).muli(derivC).muli(((HardcoreMatrixCpu) Ctm1).mMat);
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(w, 2 * w), derivF);
            FloatMatrix derivI = derivIfog.mMat.getColumns(intervalIndices(0, w)).muli(derivC).muli(mIfog.getColumns(intervalIndices(3 * w, 4 * w)));
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(0, w), derivI);
            FloatMatrix derivG = derivIfog.mMat.getColumns(intervalIndices(3 * w, 4 * w)).muli(derivC).muli(mIfog.getColumns(intervalIndices(0, w)));
            derivIfog.mMat.put(RangeUtils.all(), RangeUtils.interval(3 * w, 4 * w), derivG);

            return derivIfog;
        }
    }

    /**
     * Derivatives of LSTM unit wrt C elements
     *
     * @param ifog    The IFOG matrix
     * @param Ct      LSTM outputs
     * @param dCtPrev Derivative of C_{t-1} wrt C_0
     * @return A matrix denoting d{C_t}/d{C_0}
     */
    @Override
    public IMatrix lstmDerivC(IMatrix ifog, IMatrix Ct, IMatrix dCtPrev) {
        if (!(sameDims(Ct, true) && sameDims(dCtPrev, true) && getWidth() * 4 == ifog.getWidth()
                && getHeight() == ifog.getHeight() && getDepth() == ifog.getDepth() && getSampleCount() == ifog
                .getSampleCount())) {
            throw new IllegalArgumentException("Invalid dimensions");
        } else {
            HardcoreMatrixCpu phiCt = (HardcoreMatrixCpu) Ct.copy();
            phiCt.tanhi();
            phiCt.mMat.muli(phiCt.mMat).rsubi(1.f);

            int w = getWidth();
            FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
            HardcoreMatrixCpu derivC = (HardcoreMatrixCpu) copy();
            derivC.mMat.muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w))).muli(phiCt.mMat)
                    .addi(((HardcoreMatrixCpu) dCtPrev).mMat).muli(mIfog.getColumns(intervalIndices(w, 2 * w)));
            return derivC;
        }
    }

    /**
     * Rectified linear unit, via max
     */
    @Override
    public void relui() {
        mMat.maxi(0);
    }

    /**
     * Derivative of ReLU
     */
    @Override
    public void reluDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        } else {
            mMat.muli(((HardcoreMatrixCpu) acts).mMat.gt(0));
        }
    }

    /**
     * Exponential Linear Unit
     *
     * @param alpha must be > 0
     */
    @Override
    public void elui(float alpha) {
        if (alpha <= 0) {
            throw new IllegalArgumentException("alpha has to be positive");
        }

        // Only negative inputs change: alpha*(e^v - 1). Non-negative inputs pass through.
        for (int i = mMat.length - 1; i >= 0; i--) {
            float v = mMat.get(i);
            if (v < 0) {
                mMat.put(i, alpha * ((float) Math.exp(v) - 1));
            }
        }

    }

    /**
     * Derivative of Exponential Linear Unit
     *
     * @param acts  The ELU activations
     * @param alpha must be > 0
     */
    @Override
    public void eluDerivi(IMatrix acts, float alpha) {
        if (alpha <= 0) {
            throw new IllegalArgumentException("alpha has to be positive");
        } else if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }

        FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
        for (int i = mMat.length - 1; i >= 0; i--) {
            if (mActs.get(i) < 0) {
                mMat.put(i, mMat.get(i) * (mActs.get(i) + alpha));
            }
        }
    }

    /**
     * Softmax activation function
     */
    @Override
    public void softmaxi() {
        int n = getWidth() * getHeight();
        for (int i = 0; i < getDepth(); i++) {
            int[] rangeCols = intervalIndices(i * n, (i + 1) * n);
            FloatMatrix mSliceDepth = mMat.getColumns(rangeCols);

            FloatMatrix rowMaxs = mSliceDepth.rowMaxs();
            mSliceDepth.subiColumnVector(rowMaxs);
            MatrixFunctions.expi(mSliceDepth);

            FloatMatrix rowSums = mSliceDepth.rowSums();
            mSliceDepth.diviColumnVector(rowSums);
            mMat.put(RangeUtils.all(), RangeUtils.interval(i * n, (i + 1) * n), mSliceDepth);
        }
    }

    /**
     * Sigmoid activation function
     */
    @Override
    public void logistici() {
        // Computes 1/(1+e^-x) in place through negate, exp, add 1 and reciprocal.
        MatrixFunctions.expi(mMat.negi()).addi(1.f).rdivi(1.f);
    }

    /**
     * Derivative of Sigmoid
     */
    @Override
    public void logisticDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        } else {
            FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
            mMat.muli(mActs.rsub(1).muli(mActs));
        }
    }

    /**
     * Hyperbolic tangent activation function
     */
    @Override
    public void tanhi() {
        MatrixFunctions.tanhi(mMat);
    }

    /**
     * Derivative of Hyperbolic Tangent
     */
    @Override
    public void tanhDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        } else {
            FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
            mMat.muli(mActs.mul(mActs).rsubi(1));
        }
    }

    /**
     * Sum of the elementwise-square of the elements
     */
    @Override
    public float squaredSum() {
        return mMat.mul(mMat).sum();
    }

    /**
     * Get the argmax of each row, along each depth layer.
     */
    @Override
    public IMatrix argMaxRow() {
        HardcoreMatrixCpu mRet = new HardcoreMatrixCpu(new int[] { 1, 1, getDepth(), getSampleCount() });
        FloatMatrix mRetMat = mRet.mMat;
        final int nDepthSize = getWidth() * getHeight();

        for (int d = 0; d < getDepth(); d++) {
            FloatMatrix sliceThis = mMat.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
            int[] thisMaxs = sliceThis.rowArgmaxs();

            for (int r = 0; r < mRetMat.rows; r++) {
                mRetMat.put(r, d, thisMaxs[r]);
            }
        }

        return mRet;
    }

    /**
     * Cross entropy
     *
     * @param labels The ground-truth labels
     */
    @Override
    public float crossEntropy(IMatrix labels) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions");
        } else {
            float delta = TINY - mMat.min();
            FloatMatrix mLog = mMat.dup();
            if (delta > 0.f) {
                mLog.addi(delta);
            }
            return -MatrixFunctions.logi(mLog).muli(((HardcoreMatrixCpu) labels).mMat).sum() / getSampleCount();
        }
    }

    /**
     * Cross entropy loss function, used in Rnn settings
     *
     * @param labels A mtx of desired labels
     * @param flags  A 1 x 1 x depth() x sampleCount() matrix of flag values, which is either 0 or 1. The average loss of the
     *               window i-th is multiplied with flags[1, 1, :, i]
     */
    @Override
    public float crossEntropyRnn(IMatrix labels, IMatrix flags) {

        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        } else if (!Arrays.equals(new int[] { 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        } else {
            HardcoreMatrixCpu flagMat = (HardcoreMatrixCpu) flags;
            HardcoreMatrixCpu mLogProd = (HardcoreMatrixCpu) copy();
            HardcoreMatrixCpu mLogProdSum = new HardcoreMatrixCpu(new int[] { 1, 1, getDepth(), getSampleCount() });

            // since log(1) == 0, this matrix will be entry-wise cross-entropy
            float delta = TINY - mLogProd.mMat.min();
            if (delta > 0.f) {
                mLogProd.mMat.addi(delta);
            }
            MatrixFunctions.logi(mLogProd.mMat).muli(((HardcoreMatrixCpu) labels).mMat);

            // whereas this mLogProdSum is to be sum across rows/samples
            mLogProd.sum(new boolean[] { true, true, false, false }, mLogProdSum);

            // accountable number of entities
            float v = mLogProdSum.mMat.muli(flagMat.mMat).diviColumnVector(flagMat.mMat.rowSums().maxi(1)).sum();
            return -v / getSampleCount();
        }
    }

    /**
     * Mean square error loss function, used in Rnn settings
     *
     * @param labels A mtx of desired labels
     * @param flags  A 1 x 1 x depth() x sampleCount() matrix of flag values, which is either 0 or 1. The average loss of the
     *               window i-th is multiplied with flags[1, 1, :, i]
     */
    @Override
    public float mseRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        } else if (!Arrays.equals(new int[] { 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        } else {
            HardcoreMatrixCpu flagMat = (HardcoreMatrixCpu) flags;
            HardcoreMatrixCpu mSquaredDiff = (HardcoreMatrixCpu) sub(labels);
            HardcoreMatrixCpu mSquaredDiffSum = new HardcoreMatrixCpu(new int[] { 1, 1, getDepth(), getSampleCount() });

            mSquaredDiff.mMat.muli(mSquaredDiff.mMat);
            mSquaredDiff.sum(new boolean[] { true, true, false, false }, mSquaredDiffSum);

            // accountable number of entities
            float v = mSquaredDiffSum.mMat.muli(flagMat.mMat).diviColumnVector(flagMat.mMat.rowSums().maxi(1)).sum();
            return v / getSampleCount();
        }
    }

    /**
     * Classification error rate
     *
     * @param labels The ground-truth labels
     */
    @Override
    public float classificationErrorRate(IMatrix labels) {
        if (!sameDims(labels, false)) {
            throw new IllegalArgumentException("invalid dimensions");
        } else {
            int[] labelMaxs = ((HardcoreMatrixCpu) labels).mMat.rowArgmaxs();
            int[] thisMaxs = mMat.rowArgmaxs();
            int iWrongCnt = 0;

            for (int i = labelMaxs.length - 1; i >= 0; i--) {
                if (labelMaxs[i] != thisMaxs[i]) {
                    iWrongCnt++;
                }
            }

            return (float) iWrongCnt / getSampleCount();
        }
    }

    /**
     * Mean square error
     *
     * @param labels The ground-truth labels
     * @return Mean square error
     */
    @Override
    public float meanSquareError(IMatrix labels) {
        if (!sameDims(labels, false)) {
            throw new IllegalArgumentException("invalid dimensions");
        } else {
            FloatMatrix m = mMat.sub(((HardcoreMatrixCpu) labels).mMat);
            float d = m.mul(m).sum();
            return d / (2.f * getSampleCount());
        }
    }


    /**
     * Classification error rate, used in Rnn settings
     *
     * @param labels A mtx of desired labels
     * @param flags  A 1 x 1 x depth() x sampleCount() matrix of flag values, which is either 0 or 1. The average loss of the
     *               window i-th is multiplied with flags[1, 1, :, i]
     */
    @Override
    public float classificationErrorRateRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        } else if (!Arrays.equals(new int[] { 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        } else {
            final FloatMatrix mLabels = ((HardcoreMatrixCpu) labels).mMat;
            final FloatMatrix mFlags = ((HardcoreMatrixCpu) flags).mMat;
            FloatMatrix mWrong = new FloatMatrix(getSampleCount(), getDepth());
            final int nDepthSize = getWidth() * getHeight();

            for (int d = 0; d < getDepth(); d++) {
                FloatMatrix sliceThis = mMat.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
                FloatMatrix sliceLabels = mLabels.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
                int[] thisMaxs = sliceThis.rowArgmaxs();
                int[] labelMaxs = sliceLabels.rowArgmaxs();

                for (int i = thisMaxs.length - 1; i >= 0; i--) {
                    mWrong.put(i, d, (thisMaxs[i] != labelMaxs[i]) ? 1.f : 0.f);
                }
            }

            float wrong = mWrong.muli(mFlags).rowSums().divi(mFlags.rowSums().maxi(1)).sum();
            return wrong / getSampleCount();
        }
    }

    /**
     * Normalize a matrix along each depth slice, depth slice by depth slice.
     *
     * @param flags A matrix that helps normalizing (zero out nodes whose flags equals to zero)
     */
    @Override
    public void flagNormalize(IMatrix flags) {
        if (!Arrays.equals(new int[] { 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        } else {
            FloatMatrix mFlag = ((HardcoreMatrixCpu) flags).mMat;
            final FloatMatrix mFlagSum = mFlag.rowSums().maxi(1);
            final int nDepthSize = getWidth() * getHeight();

            for (int d = 0; d < getDepth(); d++) {
                int[] rangeCols = intervalIndices(d * nDepthSize, (d + 1) * nDepthSize);
                FloatMatrix mSlice = mMat.getColumns(rangeCols);

                mSlice.muliColumnVector(mFlag.getColumn(d)).diviColumnVector(mFlagSum);
                mMat.put(RangeUtils.all(), RangeUtils.interval(d * nDepthSize, (d + 1) * nDepthSize), mSlice);
            }
        }
    }

    /**
     * Multiplication of 2 matrices
     *
     * @param other     The other matrix to be multiplied with this
     * @param transpose The transposition operation done on fine matrix multiplication
     * @param dest      the matrix that stores the result
     */
    @Override
    public void mult(IMatrix other, TransposeMode transpose, IMatrix dest) {
        HardcoreMatrixCpu otherMat = (HardcoreMatrixCpu) other;
        HardcoreMatrixCpu destMat = (HardcoreMatrixCpu) dest;

        if (otherMat.getHeight() == 1 && otherMat.getDepth() == 1) { // [N x M x D x K] mult N x T
            if (getHeight() == 1 && getDepth() == 1) { // fine, just simple MM
                switch (transpose) {
                case TRANSPOSE_MODE_NONE:
                    destMat.resize(new int[] { otherMat.getWidth(), 1, 1, getSampleCount() });
                    // mmul returns a new FloatMatrix, which replaces the buffer resize made.
                    destMat.mMat = mMat.mmul(otherMat.mMat);
                    break;
                case TRANSPOSE_MODE_THIS:
                    destMat.resize(new int[] { otherMat.getWidth(), 1, 1, getWidth() });
                    destMat.mMat = mMat.transpose().mmul(otherMat.mMat);
                    break;
                case TRANSPOSE_MODE_OTHER:
                    destMat.resize(new int[] { otherMat.getSampleCount(), 1, 1, getSampleCount() });
                    destMat.mMat = mMat.mmul(otherMat.mMat.transpose());
                    break;
                default:
                    throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }
            } else { // multiply width slice by width slice
                int w;
                final int nSlices = getHeight() * getDepth();
                HardcoreMatrixCpu sliceThis = new HardcoreMatrixCpu(new int[] {getWidth(), 1, 1, getSampleCount()});

                switch (transpose) {
                case TRANSPOSE_MODE_NONE:
                    if (getWidth() != otherMat.getSampleCount()) {
                        throw new IllegalArgumentException("Inconsistent matrix dimension");
                    } else {
                        destMat.resize(new int[] { otherMat.getWidth(), getHeight(), getDepth(), getSampleCount() });
                        for (w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.mmul(otherMat.mMat));
                        }
                    }
                    break;
                case TRANSPOSE_MODE_THIS:
                    if (getSampleCount() != otherMat.getSampleCount()) {
                        throw new IllegalArgumentException("Inconsistent matrix dimension");
                    } else {
                        destMat.resize(new int[] { otherMat.getWidth(), getHeight(), getDepth(), getWidth() });
                        for (w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.transpose().mmul(otherMat.mMat));
                        }
                    }
                    break;
                case TRANSPOSE_MODE_OTHER:
                    if (getWidth() != otherMat.getWidth()) {
                        throw new IllegalArgumentException("Inconsistent matrix dimension");
                    } else {
                        destMat.resize(new int[] { otherMat.getSampleCount(), getHeight(), getDepth(), getSampleCount() });
                        final FloatMatrix arrTmp = otherMat.mMat.transpose();
                        for (w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.mmul(arrTmp));
                        }
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }
            }
        } else { // and here, [N X M x D x K] mult [N x M x D x K] make up for for-loop
            if (getHeight() != otherMat.getHeight() || getDepth() != otherMat.getDepth()) {
                throw new IllegalArgumentException("Depth and height must be the same");
            } else {
                switch (transpose) {
                case TRANSPOSE_MODE_NONE:
                    destMat.resize(new int[] { otherMat.getWidth(), 1, 1, getSampleCount() });
                    break;
                case TRANSPOSE_MODE_THIS:
                    destMat.resize(new int[] { otherMat.getWidth(), 1, 1, getWidth() });
                    break;
                case TRANSPOSE_MODE_OTHER:
                    destMat.resize(new int[] { otherMat.getSampleCount(), 1, 1, getSampleCount() });
                    break;
                default:
                    throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }

                // Cleared because the slice products below are added into dest.
                destMat.mMat.fill(0);

                final int nSlices = getHeight() * getDepth();
                HardcoreMatrixCpu sliceThis = (HardcoreMatrixCpu) getSliceWidth(0);
                HardcoreMatrixCpu sliceOther = (HardcoreMatrixCpu) other.getSliceWidth(0);
                for (int i = 0; i < nSlices; i++) {
                    getSliceWidth(i, sliceThis);
                    otherMat.getSliceWidth(i, sliceOther);

                    switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        destMat.mMat.addi(sliceThis.mMat.mmul(sliceOther.mMat));
                        break;
                    case TRANSPOSE_MODE_THIS:
                        destMat.mMat.addi(sliceThis.mMat.transpose().mmul(sliceOther.mMat));
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        destMat.mMat.addi(sliceThis.mMat.mmul(sliceOther.mMat.transpose()));
                        break;
                    default:
                        throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                    }
                }
            }
        }
    }

    /**
     * Elementwise multiplication with a weight factor (in-place)
     *
     * @param alpha Weight factor
     */
    @Override
    public void multi(float alpha) {
        mMat.muli(alpha);
    }

    /**
     * Elementwise multiplication with another matrix (in-place)
     *
     * @param other Another matrix to be multiplied
     */
    @Override
    public void multi(IMatrix other) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        } else {
            mMat.muli(((HardcoreMatrixCpu) other).mMat);
        }
    }

    /**
     * Elementwise square-root
     */
    @Override
    public void sqrti() {
        MatrixFunctions.sqrti(mMat);
    }

    /**
     * Elementwise division with another matrix, weighted with a scaling factor (in-place)
     *
     * @param other Another matrix to be divided
     * @param alpha Scaling factor
     */
    @Override
    public void divi(IMatrix other, float alpha) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        } else {
            mMat.muli(alpha).divi(((HardcoreMatrixCpu) other).mMat);
        }
    }

    /**
     * Output the "reconstruction error" for Bernoulli activation in the last hidden layer
     *
     * @param labels A mtx of desired labels
     * @param flags  A 1 x 1 x depth() x sampleCount() matrix of flag values
     */
    @Override
    public float negativeBernoulliLogLikelihoodRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        } else if (!Arrays.equals(new int[] { 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        } else {
            final FloatMatrix mLabels = ((HardcoreMatrixCpu) labels).mMat;
            final FloatMatrix mFlags = ((HardcoreMatrixCpu) flags).mMat;
            HardcoreMatrixCpu mLogisticPredict = (HardcoreMatrixCpu) copy();
            mLogisticPredict.logistici();
            HardcoreMatrixCpu mLogPredict = (HardcoreMatrixCpu) mLogisticPredict.copy();

            float delta = TINY - mLogPredict.mMat.min();
            if (delta > 0) mLogPredict.mMat.addi(delta);
            MatrixFunctions.logi(mLogPredict.mMat);
            FloatMatrix mLogOneMinusPredict = mLogisticPredict.mMat.rsub(1.f);
            delta = TINY - mLogOneMinusPredict.min();
            if (delta > 0) mLogOneMinusPredict.addi(delta);
            MatrixFunctions.logi(mLogOneMinusPredict);

            HardcoreMatrixCpu mLogPredictSum = new HardcoreMatrixCpu(new int[] { 1, 1, getDepth(), getSampleCount() });
            mLogPredict.mMat.muli(mLabels).addi(mLabels.rsub(1).muli(mLogOneMinusPredict));
            mLogPredict.sum(new boolean[]{true, true, false, false}, mLogPredictSum);

            float v = mLogPredictSum.mMat.muli(mFlags).diviColumnVector(mFlags.rowSums().maxi(1)).sum();
            return -v / getSampleCount();
        }
    }

    /**
     * Derivative of negative Bernoulli log-likelihood wrt the inputs
     *
     * @param labels
     * @param error
     */
    @Override
    public void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix labels, IMatrix error) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        } else {
            error.resize(shape());
            copyTo(error);
            error.logistici();
            error.addi(labels, -1);
        }
    }

    @Override
    public Adann.Matrix toProto() {
        final Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();
        for (int i : shape()) {
            builder.addShape(i);
        }

        return builder.addAllValues(mMat.elementsAsList()).build();
    }

    @Override
    public void copyTo(IMatrix other) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid shape");
        } else {
            ((HardcoreMatrixCpu) other).mMat.copy(mMat);
        }
    }

    /**
     * Data rows are samples and data columns are width*height*depth; both must match newShape
     * before the resize.
     */
    @Override
    public void fromDataArray(IDataArray dataArray, int[] newShape) {
        if (newShape.length != 4 || dataArray.getCols() != newShape[0] * newShape[1] * newShape[2]
                || dataArray.getRows() != newShape[3]) {
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        } else {
            resize(newShape);
            float[][] arr = dataArray.toArray();
            for (int r = 0; r < mMat.rows; r++) {
                for (int c = 0; c < mMat.columns; c++) {
                    mMat.put(r, c, arr[r][c]);
                }
            }
        }
    }

    @Override
    public IMatrix copy() {
        return new HardcoreMatrixCpu(this);
    }

    @Override
    public void free() {
        // nothing to do with Java objects
    }

    @Override
    public String toString() {
        return mMat.toString("%f", "[", "]", ", ", "\n");
    }

    @Override
    public float[][] toArray() {
        return mMat.toArray2();
    }

    /**
     * Writes the sample-by-width matrix into the width columns of flat (height, depth) slice
     * idxWidth. Height varies fastest, as in getSliceWidth.
     */
    private void setSliceWidthFloatMatrix(int idxWidth, FloatMatrix otherMat) {
        if (getWidth() != otherMat.columns || getSampleCount() != otherMat.rows) {
            throw new IllegalArgumentException("Inconsistent values between matrix and other matrix");
        } else if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("idxWidth: invalid width index");
        } else {
            int idxHeight = idxWidth % getHeight();
            int idxDepth = idxWidth / getHeight();

            for (int i = 0; i < getWidth(); i++) {
                FloatMatrix mat = otherMat.getColumn(i);
                mMat.putColumn(getColIdx(i, idxHeight, idxDepth, false), mat);
            }
        }
    }

    /**
     * Returns a new matrix with the given axis reduced to 1: 0 is width, 1 is height, 2 is depth,
     * 3 is samples. This matrix is not changed.
     */
    private HardcoreMatrixCpu sumAlongDimension(int dimension) {
        HardcoreMatrixCpu mRet, sliceWidth, sliceWidthSumAcc;
        FloatMatrix sliceWidthSum;
        int i, n;

        switch (dimension) {
        case 0: // sum along width
            mRet = new HardcoreMatrixCpu(new int[] { 1, getHeight(), getDepth(), getSampleCount() });
            sliceWidth = new HardcoreMatrixCpu(new int[] { getWidth(), 1, 1, getSampleCount() });

            n = getHeight() * getDepth();
            for (i = 0; i < n; i++) {
                getSliceWidth(i, sliceWidth);
                sliceWidthSum = sliceWidth.mMat.rowSums();
                // The width slices come in the same flat (height, depth) order as the columns of a
                // 1-wide result, so slice i goes to column i.
                mRet.mMat.putColumn(i, sliceWidthSum);
            }

            sliceWidth.free();
            break;
        case 1: // sum along height
            mRet = new HardcoreMatrixCpu(new int[] { getWidth(), 1, getDepth(), getSampleCount() });
            sliceWidth = new HardcoreMatrixCpu(new int[] { getWidth(), 1, 1, getSampleCount() });
            sliceWidthSumAcc = new HardcoreMatrixCpu(new int[] { getWidth(), 1, 1, getSampleCount() });

            int d, h;
            for (d = 0; d < getDepth(); d++) {
                sliceWidthSumAcc.setValue(0);
                for (h = 0; h < getHeight(); h++) {
                    // Flat slice index d*H + h selects height h of depth d.
                    getSliceWidth(d * getHeight() + h, sliceWidth);
                    sliceWidthSumAcc.addi(sliceWidth, 1.f);
                }

                mRet.setSliceDepth(sliceWidthSumAcc, d);
            }

            sliceWidth.free();
            sliceWidthSumAcc.free();
            break;
        case 2: // sum along depth
            mRet = new HardcoreMatrixCpu(new int[] { getWidth(), getHeight(), 1, getSampleCount() });
            mRet.setValue(0);
            HardcoreMatrixCpu sliceDepth = new HardcoreMatrixCpu(new int[] { getWidth(), getHeight(), 1, getSampleCount() });

            for (i = 0; i < getDepth(); i++) {
                getSliceDepth(i, sliceDepth);
                mRet.addi(sliceDepth, 1.f);
            }

            sliceDepth.free();
            break;
        case 3: // sum along sample index
            mRet = new HardcoreMatrixCpu(new int[] { getWidth(), getHeight(), getDepth(), 1 });
            mRet.mMat.putRow(0, mMat.columnSums());
            break;
        default:
            throw new IllegalArgumentException("Invalid dimension");
        }

        return mRet;
    }
}
