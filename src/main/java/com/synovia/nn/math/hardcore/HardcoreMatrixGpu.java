/*
 * Holds a float tensor of shape [width, height, depth, samples] in one GPU buffer and implements
 * IMatrix on it: arithmetic, slicing, convolution and pooling, activations, LSTM gate math, SVD
 * and losses. The buffer is a column-major matrix with one row per sample, so element (w, h, d, s)
 * sits at (d*W*H + h*W + w) * N + s, and every method works through that layout. Work runs through
 * cuBLAS, cuSOLVER, cuRAND and named kernels from KernelLoader launched by KernelRunner, with
 * handles and the constants one and zero shared by the JCudaContext singleton. Most operations
 * resize a caller-given destination first, and each instance owns its buffer until free().
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.hardcore.jcuda.JCudaContext;
import com.synovia.nn.math.hardcore.jcuda.JCudaUtil;
import com.synovia.nn.math.hardcore.jcuda.KernelRunner;
import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;
import com.synovia.nn.proto.Adann;
import com.google.common.primitives.Floats;

import java.util.Arrays;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.jcublas.JCublas;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasOperation;
import jcuda.jcurand.JCurand;
import jcuda.jcusolver.JCusolverDn;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Matrix implementation using Hardcore Java to utilize JCuda.
 */
public class HardcoreMatrixGpu implements IMatrix {
    /**
     * Device buffer owned by this instance, holding getElementCount() floats in the sample-leading
     * column-major layout; resize and free release it, and free also sets it to null.
     */
    private Pointer mPointer;
    /** Shape is [w x h x d x n] */
    private int[] mShape;

    /** Create a new zero-filled matrix with the given shape */
    public HardcoreMatrixGpu(int []shape) {
        // validateShape returns a private copy, so later changes to the caller's array do not
        // alter this matrix's shape.
        mShape = validateShape(shape);
        int n = getElementCount() * Sizeof.FLOAT;
        mPointer = JCudaUtil.allocDevice(n);
        // cudaMemset writes zero bytes, which read back as 0.0f for every float, giving the
        // zero-filled start this constructor promises.
        JCuda.cudaMemset(mPointer, 0, n);
    }

    /** Create a matrix from a row-major 2D array, one row per sample */
    public HardcoreMatrixGpu(float[][] arr, int []shape) {
        // Every row must have the same length; the row count must equal the shape's sample count
        // and the row length the product width*height*depth.
        if (arr.length <= 0) {
            throw new IllegalArgumentException("Empty data array");
        }
        final int iCols = arr[0].length;

        for (float[] row : arr) {
            if (iCols != row.length) {
                throw new IllegalArgumentException("Inconsistent number of columns in the array");
            }
        }

        mShape = validateShape(shape);
        if (getSampleCount() != arr.length || getSampleDim() != iCols) {
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        }

        // Row i, column j goes to j * rows + i, so each feature's values for all samples are
        // contiguous; a 2x3 input {{a,b,c},{d,e,f}} becomes the buffer a,d,b,e,c,f.
        float[] arrColMajor = new float[getElementCount()];
        final int iRows = arr.length;
        for (int j = 0; j < iCols; j++) {
            for (int i = 0; i < iRows; i++) {
                arrColMajor[j * iRows + i] = arr[i][j];
            }
        }

        mPointer = JCudaUtil.copyToDevice(arrColMajor);
    }

    /**
     * Builds a matrix from the protobuf form that toProto writes: shape entries are narrowed from
     * long to int and validated, and the values are uploaded in their stored order, which is
     * already the device layout.
     */
    public HardcoreMatrixGpu(Adann.Matrix m) {
        int []shape = new int[m.getShapeCount()];
        // The loop runs backwards but fills each index from the same position, so the order has no
        // effect on the result.
        for (int i = m.getShapeCount() - 1; i >= 0; i--) {
            shape[i] = (int) m.getShape(i);
        }

        mShape = validateShape(shape);
        float[] arr = Floats.toArray(m.getValuesList());
        mPointer = JCudaUtil.copyToDevice(arr);
    }

    /** Create a new matrix from the given matrix */
    public HardcoreMatrixGpu(HardcoreMatrixGpu other) {
        // other.shape() already returns a copy, so the two matrices share no array; the new buffer
        // is filled by a device-to-device copy, so each instance frees its own memory.
        mShape = other.shape();
        final int n = other.getElementCount() * Sizeof.FLOAT;
        mPointer = JCudaUtil.allocDevice(n);
        JCuda.cudaMemcpy(mPointer, other.mPointer, n, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
    }

    /**
     * Accepts only four positive extents; a zero or negative extent would give an empty or
     * negative allocation size in the constructors and in resize.
     */
    private static int[] validateShape(int []shape) {
        if (shape.length != 4) {
            throw new IllegalArgumentException("Matrix has to be 4-dimensional");
        }
        for (int i : shape) {
            if (i <= 0) {
                throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
            }
        }

        return Arrays.copyOf(shape, shape.length);
    }

    /**
     * Maps a (w, h, d, s) index to a byte offset: the feature column is d*W*H + h*W + w and each
     * column holds N sample values. For shape [2,3,4,5] and index (1,2,3,4): column 3*6 + 2*2 + 1
     * = 23, offset (23*5 + 4) * 4 = 476 bytes. checkDim is true for single-element access; the
     * slice methods pass false.
     */
    private long getByteOffset(int[] idx, boolean checkDim) {
        if (checkDim) {
            for (int i = 0; i < mShape.length; i++) {
                if (idx[i] < 0 || idx[i] >= mShape[i]) {
                    throw new IllegalArgumentException("Invalid shape indices");
                }
            }
        }

        // The sample index is added after the column is scaled by N, which is why a whole feature
        // column is contiguous across samples.
        int iCol = idx[2] * mShape[0] * mShape[1] + idx[1] * mShape[0] + idx[0];
        return (iCol * mShape[3] + idx[3]) * Sizeof.FLOAT;
    }

    private long getByteOffset(int idxWidth, int idxHeight, int idxDepth, int idxSample, boolean checkDim) {
        return getByteOffset(new int[] {idxWidth, idxHeight, idxDepth, idxSample}, checkDim);
    }

    /**
     * Total float count; it is multiplied by Sizeof.FLOAT wherever a byte size is needed.
     */
    private int getElementCount() {
        return mShape[0] * mShape[1] * mShape[2] * mShape[3];
    }

    /**
     * Appends a row as comma-separated values, keeping only the first two and last two when there
     * are four or more: a row 1..5 prints as "1.0, 2.0, ..., 4.0, 5.0".
     */
    private static void arrToString(StringBuilder stringBuilder, float []arr) {
        if (arr.length < 4) {
            for (int i = 0; i < arr.length; i++) {
                stringBuilder.append(arr[i]);
                if (i < arr.length - 1) {
                    stringBuilder.append(", ");
                }
            }
        } else {
            stringBuilder.append(arr[0]).append(", ")
                         .append(arr[1]).append(", ..., ")
                         .append(arr[arr.length - 2]).append(", ")
                         .append(arr[arr.length - 1]);
        }
    }

    /**
     * Runs C = op(A) * op(B) + beta * C with cublasSgemm, each matrix seen as a column-major
     * (samples x sampleDim) matrix whose leading dimension is its sample count. C's extents give m
     * and n, and the inner dimension k is A's sampleDim when A is not transposed and its
     * sampleCount when it is. With accumulate set, beta is one and the product is added onto C,
     * which mult uses to sum slice products; otherwise C is overwritten.
     */
    private static void mmul(HardcoreMatrixGpu mA, int transA,
                             HardcoreMatrixGpu mB, int transB,
                             HardcoreMatrixGpu mC, boolean accumulate) {

        // C must already have the result shape, since its sample count and sampleDim set m and n;
        // mult resizes it before every call.
        JCublas2.cublasSgemm(JCudaContext.getInstance().getCublasHandle(),
                transA, transB,
                mC.getSampleCount(), mC.getSampleDim(),
                transA == cublasOperation.CUBLAS_OP_N ? mA.getSampleDim() : mA.getSampleCount(),
                JCudaContext.getInstance().one(),
                mA.mPointer,
                mA.getSampleCount(), mB.mPointer, mB.getSampleCount(),
                accumulate ? JCudaContext.getInstance().one() : JCudaContext.getInstance().zero(),
                mC.mPointer, mC.getSampleCount());
    }

    /** Sum along 'dimension' into dest */
    private void sumAlongDimension(int dim, IMatrix dest) {
        // Each case first resizes dest to this shape with the summed extent set to one, then
        // writes the sums into dest's buffer.
        switch (dim) {
            case 0: // width
                // Width reduction is a single sum_columns launch over the whole buffer, passing
                // the width and 1 as the kernel's grouping parameters.
                dest.resize(new int[] {1, getHeight(), getDepth(), getSampleCount()});
                KernelRunner.sumColumns(KernelLoader.get("sum_columns"),
                                        mPointer, getSampleCount(), getSampleDim(), getWidth(), 1,
                                        ((HardcoreMatrixGpu)dest).mPointer);
                break;
            case 1: // height
                dest.resize(new int[] {getWidth(), 1, getDepth(), getSampleCount()});
                // Height reduction launches sum_columns once per depth slice, because each slice
                // of W*H columns is contiguous both here and in dest; the start of each slice
                // comes from getByteOffset at (0, 0, d, 0) in each matrix.
                HardcoreMatrixGpu destMat = (HardcoreMatrixGpu) dest;
                final int depthSize = getWidth() * getHeight();
                for (int d = 0; d < getDepth(); d++) {
                    KernelRunner.sumColumns(KernelLoader.get("sum_columns"),
                                  mPointer.withByteOffset(getByteOffset(0, 0, d, 0, false)),
                                  getSampleCount(), depthSize, depthSize, getWidth(),
                                  destMat.mPointer.withByteOffset(destMat.getByteOffset(0, 0, d, 0, false)));

                }
                break;
            case 2: // depth
                dest.resize(new int[] {getWidth(), getHeight(), 1, getSampleCount()});
                // Depth reduction treats the whole buffer in one launch, passing the full
                // sampleDim and the slice size W*H.
                KernelRunner.sumColumns(KernelLoader.get("sum_columns"),
                                        mPointer, getSampleCount(),
                                        getSampleDim(), getSampleDim(), getWidth() * getHeight(),
                                        ((HardcoreMatrixGpu)dest).mPointer);
                break;
            case 3: // sample
                dest.resize(new int[] {getWidth(), getHeight(), getDepth(), 1});
                Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);
                // Sample reduction is a matrix-vector product: the (N x sampleDim) buffer
                // transposed, times the ones vector of length N, gives for each feature its sum
                // over all samples.
                JCublas2.cublasSgemv(JCudaContext.getInstance().getCublasHandle(),
                        cublasOperation.CUBLAS_OP_T, getSampleCount(), getSampleDim(),
                        JCudaContext.getInstance().one(), mPointer, getSampleCount(), mOnes, 1,
                        JCudaContext.getInstance().zero(),
                        ((HardcoreMatrixGpu)dest).mPointer, 1);
                // The ones buffer can be freed only once cuBLAS has finished reading it, hence the
                // synchronize before cudaFree.
                JCuda.cudaDeviceSynchronize();
                JCuda.cudaFree(mOnes);
                break;
            default:
                throw new IllegalArgumentException("Invalid dim");
        }
    }

    /**
     * Returns a copy, so callers cannot change mShape without the buffer being reallocated or
     * reshaped.
     */
    @Override
    public int[] shape() {
        return Arrays.copyOf(mShape, mShape.length);
    }

    @Override
    public int getWidth() {
        return mShape[0];
    }

    @Override
    public int getHeight() {
        return mShape[1];
    }

    @Override
    public int getDepth() {
        return mShape[2];
    }

    /**
     * Features per sample, which is the column count of the stored matrix; one sample's features
     * lie N floats apart.
     */
    @Override
    public int getSampleDim() {
        return mShape[0] * mShape[1] * mShape[2];
    }

    @Override
    public int getSampleCount() {
        return mShape[3];
    }

    /**
     * Reallocates only when the validated shape differs, and the new buffer does not keep the old
     * values, so callers that need defined contents set them afterwards, as maxPool does. An equal
     * shape keeps the existing buffer and data, and a freed matrix with a null pointer simply gets
     * a new buffer.
     */
    @Override
    public void resize(int[] shape) {
        int []newShape = validateShape(shape);
        if (!Arrays.equals(mShape, newShape)) {
            mShape = newShape;
            if (mPointer != null) {
                JCuda.cudaFree(mPointer);
            }
            mPointer = JCudaUtil.allocDevice(getElementCount() * Sizeof.FLOAT);
        }
    }

    /**
     * Changes the shape while keeping the element count. When the sample count stays the same the
     * sample-leading layout is identical and only mShape changes: [2,3,1,4] to [6,1,1,4] runs no
     * kernel, while [3,1,1,8] runs the reshape kernel because the leading dimension changes from 4
     * to 8.
     */
    @Override
    public void reshape(int[] shape) {
        final int[] newShape = validateShape(shape);

        if (Arrays.equals(mShape, newShape)) {
            return;
        }

        // Unequal totals are rejected before anything on the device changes.
        if (mShape[0] * mShape[1] * mShape[2] * mShape[3] != newShape[0] * newShape[1] * newShape[2] * newShape[3]) {
            throw new IllegalArgumentException("the number of elements must be equal to those in this");
        }

        if (mShape[3] == newShape[3]) {
            // Just a change in the definition, no need to run kernel
            mShape = newShape;
            return;
        }

        final int n = getElementCount();
        // The kernel reads from a copy so it never reads an element it has already overwritten in
        // mPointer; the synchronize makes sure the copy is complete first.
        final Pointer pTmp = JCudaUtil.allocDevice(n * Sizeof.FLOAT);
        JCuda.cudaMemcpy(pTmp, mPointer, n * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();
        // Arguments are the element count, the destination with its new sampleDim, and the source
        // with the old sampleDim.
        KernelRunner.reshape(KernelLoader.get("reshape"),
                             n,
                             mPointer, newShape[0] * newShape[1] * newShape[2], pTmp, mShape[0] * mShape[1]* mShape[2]);

        // mShape changes only after the launch, so getElementCount and the old sampleDim above
        // still describe the source.
        mShape = newShape;
        JCuda.cudaFree(pTmp);
    }

    /**
     * Fills every element with f through a JCudaUtil helper.
     */
    @Override
    public void setValue(float f) {
        JCudaUtil.fillDevicePointer(mPointer, getElementCount(), f);
    }

    /**
     * Single-element write with bounds checking through getByteOffset; each call is a separate
     * one-float host-to-device copy.
     */
    @Override
    public void setValue(int idxWidth, int idxHeight, int idxDepth, int idxSample, float f) {
        JCudaUtil.copyToDevice(new float[] {f},
                  mPointer.withByteOffset(getByteOffset(idxWidth, idxHeight, idxDepth, idxSample, true)));
    }

    /**
     * Bounds-checked read of one element, copied back to the host.
     */
    @Override
    public float getValue(int idxWidth, int idxHeight, int idxDepth, int idxSample) {
        return JCudaUtil.copyToHost(
            mPointer.withByteOffset(getByteOffset(idxWidth, idxHeight, idxDepth, idxSample, true)),
            1)[0];
    }

    /**
     * With byShape false only sample count and sampleDim must match, so [6,1,1,4] and [2,3,1,4]
     * count as equal; the element-wise methods use this loose check because they treat the buffer
     * as a flat array.
     */
    @Override
    public boolean sameDims(IMatrix other, boolean byShape) {
        if (byShape) {
            return Arrays.equals(mShape, other.shape());
        }

        return getSampleCount() == other.getSampleCount() && getSampleDim() == other.getSampleDim();
    }

    /**
     * Draws cuRAND uniform values in (0, 1], scales them by (high - low) with multi, then shifts
     * them by low through scalar_add, whose two scalars act as multiplier and offset as in
     * lstmDerivIfog. For low = -1 and high = 3, a draw of 0.5 becomes 2 and then 1.
     */
    @Override
    public void randUniform(float low, float high) {
        if (low >= high)
        {
            throw new IllegalArgumentException("low is greater than high");
        }

        JCurand.curandGenerateUniform(JCudaContext.getInstance().getCurandGenerator(), mPointer, getElementCount());
        multi(high - low);
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), mPointer, getElementCount(), 1, low, mPointer);
    }

    /**
     * Fills with zero-mean normal values of standard deviation sigma from the shared cuRAND
     * generator.
     */
    @Override
    public void randGaussian(float sigma) {
        if (sigma <= 0)
        {
            throw new IllegalArgumentException("Sigma must be positive");
        }

        // JCurand generates normal values only in even counts
        if ((getElementCount() & 1) != 0) {
            // For an odd count such as 15, 16 values are generated into a temporary buffer and the
            // first 15 copied over; the synchronize lets the copy finish before the buffer is
            // freed.
            final int n = getElementCount() + 1;
            Pointer pTmp = JCudaUtil.allocDevice(n * Sizeof.FLOAT);
            JCurand.curandGenerateNormal(JCudaContext.getInstance().getCurandGenerator(), pTmp, n, 0, sigma);
            JCuda.cudaMemcpy(mPointer, pTmp, getElementCount() * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
            JCuda.cudaDeviceSynchronize();
            JCuda.cudaFree(pTmp);
        } else {
            JCurand.curandGenerateNormal(JCudaContext.getInstance().getCurandGenerator(), mPointer, getElementCount(), 0, sigma);
            JCuda.cudaDeviceSynchronize();
        }
    }

    /**
     * Draws one uniform value per element into a temporary buffer and combines it with the current
     * values through the binary_gt kernel, writing in place; the current contents are therefore an
     * input, not just overwritten.
     */
    @Override
    public void randBernoullii() {
        final int n = getElementCount() * Sizeof.FLOAT;
        Pointer tmp = JCudaUtil.allocDevice(n);
        JCurand.curandGenerateUniform(JCudaContext.getInstance().getCurandGenerator(), tmp, getElementCount());
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_gt"), mPointer, getElementCount(), tmp, 1, mPointer);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(tmp);
    }

    /**
     * Requires the stored matrix to be square (sample count equal to sampleDim), clears it, writes
     * ones on the diagonal and then scales them by the factor.
     */
    @Override
    public void scaledIdentity(float scalingFactor) {
        if (getSampleCount() != getSampleDim()) {
            throw new IllegalArgumentException("Only applicable for square matrix");
        }

        // Clear the matrix, then use cublasScopy to write ones onto the diagonal
        setValue(0);
        final Pointer pOnes = JCudaUtil.ones(getSampleCount(), 1);
        // In an N x N column-major matrix diagonal element i sits at i*(N+1), so copying N ones
        // with stride N+1 fills exactly the diagonal: for N = 3, positions 0, 4 and 8.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
            getSampleCount(), pOnes, 1, mPointer, getSampleCount() + 1);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pOnes);
        multi(scalingFactor);
    }

    /**
     * Computes a thin SVD of the (samples x sampleDim) matrix and returns {U, S, Vt} as new
     * matrices with k = min(m, n): U is [k,1,1,m], S is [1,1,1,k] and Vt is [n,1,1,k]. This matrix
     * is left unchanged because the solver works on a copy, and the caller must free the three
     * results.
     */
    @Override
    public IMatrix[] svd() {
        final int []workSize = new int[1];
        int m = getSampleCount();
        int n = getSampleDim();
        final int k = Math.min(m, n);

        // cuSOLVER's gesvd handles only m >= n, so a wide matrix is decomposed as its transpose
        // and the factors are swapped back afterwards.
        boolean mustTranspose = m < n;

        Pointer data = JCudaUtil.allocDevice(m * n * Sizeof.FLOAT);

        if (mustTranspose) {
            // Transpose
            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    n, m,
                    JCudaContext.getInstance().one(),
                    mPointer, m,
                    JCudaContext.getInstance().zero(),
                    new Pointer(), // unused since beta is zero
                    n,
                    data, n);

            // From here on m and n describe the transposed copy, so m >= n holds for the solver
            // call and the buffer sizes below.
            final int mm = m;
            m = n;
            n = mm;
        } else {
            JCuda.cudaMemcpy(data, mPointer, getElementCount() * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        }

        // Determine the needed workspace
        JCusolverDn.cusolverDnDgesvd_bufferSize(JCudaContext.getInstance().getCusolverDnHandle(),
            m, n, workSize);
        // The work buffer is sized from the workspace count the query above wrote into workSize.
        Pointer work = JCudaUtil.allocDevice(workSize[0] * Sizeof.FLOAT);

        // Full factors: U is m x m, Vt is n x n and S holds k values; the 'A','A' job flags ask
        // for all columns of U and all rows of Vt.
        final Pointer arrU = JCudaUtil.allocDevice(m * m * Sizeof.FLOAT);
        final Pointer arrS = JCudaUtil.allocDevice(k * Sizeof.FLOAT);
        final Pointer arrVt = JCudaUtil.allocDevice(n * n * Sizeof.FLOAT);

        final Pointer devInfo = JCudaUtil.allocDevice(Sizeof.FLOAT);
        // gesvd overwrites its input matrix, which is why it runs on the data copy instead of on
        // mPointer.
        JCusolverDn.cusolverDnSgesvd(JCudaContext.getInstance().getCusolverDnHandle(),
            'A', 'A',
            m, n,
            data, m,
            arrS,
            arrU, m,
            arrVt, n,
            work, workSize[0],
            new Pointer() /* rwork */,
            devInfo);

        // The solver status is read on the host; zero means success.
        float[] arrDevInfo = JCudaUtil.copyToHost(devInfo, 1);

        JCuda.cudaFree(data);
        JCuda.cudaFree(work);
        JCuda.cudaFree(devInfo);

        // On failure the factor buffers are released before throwing, so no device memory from
        // this call stays allocated.
        if (arrDevInfo[0] != 0) {
            JCuda.cudaFree(arrU);
            JCuda.cudaFree(arrS);
            JCuda.cudaFree(arrVt);
            throw new IllegalArgumentException(String.format("Failed to compute SVD. devInfo was %.1f", arrDevInfo[0]));
        }

        // S becomes a column of k samples, one singular value per sample row.
        HardcoreMatrixGpu mS = new HardcoreMatrixGpu(new int[] {1, 1, 1, k});
        HardcoreMatrixGpu mU;
        HardcoreMatrixGpu mVt;

        JCuda.cudaMemcpy(mS.mPointer, arrS, k * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

        if (mustTranspose) {
            // U = VT^T
            // VT = U^T
            mU = new HardcoreMatrixGpu(new int[] {k, 1, 1, n});
            // For a wide input the solver factored A^T = U' S V'^T, so A = V' S U'^T: the returned
            // U comes from V' and the returned Vt from U'^T.
            mVt = new HardcoreMatrixGpu(new int[] {m, 1, 1, k});

            // Transposes the first k columns of U' (m x k, leading dimension m) into Vt, a k x m
            // matrix.
            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    k, m,
                    JCudaContext.getInstance().one(),
                    arrU, m,
                    JCudaContext.getInstance().zero(),
                    new Pointer(),
                    k,
                    mVt.mPointer,
                    k);

            // Take only k rows from arrVt
            final Pointer pKRowsOfVt = JCudaUtil.allocDevice(k * n * Sizeof.FLOAT);

            // Copies the top k rows of the n x n V'^T (leading dimension n) into a compact k x n
            // buffer with leading dimension k.
            JCublas.cublasGetMatrix(k, n, Sizeof.FLOAT,
                    arrVt, n, // src
                    pKRowsOfVt, k); // dst

            // Transposing those k rows gives U as an n x k matrix, where n is now the original
            // sample count.
            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    n, k,
                    JCudaContext.getInstance().one(),
                    pKRowsOfVt,
                    k,
                    JCudaContext.getInstance().zero(),
                    new Pointer(),
                    n,
                    mU.mPointer,
                    n);

            JCuda.cudaFree(pKRowsOfVt);
        } else {
            // For a tall or square input no swap is needed; U keeps only its first k columns and
            // Vt its first k rows.
            mU = new HardcoreMatrixGpu(new int[] {k, 1, 1, m});
            mVt = new HardcoreMatrixGpu(new int[] {n, 1, 1, k});

            // The first k columns of the column-major m x m U are its first m*k floats, so one
            // contiguous copy is enough; for m = 5 and n = 3 that is 15 of 25 floats.
            JCuda.cudaMemcpy(mU.mPointer, arrU,
                             m * k * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

            // Copy only k rows
            JCublas.cublasGetMatrix(k, n, Sizeof.FLOAT,
                arrVt, n, // src
                mVt.mPointer, k); // dst
        }

        // The full-size factors are no longer needed once the thin results hold their own copies.
        JCuda.cudaFree(arrU);
        JCuda.cudaFree(arrS);
        JCuda.cudaFree(arrVt);

        return new IMatrix[] {mU, mS, mVt};
    }

    /**
     * Returns a new matrix equal to this minus mat; the caller must free it.
     */
    @Override
    public IMatrix sub(IMatrix mat) {
        final HardcoreMatrixGpu mRet = new HardcoreMatrixGpu(shape());
        add(mat, -1, mRet);
        return mRet;
    }

    /**
     * Computes result = this + alpha * other with cublasSaxpy over the flat buffer, so shapes need
     * only match in sample count and sampleDim. When result is another matrix it is first resized
     * to this shape and filled with a copy of this; when it is this matrix the update happens in
     * place.
     */
    @Override
    public void add(IMatrix other, float alpha, IMatrix result) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Inconsistent shape");
        }

        if (result != this) {
            result.resize(shape());
            copyTo(result);
        }

        // alpha is uploaded to device memory for the call; the synchronize below waits until
        // cuBLAS has finished before that scalar is freed.
        final Pointer mAlpha = JCudaUtil.copyToDevice(new float[]{alpha});

        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(), mAlpha,
                ((HardcoreMatrixGpu)other).mPointer, 1,
                ((HardcoreMatrixGpu)result).mPointer, 1);

        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mAlpha);
    }

    /**
     * In-place variant: this += alpha * other.
     */
    @Override
    public void addi(IMatrix other, float alpha) {
        add(other, alpha, this);
    }

    /**
     * Adds a bias of shape W x H x (D or 1) x 1 to every sample. A bias with the same depth is
     * used directly; a depth-1 bias is first repeated across all D depth slices.
     */
    @Override
    public void addBiasi(IMatrix bias) {
        if ((bias.getWidth() != getWidth()) || (bias.getHeight() != getHeight()) || (bias.getSampleCount() != 1))
        {
            throw new IllegalArgumentException("bias must have dimensions this.width x this.height x WHATEVER x 1");
        }

        final Pointer mBiasRep;
        boolean bFree = true;
        if (getDepth() == bias.getDepth()) {
            mBiasRep = ((HardcoreMatrixGpu)bias).mPointer;
            bFree = false;
        } else if (bias.getDepth() == 1){
            // Duplicate bias to match dimension
            mBiasRep = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);
            final Pointer mOnesDepth = JCudaUtil.ones(1, getDepth());

            // Outer product of the bias column (W*H x 1) with a 1 x D ones row: the W*H x D
            // result, read in column-major order, is D back-to-back copies of the bias, matching
            // this matrix's feature order.
            JCublas2.cublasSgemm(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                    bias.getSampleDim(), getDepth(), 1,
                    JCudaContext.getInstance().one(),
                    ((HardcoreMatrixGpu) bias).mPointer, bias.getSampleDim(),
                    mOnesDepth, 1,
                    JCudaContext.getInstance().zero(),
                    mBiasRep, bias.getSampleDim());
            JCuda.cudaDeviceSynchronize();
            JCuda.cudaFree(mOnesDepth);
        } else {
            throw new IllegalArgumentException("Only accept bias with depth = 1");
        }

        // this (N x sampleDim) += ones (N x 1) * biasRep (1 x sampleDim); with beta one, the
        // rank-one product adds the same bias row to each of the N samples.
        final Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);
        // this += mOnes * mBiasRep

        JCublas2.cublasSgemm(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                getSampleCount(), getSampleDim(), 1,
                JCudaContext.getInstance().one(),
                mOnes, getSampleCount(),
                mBiasRep, 1,
                JCudaContext.getInstance().one(),
                mPointer, getSampleCount());

        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mOnes);
        // Only the replicated buffer was allocated here; the bias's own buffer belongs to the bias
        // matrix and must not be freed.
        if (bFree) {
            JCuda.cudaFree(mBiasRep);
        }
    }

    /**
     * Adds one scalar per depth slice: bias holds D values, and each is added to every
     * width-height position of its slice in every sample.
     */
    @Override
    public void addBiasDepthi(IMatrix bias) {
        if (getDepth() != bias.getSampleDim()) {
            throw new IllegalArgumentException("bias must have length getSampleDim()");
        }

        final Pointer mBiasRep = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);
        final int n = getWidth() * getHeight();
        final Pointer mOnesWidthHeight = JCudaUtil.ones(1, n);
        // ones (W*H x 1) times bias (1 x D) gives a W*H x D block where column d is filled with
        // bias[d], in the same feature order as this matrix.
        JCublas2.cublasSgemm(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                n, getDepth(), 1,
                JCudaContext.getInstance().one(),
                mOnesWidthHeight, n,
                ((HardcoreMatrixGpu) bias).mPointer, 1,
                JCudaContext.getInstance().zero(),
                mBiasRep, n);
        JCuda.cudaDeviceSynchronize();

        // The same rank-one broadcast as in addBiasi then adds that row to every sample.
        final Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);
        JCublas2.cublasSgemm(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                getSampleCount(), getSampleDim(), 1,
                JCudaContext.getInstance().one(),
                mOnes, getSampleCount(),
                mBiasRep, 1,
                JCudaContext.getInstance().one(),
                mPointer, getSampleCount());

        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mOnesWidthHeight);
        JCuda.cudaFree(mOnes);
        JCuda.cudaFree(mBiasRep);
    }

    /**
     * Adds alpha times row `row` of other to this single-sample matrix; other must have the same
     * sampleDim.
     */
    @Override
    public void addRowi(IMatrix other, int row, float alpha) {
        if (row < 0 || row >= other.getSampleCount()
            || getSampleCount() != 1
            || getSampleDim() != other.getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        }

        final HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu) other;
        // The row's first feature is at sample offset `row` and its next features follow N floats
        // apart, so the axpy reads x with stride other.getSampleCount(): for N = 4 and row 2,
        // floats 2, 6, 10 and so on.
        Pointer pX = otherMat.mPointer.withByteOffset(otherMat.getByteOffset(0, 0, 0, row, false));

        final Pointer mAlpha = JCudaUtil.copyToDevice(new float[]{alpha});

        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                             getSampleDim(),
                             mAlpha,
                             pX,
                             otherMat.getSampleCount(),
                             mPointer, 1);

        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mAlpha);
    }

    /**
     * Element-wise update through the binary_add_sign kernel with alpha as its scalar, in place.
     */
    @Override
    public void addSigni(IMatrix other, float alpha) {
        if (!sameDims(other, false))
        {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_add_sign"), mPointer, getElementCount(), ((HardcoreMatrixGpu)other).mPointer, alpha, mPointer);
    }

    /**
     * Allocates a new [W,H,1,N] matrix for depth slice idxDepth; the caller must free it.
     */
    @Override
    public IMatrix getSliceDepth(int idxDepth) {
        HardcoreMatrixGpu m = new HardcoreMatrixGpu(new int[] {getWidth(), getHeight(), 1, getSampleCount()});
        getSliceDepth(idxDepth, m);
        return m;
    }

    @Override
    public void getSliceDepth(int idxDepth, IMatrix dest) {
        if (idxDepth < 0 || idxDepth >= getDepth()) {
            throw new IllegalArgumentException("Invalid depth index");
        } else {
            HardcoreMatrixGpu destMat = (HardcoreMatrixGpu) dest;
            destMat.resize(new int[] {getWidth(), getHeight(), 1, getSampleCount()});

            // All features of one depth slice are W*H consecutive columns of N values, so the
            // slice is one contiguous block of W*H*N floats starting at (0,0,d,0).
            JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                    destMat.getElementCount(),
                    mPointer.withByteOffset(getByteOffset(0, 0, idxDepth, 0, false)), 1,
                    destMat.mPointer, 1);
            JCuda.cudaDeviceSynchronize();
        }
    }

    /**
     * Writes a depth-1 matrix into depth slice idxDepth; other needs the same W*H product and
     * sample count, so a [6,1,1,N] matrix can fill a 2x3 slice.
     */
    @Override
    public void setSliceDepth(IMatrix other, int idxDepth) {
        if (other.getDepth() != 1) {
            throw new IllegalArgumentException("The other matrix is expected to have depth = 1");
        }

        if (other.getWidth() * other.getHeight() != getWidth() * getHeight() ||
            other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("Dimension mismatch");
        }

        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu) other;

        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                otherMat.getElementCount(),
                otherMat.mPointer, 1,
                mPointer.withByteOffset(getByteOffset(0, 0, idxDepth, 0, false)), 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Allocates a new [W,1,1,N] matrix for the slice; the caller must free it.
     */
    @Override
    public IMatrix getSliceWidth(int idxWidth) {
        HardcoreMatrixGpu dest = new HardcoreMatrixGpu(new int[] {getWidth(), 1, 1, getSampleCount()});
        getSliceWidth(idxWidth, dest);
        return dest;
    }

    /**
     * Here idxWidth selects one (height, depth) pair out of H*D, and the slice holds the W
     * features of that pair for all samples.
     */
    @Override
    public void getSliceWidth(int idxWidth, IMatrix dest) {
        if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("Invalid width index");
        }

        HardcoreMatrixGpu destMat = (HardcoreMatrixGpu) dest;
        destMat.resize(new int[] {getWidth(), 1, 1, getSampleCount()});

        // Splits the flat index with height varying fastest: for H = 3, idxWidth 7 gives height 1
        // and depth 2.
        final int idxHeight = idxWidth % getHeight();
        final int idxDepth = idxWidth / getHeight();
        // The W columns of one (h, d) pair are consecutive, so the slice is W*N contiguous floats
        // copied in one call.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                destMat.getElementCount(),
                mPointer.withByteOffset(getByteOffset(0, idxHeight, idxDepth, 0, false)), 1,
                destMat.mPointer, 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Inverse of getSliceWidth: src must be exactly [W,1,1,N], and its W*N floats are copied into
     * the block of the (height, depth) pair that idxWidth selects; mult uses this to assemble
     * per-slice products.
     */
    private void setSliceWidth(int idxWidth, IMatrix src) {
        if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("Invalid width index");
        }

        if (!Arrays.equals(new int[] {getWidth(), 1, 1, getSampleCount()}, src.shape())) {
            throw new IllegalArgumentException("Invalid dimension of the src matrix");
        }

        HardcoreMatrixGpu srcMat = (HardcoreMatrixGpu) src;

        final int idxHeight = idxWidth % getHeight();
        final int idxDepth = idxWidth / getHeight();
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                srcMat.getElementCount(),
                srcMat.mPointer, 1,
                mPointer.withByteOffset(getByteOffset(0, idxHeight, idxDepth, 0, false)), 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Extracts sample idxSample and rearranges it so each depth channel becomes a row: result is
     * [W,H,1,D], the layout that conv2d hands to im2col.
     */
    @Override
    public void getSliceSampleAndReshape(int idxSample, IMatrix result) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxSample: Invalid sample index");
        }

        result.resize(new int[] {getWidth(), getHeight(), 1, getDepth()});
        final Pointer pTmp = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);

        // One sample's features sit N floats apart, so a strided copy gathers them into a
        // contiguous W*H x D column-major block.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
            getSampleDim(),
            mPointer.withByteOffset(getByteOffset(0, 0, 0, idxSample, false)), getSampleCount(),
            pTmp, 1);

        Pointer pB = new Pointer();
        // Transposing that block gives D x W*H, one row per channel, written straight into result;
        // with beta zero pB is never read.
        JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                getDepth(), getWidth() * getHeight(),
                JCudaContext.getInstance().one(),
                pTmp, getWidth() * getHeight(),
                JCudaContext.getInstance().zero(),
                pB, getDepth(),
                ((HardcoreMatrixGpu) result).mPointer, getDepth());


        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pTmp);
    }

    /**
     * Set the idxSample^th sample equal to the other matrix
     */
    @Override
    public void setSliceSample(IMatrix other, int idxSample) {
        // other must be a single sample with the same sampleDim, and idxSample must lie within
        // this matrix's sample count.
        if (other.getSampleCount() != 1 || other.getSampleDim() != getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        }
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxDepth: invalid sample index");
        }

        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu) other;

        // The destination elements of one sample are N floats apart, so the copy writes with
        // stride N starting at offset idxSample.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
            otherMat.getElementCount(),
            otherMat.mPointer, 1,
            mPointer.withByteOffset(getByteOffset(0, 0, 0, idxSample, false)), getSampleCount());
    }

    /**
     * Unfolds this image, read as channels of height x width, into columns for convolution through
     * the im2col kernel. dataCol is resized to [widthCol, heightCol, 1, channels*kernelH*kernelW],
     * with the output extents from MathUtil.getConvDimension.
     */
    @Override
    public void im2col(int channels, int height, int width,
                 int kernelH, int kernelW,
                 int padH, int padW,
                 int strideH, int strideW,
                 IMatrix dataCol)
    {
        int[] sz = MathUtil.getConvDimension(width, height, kernelW, kernelH, padW, padH, strideW, strideH);

        // getConvDimension returns width first, then height.
        final int heightCol = sz[1];
        final int widthCol = sz[0];
        final int channelsCol = channels * kernelH * kernelW;

        dataCol.resize(new int[] {widthCol, heightCol, 1, channelsCol});
        KernelRunner.im2col(KernelLoader.get("im2col"), mPointer, channels, height, width, kernelH, kernelW, padH, padW, strideH, strideW,
            ((HardcoreMatrixGpu)dataCol).mPointer);
    }

    @Override
    public void col2im(int channels, int height, int width,
                int patchH, int patchW,
                int padH, int padW,
                int strideH, int strideW,
                IMatrix dataIm)
    {
        // Folds this column matrix back into an image; dataIm is resized to [width, height, 1,
        // channels] before the kernel writes into it.
        dataIm.resize(new int[]{width, height, 1, channels});
        KernelRunner.col2im(KernelLoader.get("col2im"), mPointer, channels, height, width, patchH, patchW, padH, padW, strideH, strideW,
            ((HardcoreMatrixGpu)dataIm).mPointer);
    }

    /**
     * Max pooling over each depth slice of each sample. Both outputs get shape [pooledW, pooledH,
     * D, N] from MathUtil.getPoolDimension and are initialised before the kernel runs.
     */
    @Override
    public void maxPool(int width, int height, int padW, int padH, int strideW, int strideH,
                       IMatrix maxIdx, IMatrix pooledMatrix) {
        final int []pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);

        // dimension is identical to pooledMatrix's
        maxIdx.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        maxIdx.setValue(-1); // since `-1` is not valid for an index
        pooledMatrix.resize(new int[] {pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        pooledMatrix.setValue(-Float.MAX_VALUE);

        /* The kernel takes heights before widths */
        KernelRunner.maxPool(KernelLoader.get("max_pool_forward"),
                             ((HardcoreMatrixGpu)pooledMatrix).mPointer,
                             ((HardcoreMatrixGpu)maxIdx).mPointer,
                             ((HardcoreMatrixGpu)pooledMatrix).getElementCount(), mPointer,
                             getDepth(), getSampleCount(),
                             getHeight(), getWidth(), pooledDim[1], pooledDim[0], height, width,
                             strideH, strideW, padH, padW);
    }

    /**
     * Routes the pooled gradient held in this matrix back to input positions using the maxIdx
     * written by maxPool; this matrix must have exactly maxIdx's shape.
     */
    @Override
    public void maxPoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH, int strideW, int strideH,
            IMatrix maxIdx, IMatrix unpooledMatrix) {
        if (!sameDims(maxIdx, true)) {
            throw new IllegalArgumentException("maxIdx must have the same dimension with this matrix");
        }

        // The output is sized to the input image per depth slice and sample, and cleared to zero
        // before the kernel writes.
        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0);

        KernelRunner.maxPoolBackward(KernelLoader.get("max_pool_backward"),
                                 ((HardcoreMatrixGpu)unpooledMatrix).mPointer,
                                 getDepth(), getSampleCount(),
                                 inputHeight, inputWidth,
                                 mPointer,
                                 ((HardcoreMatrixGpu)maxIdx).mPointer,
                                 getHeight(), getWidth(), height, width, strideH, strideW, padH, padW);
    }

    /**
     * Average pooling with the same output sizing as maxPool; the kernel again receives heights
     * before widths.
     */
    @Override
    public void averagePool(int width, int height, int padW, int padH, int strideW, int strideH, IMatrix pooledMatrix) {
        final int []pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);
        pooledMatrix.resize(new int[] {pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        pooledMatrix.setValue(-Float.MAX_VALUE);

        KernelRunner.averagePool(KernelLoader.get("avg_pool_forward"),
                                 ((HardcoreMatrixGpu)pooledMatrix).mPointer,
                                 ((HardcoreMatrixGpu)pooledMatrix).getElementCount(), mPointer,
                                 getDepth(), getSampleCount(),
                                 getHeight(), getWidth(), pooledDim[1], pooledDim[0], height, width,
                                 strideH, strideW, padH, padW);
    }

    /**
     * Spreads the averaged gradient in this matrix over an input-sized output that starts at zero.
     */
    @Override
    public void averagePoolBackward(int inputWidth, int inputHeight, int width, int height,
                        int padW, int padH,
                        int strideW, int strideH, IMatrix unpooledMatrix) {
        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0);

        KernelRunner.averagePoolBackward(KernelLoader.get("avg_pool_backward"),
                                 ((HardcoreMatrixGpu)unpooledMatrix).mPointer,
                                 getDepth(), getSampleCount(), inputHeight, inputWidth,
                                 mPointer, getHeight(), getWidth(), height, width, strideH, strideW, padH, padW);
    }

    /**
     * Convolves every sample with the filters by im2col plus a matrix product. Each pass turns one
     * sample into a [W,H,1,D] image, unfolds it into columns, multiplies the (numFilters x
     * filterSize) filter matrix by the column matrix, and stores the colW x colH x numFilters
     * result as sample i of convolvedImage. filter2D's sampleDim must equal depth*kernelH*kernelW
     * for the product's inner dimensions to line up.
     */
    @Override
    public void conv2d(IMatrix filter2D, int depth, int height, int width,
                       int kernelH, int kernelW,
                       int padH, int padW,
                       int strideH, int strideW, IMatrix convolvedImage) {
        // Temporaries start as 1x1x1x1 because every method that fills them resizes them first.
        IMatrix colData = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        IMatrix tmpForwardData = new HardcoreMatrixGpu(new int[] {1, 1, 1 , 1});
        IMatrix mSample = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        IMatrix tmpFilters = filter2D.copy();
        // filter2D is copied so that reshaping it into one row per filter leaves the caller's
        // matrix intact.
        tmpFilters.reshape(new int[] {filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount()});		// width x height x depth x filter

        for (int i = 0; i < getSampleCount(); i++)
        {
            getSliceSampleAndReshape(i, mSample);		// image is 1 sample of width x height x depth
            mSample.im2col(depth, height, width, kernelH, kernelW, padH,
                padW, strideH, strideW, colData); // colData is width' x height' x 1 x channelsCol

            // turn colData into 2D matrix by collapsing width x height x channels into width x 1 x 1
            final int colWidth = colData.getWidth();
            final int colHeight = colData.getHeight();
            // Collapsing width and height into one width makes colData a plain 2D matrix, so mult
            // takes its direct cuBLAS path.
            colData.reshape(new int[] {colData.getSampleDim(), 1, 1, colData.getSampleCount()});

            // multiply colData by filters
            // colData:  (width x height x channels) --> colIdx
            // tmpFilters: feature --> (width x height x channels)
            // tmpForwardData = colIdx --> feature
            tmpFilters.mult(colData, TransposeMode.TRANSPOSE_MODE_NONE, tmpForwardData); // output is filter x colIdx

            // The product has one row per filter; reshaping to [colW, colH, numFilters, 1] makes
            // it one sample whose depth is the filter index, and since the sample count changes
            // from numFilters to 1 this runs the reshape kernel.
            tmpForwardData.reshape(new int[] {colWidth, colHeight, tmpForwardData.getSampleCount(), 1});

            // The output extents are known only after the first im2col, so convolvedImage is
            // resized on the first pass.
            if (i == 0) {
                // initialize space since we now know dimensions
                convolvedImage.resize(new int[] {colWidth, colHeight, filter2D.getSampleCount(), getSampleCount()});
            }

            // Writes with stride N into sample i of the result.
            convolvedImage.setSliceSample(tmpForwardData, i);
        }

        // The temporaries are freed here; convolvedImage stays owned by the caller.
        colData.free();
        tmpForwardData.free();
        mSample.free();
        tmpFilters.free();
    }

    /**
     * Computes both gradients of a convolution layer from the upper-layer delta: imageGradient as
     * F^T times the delta, folded back with col2im, and filter2Dgradient as the delta times the
     * transposed unfolded activations. upperDerivSlice is reshaped in place to
     * [W*H,1,1,numFilters] and stays that way after return; tmpSlice keeps its original shape for
     * the later steps.
     */
    @Override
    public void conv2dBackward(IMatrix activations, IMatrix upperDerivSlice, IMatrix filter2D,
                        int depth, int height, int width,
                        int kernelH, int kernelW,
                        int padH, int padW,
                        int strideH, int strideW, IMatrix imageGradient,
                        IMatrix filter2Dgradient) {
        IMatrix tmpBackwardsVals = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        IMatrix tmpVals = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        IMatrix tmpFilters = filter2D.copy();
        // tmpSlice must match upperDerivSlice in sample count and sampleDim for copyTo to accept
        // it, so the delta is expected to have depth 1 with one row per filter.
        IMatrix tmpSlice = new HardcoreMatrixGpu(new int[] {upperDerivSlice.getWidth(),
                upperDerivSlice.getHeight(), 1, upperDerivSlice.getSampleCount()});
        upperDerivSlice.copyTo(tmpSlice);

        // W1 = F * F_delta (where F_delta is the delta imported from the upper layer)
        tmpFilters.reshape(new int[] {filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount()});		// width x height x depth x filter

        // tmpFilters      F --> distribution
        // upperDerivSlice = distribution --> idx
        upperDerivSlice.reshape(new int[] {upperDerivSlice.getSampleDim(), 1, 1, upperDerivSlice.getSampleCount()});
        // With mode THIS the result is F^T * delta, shaped [W*H, 1, 1, filterSize]: one row per
        // unfolded input feature and one column per output position.
        tmpFilters.mult(upperDerivSlice, TransposeMode.TRANSPOSE_MODE_THIS, tmpBackwardsVals);

        // Restoring the spatial shape [W, H, 1, filterSize] gives the column layout col2im
        // expects.
        tmpBackwardsVals.reshape(new int[] {tmpSlice.getWidth(), tmpSlice.getHeight(), 1, tmpBackwardsVals.getSampleCount()});
        // Unfolds the forward activations the same way conv2d does, then flattens them to
        // [colW*colH, 1, 1, channelsCol].
        activations.im2col(depth, height, width, kernelH, kernelW, padH, padW, strideH, strideW, tmpVals);
        tmpVals.reshape(new int[] {tmpVals.getSampleDim(), 1, 1, tmpVals.getSampleCount()});

        // image gradient
        tmpBackwardsVals.col2im(depth, height, width, kernelH, kernelW, padH, padW, strideH, strideW, imageGradient);

        tmpSlice.reshape(new int[] {tmpSlice.getSampleDim(), 1, 1, tmpSlice.getSampleCount()});
        // The delta (numFilters x W*H) times the transposed column matrix gives filter2Dgradient
        // as [channelsCol, 1, 1, numFilters], one row per filter like filter2D itself.
        tmpSlice.mult(tmpVals, TransposeMode.TRANSPOSE_MODE_OTHER, filter2Dgradient);

        tmpBackwardsVals.free();
        tmpVals.free();
        tmpFilters.free();
        tmpSlice.free();
    }

    /**
     * Appends other's features after this matrix's features for each sample; both must be w x 1 x
     * 1 x n with the same n.
     */
    @Override
    public void concatenatei(IMatrix other) {
        if (other.getHeight() != 1 || other.getDepth() != 1 ||
            getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrices of size w x 1 x 1 x n");
        }

        if (other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("The sample count should be the same for this and other matrices");
        }

        // Because the layout is feature-major with stride N, appending features means placing
        // other's whole buffer after this one: for widths 3 and 2 with N = 4, 12 floats followed
        // by 8.
        final int n = (getWidth() + other.getWidth()) * getHeight() * getDepth() * getSampleCount() * Sizeof.FLOAT;
        final Pointer tmp = JCudaUtil.allocDevice(n);
        JCuda.cudaMemcpy(tmp, mPointer, getElementCount() * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaMemcpy(tmp.withByteOffset(getElementCount() * Sizeof.FLOAT),
                         ((HardcoreMatrixGpu)other).mPointer,
                         ((HardcoreMatrixGpu)other).getElementCount() * Sizeof.FLOAT,
                         cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        // resize reallocates for the larger width and drops the old buffer, so the combined data
        // must already be in tmp.
        resize(new int[] {getWidth() + other.getWidth(), getHeight(), getDepth(), getSampleCount()});
        JCuda.cudaMemcpy(mPointer, tmp, n, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(tmp);
    }

    /**
     * Clips each sample in place through the norm_clip kernel, which also receives the depth slice
     * size W*H and the threshold.
     */
    @Override
    public void normClipi(float threshold) {
        KernelRunner.normClip(KernelLoader.get("norm_clip"), mPointer, getSampleCount(),
                getSampleDim(), getWidth() * getHeight(), threshold, mPointer);
    }

    /**
     * Sums over every dimension marked true and writes the result into dest, whose summed extents
     * become one. The three common patterns use a single reduction; any other pattern chains
     * one-dimension reductions from width towards samples.
     */
    @Override
    public void sum(boolean[] sumDimensions, IMatrix dest) {
        if (sumDimensions.length != mShape.length || !ArrayUtils.contains(sumDimensions, true)) {
            throw new IllegalArgumentException("sumDimensions has to be a boolean array of suitable size and have at least one `true`");
        }

        if (Arrays.equals(new boolean[]{true, true, true, true}, sumDimensions)) {
            dest.resize(new int[]{1, 1, 1, 1});
            // Treating the whole buffer as one row of getElementCount() values reduces everything
            // to a single float in one launch.
            KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, 1, getElementCount(), getElementCount(), 1, ((HardcoreMatrixGpu) dest).mPointer);
        } else if (Arrays.equals(new boolean[]{true, true, true, false}, sumDimensions)) {
            // Special case: sum within each sample
            dest.resize(new int[]{1, 1, 1, getSampleCount()});
            // Per-sample total over all features, giving [1,1,1,N].
            KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, getSampleCount(), getSampleDim(), getSampleDim(), 1, ((HardcoreMatrixGpu) dest).mPointer);
        } else if (Arrays.equals(new boolean[]{false, false, false, true}, sumDimensions)) {
            // special case: only along the samples
            sumAlongDimension(3, dest);
        } else {
            // Each true dimension is reduced in turn, the output of one step feeding the next: for
            // shape [4,5,3,2] and {true, true, false, false}, width gives [1,5,3,2] and height
            // then [1,1,3,2].
            HardcoreMatrixGpu src = this;
            HardcoreMatrixGpu[] arrMatrices = new HardcoreMatrixGpu[sumDimensions.length];
            for (int i = 0; i < sumDimensions.length; i++) {
                if (sumDimensions[i]) {
                    arrMatrices[i] = new HardcoreMatrixGpu(new int[]{1, 1, 1, 1});
                    src.sumAlongDimension(i, arrMatrices[i]);
                    src = arrMatrices[i];
                }
            }

            // dest is filled before the intermediates are freed, because the last result lives in
            // one of them.
            dest.resize(src.shape());
            src.copyTo(dest);

            // Entries for dimensions not summed stay null and are skipped; this matrix is never
            // stored in the array, so it is not freed.
            for (HardcoreMatrixGpu m : arrMatrices) {
                if (m != null) {
                    m.free();
                }
            }
        }
    }

    /**
     * In-place element-wise comparison through the scalar_gt kernel, with 0 and v as its two
     * scalars.
     */
    @Override
    public void greaterThani(float v) {
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_gt"), mPointer, getElementCount(), 0, v, mPointer);
    }

    /**
     * Applies LSTM gate activations in place to a [4w,1,1,n] matrix of stacked i, f, o, g
     * pre-activations: logistic for the first three blocks, tanh for the fourth. Each block of w
     * features is w*n contiguous floats starting at offset k*w*n.
     */
    @Override
    public void lstmNonlinearityi() {
        if (getHeight() != 1 || getWidth() % 4 != 0 || getDepth() != 1) {
            throw new IllegalArgumentException("Only valid for a (4*w) x 1 x 1 x n matrix");
        }

        final int w = getWidth() / 4;
        final int n = getSampleCount();
        final Pointer pG = JCudaUtil.allocDevice(n * w * Sizeof.FLOAT);
        // The g block is saved before logistici overwrites the whole buffer, so tanh is applied to
        // the raw values.
        JCuda.cudaMemcpy(pG, mPointer.withByteOffset(3 * w * n * Sizeof.FLOAT),
                         w * n * Sizeof.FLOAT,
                         cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();

        logistici();
        KernelRunner.transform1D(KernelLoader.get("transform_tanh"), pG,
                                 w * n, pG);

        // Writing the tanh result back replaces the logistic values that logistici put into the g
        // block.
        JCuda.cudaMemcpy(mPointer.withByteOffset(3 * w * n * Sizeof.FLOAT),
                         pG, w * n * Sizeof.FLOAT,
                         cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pG);
    }

    /**
     * Updates the cell state in place as c = f * c + i * g, reading the gate blocks of ifog at
     * offsets 0 (i), w*n (f) and 3*w*n (g).
     */
    @Override
    public void lstmCi(IMatrix ifog) {
        if (!Arrays.equals(new int[]{getWidth() * 4, getHeight(), getDepth(), getSampleCount()}, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        }

        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }

        final int w = getWidth();
        final int n = getSampleCount();

        final Pointer pIfog = ((HardcoreMatrixGpu) ifog).mPointer;
        // ct = f * ct + i * g
        // pIMultG = i * g
        final Pointer pIMultG = JCudaUtil.allocDevice(w * n * Sizeof.FLOAT);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), mPointer, w * n,
                                       pIfog.withByteOffset(w * n * Sizeof.FLOAT), 1, mPointer);
        // i * g goes into a temporary buffer so ifog itself is not modified.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pIfog, w * n,
                                       pIfog.withByteOffset(3 * w * n * Sizeof.FLOAT), 1, pIMultG);
        // Adds i * g onto c; the synchronize before cudaFree waits until the axpy has read the
        // temporary.
        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
            getElementCount(), JCudaContext.getInstance().one(), pIMultG, 1, mPointer, 1);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pIMultG);
    }

    /**
     * Turns a cell state into the hidden output in place, h = tanh(c) * o, with o read from offset
     * 2*w*n of ifog.
     */
    @Override
    public void lstmHi(IMatrix ifog) {
        if (!Arrays.equals(new int[]{getWidth() * 4, getHeight(), getDepth(), getSampleCount()}, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        }

        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }

        final int w = getWidth();
        final int n = getSampleCount();

        final Pointer pIfog = ((HardcoreMatrixGpu) ifog).mPointer;
        tanhi();
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                                       mPointer, w * n,
                                       pIfog.withByteOffset(2 * w * n * Sizeof.FLOAT),
                                       1, mPointer);
    }

    /**
     * Backpropagates through one LSTM step: this matrix is the gradient with respect to h, and the
     * method returns a new [4w,1,1,n] matrix of gate gradients in i, f, o, g order that the caller
     * must free. With dC = dH * o * (1 - tanh(ct)^2) + dCtPrev, the blocks become sigmoid'(i) * dC
     * * g, sigmoid'(f) * dC * ctm1, sigmoid'(o) * dH * tanh(ct) and tanh'(g) * dC * i.
     */
    @Override
    public IMatrix lstmDerivIfog(IMatrix ifog, IMatrix ct, IMatrix ctm1, IMatrix dCtPrev) {
        if (!sameDims(ct, true) || !sameDims(ctm1, true) || !sameDims(dCtPrev, true) ||
            !Arrays.equals(new int[]{getWidth() * 4, getHeight(), getDepth(), getSampleCount()}, ifog.shape())) {
            throw new IllegalArgumentException("Invalid dimensions");
        }

        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }

        final int w = getWidth();
        final int n = getSampleCount();

        HardcoreMatrixGpu derivIfog = new HardcoreMatrixGpu(ifog.shape());
        // ct is copied so tanh and the later squaring leave the caller's cell state unchanged.
        HardcoreMatrixGpu phiCt = (HardcoreMatrixGpu) ct.copy();

        final Pointer pIfog = ((HardcoreMatrixGpu) ifog).mPointer;
        // Every entry starts at one before the derivative kernels combine it with the gate values
        // from ifog.
        derivIfog.setValue(1);
        final Pointer pIfogDeriv = derivIfog.mPointer;

        phiCt.tanhi();

        // derivIfog[0:3*w] = Sigmoid deriv
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_sigmoid_deriv"),
                                       pIfogDeriv, 3 * w * n,
                                       pIfog, 0, pIfogDeriv);

        // derivIfog[3*w:4*w] = Tanh deriv
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_tanh_deriv"),
                                       pIfogDeriv.withByteOffset(3 * w * n * Sizeof.FLOAT), w * n,
                                       pIfog.withByteOffset(3 * w * n * Sizeof.FLOAT),
                                       0, pIfogDeriv.withByteOffset(3 * w * n * Sizeof.FLOAT));

        //  derivIfog[2*w:3*w] *= this * Phi(Ct)
        final Pointer pDerivO = pIfogDeriv.withByteOffset(2 * w * n * Sizeof.FLOAT);

        // The o block is finished here, using dH and tanh(ct) before phiCt is turned into 1 -
        // tanh^2 below.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivO, w * n, mPointer, 1, pDerivO);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivO, w * n, phiCt.mPointer, 1, pDerivO);

        // Phi_deriv = (1 - Phi(Ct)^2)
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), phiCt.mPointer, w * n, phiCt.mPointer, 1, phiCt.mPointer); // phiCt = phiCt^2
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), phiCt.mPointer, w * n, -1, 1, phiCt.mPointer); // phiCt = 1 - phiCt

        // pDerivC = this * O * Phi_deriv + dCtPrev
        final Pointer pDerivC = JCudaUtil.allocDevice(w * n * Sizeof.FLOAT);
        // dC starts as a copy of dH and is then multiplied by o and by 1 - tanh(ct)^2; the
        // synchronize completes the copy before the kernels read it.
        JCuda.cudaMemcpy(pDerivC, mPointer, w * n * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivC, w * n, pIfog.withByteOffset(2 * w * n * Sizeof.FLOAT), 1, pDerivC);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivC, w * n, phiCt.mPointer, 1, pDerivC);

        // Adds the cell gradient flowing back from the next step.
        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
            getElementCount(),
            JCudaContext.getInstance().one(),
            ((HardcoreMatrixGpu)dCtPrev).mPointer, 1, pDerivC, 1);

        // derivIfog[1*w:2*w] = F deriv
        final Pointer pDerivF = pIfogDeriv.withByteOffset(w * n * Sizeof.FLOAT);
        // The f, i and g blocks all need the finished dC, so they are computed only after the
        // axpy.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivF, w * n, pDerivC, 1, pDerivF);

        // Now multiply passed in ctm1
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivF, w * n, ((HardcoreMatrixGpu)ctm1).mPointer, 1, pDerivF);

        // derivIfog[0:w] = I deriv = pDerivC * G
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pIfogDeriv, w * n, pDerivC, 1, pIfogDeriv);
        // The i block is scaled by g from offset 3*w*n of ifog, not by the g block of derivIfog.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pIfogDeriv, w * n, pIfog.withByteOffset(3 * w * n * Sizeof.FLOAT), 1, pIfogDeriv);

        // derivIfog[3*w:4*w] = G_i deriv = pIfog * pDerivC
        final Pointer pDerivG = pIfogDeriv.withByteOffset(3 * w * n * Sizeof.FLOAT);
        // The g block is scaled by i from offset 0 of ifog.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivG, w * n, pDerivC, 1, pDerivG);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), pDerivG, w * n, pIfog, 1, pDerivG);

        phiCt.free();
        JCuda.cudaFree(pDerivC);

        return derivIfog;
    }

    /**
     * Returns a new matrix with the cell gradient passed to the previous step, (dH * o * (1 -
     * tanh(ct)^2) + dCtPrev) * f, where this matrix is dH; the caller must free it.
     */
    @Override
    public IMatrix lstmDerivC(IMatrix ifog, IMatrix ct, IMatrix dCtPrev) {
        if (!sameDims(ct, true) || !sameDims(dCtPrev, true) ||
            !Arrays.equals(new int[]{getWidth() * 4, getHeight(), getDepth(), getSampleCount()}, ifog.shape())) {
            throw new IllegalArgumentException("Invalid dimensions");
        }

        final int w = getWidth();
        final int n = getSampleCount();
        // phi(y) = tanh(y)
        // 1 - phi(y)^2
        HardcoreMatrixGpu phiCt = (HardcoreMatrixGpu) ct.copy();
        phiCt.tanhi();
        // Squaring and then scalar_add with -1 and 1 turns tanh(ct) into 1 - tanh(ct)^2.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), phiCt.mPointer, w * n, phiCt.mPointer,
                                       1, phiCt.mPointer);
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), phiCt.mPointer, w * n, -1, 1, phiCt.mPointer);

        final Pointer pIfog = ((HardcoreMatrixGpu) ifog).mPointer;
        // phi_Deriv * this * O
        HardcoreMatrixGpu derivC = (HardcoreMatrixGpu) copy();

        // Y = O_i * this
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), derivC.mPointer,
                                       w * n, pIfog.withByteOffset(2 * w * n * Sizeof.FLOAT),
                                       1, derivC.mPointer);

        // Y *= phiCt
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), derivC.mPointer, w * n, phiCt.mPointer,
                                       1, derivC.mPointer);
        // dCtPrev is added before the multiplication by f, matching dC in lstmDerivIfog.
        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
            derivC.getElementCount(),
            JCudaContext.getInstance().one(),
                             ((HardcoreMatrixGpu)dCtPrev).mPointer, 1, derivC.mPointer, 1);

        // C = Y
        // F_i * C
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), derivC.mPointer, w * n,
                                       pIfog.withByteOffset(w * n * Sizeof.FLOAT), 1, derivC.mPointer);

        phiCt.free();
        return derivC;
    }

    /**
     * In-place ReLU through scalar_max with both scalars zero.
     */
    @Override
    public void relui() {
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"), mPointer, getElementCount(), 0, 0, mPointer);
    }

    /**
     * Scales this gradient in place using acts through binary_relu_deriv; acts needs only the same
     * sample count and sampleDim.
     */
    @Override
    public void reluDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_relu_deriv"), mPointer, getElementCount(), ((HardcoreMatrixGpu)acts).mPointer, 0, mPointer);
    }

    /**
     * In-place ELU with alpha passed as the kernel's first scalar; non-positive alpha is rejected.
     */
    @Override
    public void elui(float alpha) {
        if (alpha <= 0) {
            throw new IllegalArgumentException("alpha has to be positive");
        }

        KernelRunner.scalarMap1D(KernelLoader.get("scalar_elu"), mPointer, getElementCount(), alpha, 0, mPointer);
    }

    @Override
    public void eluDerivi(IMatrix acts, float alpha) {
        if (alpha <= 0) {
            throw new IllegalArgumentException("alpha has to be positive");
        }
        if (!sameDims(acts, false))
        {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_elu_deriv"), mPointer, getElementCount(), ((HardcoreMatrixGpu)acts).mPointer, alpha, mPointer);
    }

    /**
     * Runs the softmax kernel in place, passing the sample count, sampleDim and the depth slice
     * size W*H.
     */
    @Override
    public void softmaxi() {
        KernelRunner.softmax(KernelLoader.get("softmax"),
                             mPointer, getSampleCount(), getSampleDim(), getWidth() * getHeight(),
                             mPointer);
    }

    /**
     * In-place logistic on every element; lstmNonlinearityi, negativeBernoulliLogLikelihoodRnn and
     * its derivative build on it.
     */
    @Override
    public void logistici() {
        KernelRunner.transform1D(KernelLoader.get("transform_sigmoid"), mPointer, getElementCount(), mPointer);
    }

    /**
     * Combines this gradient with acts through binary_sigmoid_deriv, the same kernel lstmDerivIfog
     * uses for its gate blocks.
     */
    @Override
    public void logisticDerivi(IMatrix acts) {
        if (!sameDims(acts, false))
        {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_sigmoid_deriv"), mPointer, getElementCount(), ((HardcoreMatrixGpu)acts).mPointer, 0, mPointer);
    }

    @Override
    public void tanhi() {
        KernelRunner.transform1D(KernelLoader.get("transform_tanh"), mPointer, getElementCount(), mPointer);
    }

    @Override
    public void tanhDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_tanh_deriv"), mPointer, getElementCount(), ((HardcoreMatrixGpu)acts).mPointer, 0, mPointer);
    }

    /**
     * Sum of squares of all elements as the dot product of the buffer with itself; the device
     * result is read back after the synchronize.
     */
    @Override
    public float squaredSum() {
        final Pointer mRet = JCudaUtil.allocDevice(Sizeof.FLOAT);
        JCublas2.cublasSdot(JCudaContext.getInstance().getCublasHandle(),
            getElementCount(), mPointer, 1, mPointer, 1, mRet);
        JCuda.cudaDeviceSynchronize();

        float []arr = JCudaUtil.copyToHost(mRet, 1);
        JCuda.cudaFree(mRet);
        return arr[0];
    }

    /**
     * Returns a new [1,1,D,N] matrix holding, per sample and depth slice, the index the
     * reduce_max_row kernel finds over that slice's W*H values; the caller must free it.
     */
    @Override
    public IMatrix argMaxRow() {
        final HardcoreMatrixGpu mRet = new HardcoreMatrixGpu(new int[] {1, 1, getDepth(), getSampleCount()});
        final int nDepthSize = getWidth() * getHeight();
        KernelRunner.maxIndexByRow(KernelLoader.get("reduce_max_row"),
            mPointer, getSampleCount(), getSampleDim(), nDepthSize, mRet.mPointer);
        return mRet;
    }

    /**
     * Returns -sum(labels * log(this)) / N, where labels must have exactly this shape. For N = 2
     * and a total log-product of -1.4, the result is 0.7.
     */
    @Override
    public float crossEntropy(IMatrix labels) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions");
        }

        HardcoreMatrixGpu mTmp = new HardcoreMatrixGpu(shape());
        HardcoreMatrixGpu mTmpSum = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});

        // The log goes into a temporary, so this matrix keeps its values.
        KernelRunner.transform1D(KernelLoader.get("transform_log"), mPointer, getElementCount(), mTmp.mPointer);
        mTmp.multi(labels);
        mTmp.sum(new boolean[]{true, true, true, true}, mTmpSum);

        float []arr = JCudaUtil.copyToHost(mTmpSum.mPointer, mTmpSum.getElementCount());

        mTmp.free();
        mTmpSum.free();

        return -arr[0] / getSampleCount();
    }

    /**
     * Masked cross-entropy for sequences: flags [1,1,D,N] mark which depth slices of each sample
     * count. Per sample, log-products are summed over width and height, masked by flags, summed
     * over depth and divided by the number of flagged slices; these are summed over samples and
     * the negated total divided by N. A sample with flags 1,1,0 and slice sums -2, -1, -5
     * contributes -3/2.
     */
    @Override
    public float crossEntropyRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }

        if (!Arrays.equals(new int[] {1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        final HardcoreMatrixGpu flagMat = (HardcoreMatrixGpu) flags;
        // Each temporary below matches one reduction step, from the full shape down to a single
        // value, and all are freed before returning.
        final HardcoreMatrixGpu mLogProd = new HardcoreMatrixGpu(shape());
        final HardcoreMatrixGpu mLogProdSum = new HardcoreMatrixGpu(new int[] {1, 1, getDepth(), getSampleCount()});
        final HardcoreMatrixGpu mLogProdSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        final HardcoreMatrixGpu mLogProdSumAll = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        final HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});

        // -(Y * log(O)) * M / (M * ones) * ones / sampleCount

        // -y * log(x)
        KernelRunner.transform1D(KernelLoader.get("transform_log"), mPointer, getElementCount(), mLogProd.mPointer);
        mLogProd.multi(labels);

        // sum over width and height
        mLogProd.sum(new boolean[] {true, true, false, false}, mLogProdSum);

        // The multiply zeroes the slices whose flag is zero before the depth sum.
        mLogProdSum.multi(flagMat);
        mLogProdSum.sumAlongDimension(2, mLogProdSumDepth);
        // Need to find the size of each depth for averaging
        flagMat.sumAlongDimension(2, mFlagSumDepth);

        // Guard against dividing by zero
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"), mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(),
                                 0, 1, mFlagSumDepth.mPointer);
        // Each sample's masked sum becomes an average over its flagged slices.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mLogProdSumDepth.mPointer, mLogProdSumDepth.getElementCount(),
                                       mFlagSumDepth.mPointer, 1, mLogProdSumDepth.mPointer);
        // Now take sum
        mLogProdSumDepth.sumAlongDimension(3, mLogProdSumAll);

        float []arr = JCudaUtil.copyToHost(mLogProdSumAll.mPointer, mLogProdSumAll.getElementCount());

        mLogProd.free();
        mLogProdSum.free();
        mLogProdSumDepth.free();
        mLogProdSumAll.free();
        mFlagSumDepth.free();

        return -arr[0] / getSampleCount();
    }

    /**
     * Masked squared error for sequences, built like crossEntropyRnn: squared differences summed
     * over width and height, masked by flags, averaged over each sample's flagged slices, summed
     * over samples and divided by N, without negation.
     */
    @Override
    public float mseRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions");
        }

        if (!Arrays.equals(new int[] {1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        final HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu) flags;

        // sub allocates a new matrix that is freed at the end; squaring it in place leaves this
        // and labels unchanged.
        final HardcoreMatrixGpu mSquaredDiff = (HardcoreMatrixGpu) sub(labels);
        final HardcoreMatrixGpu mSquaredDiffSum = new HardcoreMatrixGpu(new int[] {1, 1, getDepth(), getSampleCount()});
        final HardcoreMatrixGpu mSquaredDiffSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        final HardcoreMatrixGpu mSquaredDiffSumAll = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        final HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});

        mSquaredDiff.multi(mSquaredDiff);
        mSquaredDiff.sum(new boolean[] {true, true, false, false}, mSquaredDiffSum);
        mSquaredDiffSum.multi(mFlagMat);
        mSquaredDiffSum.sumAlongDimension(2, mSquaredDiffSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);

        // Guard against dividing by zero
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"), mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(),
                                 0, 1, mFlagSumDepth.mPointer);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mSquaredDiffSumDepth.mPointer, mSquaredDiffSumDepth.getElementCount(),
                                       mFlagSumDepth.mPointer, 1, mSquaredDiffSumDepth.mPointer);

        mSquaredDiffSumDepth.sumAlongDimension(3, mSquaredDiffSumAll);

        float[] arr = JCudaUtil.copyToHost(mSquaredDiffSumAll.mPointer, mSquaredDiffSumAll.getElementCount());
        mSquaredDiff.free();
        mSquaredDiffSum.free();
        mSquaredDiffSumDepth.free();
        mSquaredDiffSumAll.free();
        mFlagSumDepth.free();

        return arr[0] / getSampleCount();
    }

    /**
     * Fraction of samples whose arg-max differs from that of labels; depth must be 1 so each
     * sample has a single index. With 3 mismatches among 10 samples the result is 0.3.
     */
    @Override
    public float classificationErrorRate(IMatrix labels) {
        if (!sameDims(labels, true) || getDepth() != 1) {
            throw new IllegalArgumentException("invalid dimensions");
        }

        HardcoreMatrixGpu mPredict = (HardcoreMatrixGpu) argMaxRow();
        HardcoreMatrixGpu mTarget = (HardcoreMatrixGpu) labels.argMaxRow();
        final HardcoreMatrixGpu mWrong = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});

        // binary_neq overwrites the predicted indices with the comparison result, which the full
        // sum then totals.
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_neq"), mPredict.mPointer, mPredict.getElementCount(),
                                       mTarget.mPointer, 0, mPredict.mPointer);
        mPredict.sum(new boolean[] {true, true, true, true}, mWrong);

        float[] arr = JCudaUtil.copyToHost(mWrong.mPointer, mWrong.getElementCount());

        mPredict.free();
        mTarget.free();
        mWrong.free();

        return arr[0] / getSampleCount();
    }

    /**
     * Returns the sum of squared differences divided by 2N: for N = 4 and a squared sum of 8, the
     * value is 1.
     */
    @Override
    public float meanSquareError(IMatrix labels) {
        // sum of (input - target)^2
        IMatrix diff = sub(labels);
        float v = diff.squaredSum() / (2 * diff.getSampleCount());
        diff.free();
        return v;
    }

    /**
     * like classificationErrorRate, but flag is used to mark invalid entries
     */
    @Override
    public float classificationErrorRateRnn(IMatrix labels, IMatrix flags)  {
        // Same mask-and-average steps as crossEntropyRnn, applied to the mismatch results between
        // arg-max indices of each depth slice.
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }

        if (!Arrays.equals(new int[] {1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        final HardcoreMatrixGpu mPredict = (HardcoreMatrixGpu) argMaxRow();
        HardcoreMatrixGpu mTarget = (HardcoreMatrixGpu) labels.argMaxRow(); // collapse along width and height

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_neq"), mPredict.mPointer, mPredict.getElementCount(),
                                       mTarget.mPointer, 0, mPredict.mPointer);

        final HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu) flags;
        final HardcoreMatrixGpu mWrongSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        final HardcoreMatrixGpu mWrongSumAll = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        final HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});

        mPredict.multi(mFlagMat);     // remove param where M[d, t] == 0
        mPredict.sumAlongDimension(2, mWrongSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth); // normalize to average out

        // Guard against dividing by zero
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"), mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(),
                                 0, 1, mFlagSumDepth.mPointer);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mWrongSumDepth.mPointer, mWrongSumDepth.getElementCount(),
                                       mFlagSumDepth.mPointer, 1, mWrongSumDepth.mPointer);
        mWrongSumDepth.sumAlongDimension(3, mWrongSumAll);

        float []arr = JCudaUtil.copyToHost(mWrongSumAll.mPointer, mWrongSumAll.getElementCount());

        mPredict.free();
        mTarget.free();
        mWrongSumDepth.free();
        mWrongSumAll.free();
        mFlagSumDepth.free();

        return arr[0] / getSampleCount();
    }

    /**
     * Using flag matrix, normalize this current matrix
     * Note that this current matrix needs to be probability dist/multinomial
     * Not suitable for (-inf, inf)
     */
    @Override
    public void flagNormalize(IMatrix flags) {
        // flags must be [1,1,D,N]; its per-sample sum over depth goes to the flag_normalize kernel
        // together with the flags, and this matrix is updated in place.
        if (!Arrays.equals(new int[] {1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        final HardcoreMatrixGpu mFlagSum = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        ((HardcoreMatrixGpu) flags).sumAlongDimension(2, mFlagSum);
        KernelRunner.flagNormalize(KernelLoader.get("flag_normalize"),
            mPointer, getSampleCount(), getSampleDim(), getWidth() * getHeight(),
            ((HardcoreMatrixGpu)flags).mPointer, mFlagSum.mPointer,
            mPointer);

        mFlagSum.free();
    }

    /**
     * Matrix product of this and other under the transpose mode, written into dest after resizing
     * it. Both 2D (height and depth one) use one gemm; a multi-slice this with a 2D other
     * multiplies each (height, depth) width slice and stores it in the matching slice of dest; two
     * multi-slice matrices with equal height and depth sum the products of corresponding slices
     * into a 2D dest.
     */
    @Override
    public void mult(IMatrix other, TransposeMode transpose, IMatrix dest) {
        final HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu) other;
        final HardcoreMatrixGpu destMat = (HardcoreMatrixGpu) dest;

        if (otherMat.getHeight() == 1 && otherMat.getDepth() == 1) {

            if (getHeight() == 1 && getDepth() == 1) {
                // Use simpler blas version
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        // NONE: (N x W) times (other.N x other.W) gives [other.W, 1, 1, N]; this
                        // width must equal other's sample count.
                        destMat.resize(new int[] {otherMat.getWidth(), 1, 1, getSampleCount()});
                        mmul(this, cublasOperation.CUBLAS_OP_N,
                            otherMat, cublasOperation.CUBLAS_OP_N,
                            destMat, false);
                        break;
                    case TRANSPOSE_MODE_THIS:
                        // THIS: this^T times other gives [other.W, 1, 1, W]; both must have the
                        // same sample count.
                        destMat.resize(new int[] {otherMat.getWidth(), 1, 1, getWidth()});
                        mmul(this, cublasOperation.CUBLAS_OP_T,
                            otherMat, cublasOperation.CUBLAS_OP_N,
                            destMat, false);
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        // OTHER: this times other^T gives [other.N, 1, 1, N]; both must have the
                        // same width.
                        destMat.resize(new int[] {otherMat.getSampleCount(), 1, 1, getSampleCount()});
                        mmul(this, cublasOperation.CUBLAS_OP_N,
                            otherMat, cublasOperation.CUBLAS_OP_T,
                            destMat, false);
                        break;
                    default:
                        throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }
                // Synchronizes so the product is complete before the caller reads it or frees the
                // operands.
                JCuda.cudaDeviceSynchronize();
            } else {
                // Do slice by slice multiplication
                final int nSlices = getHeight() * getDepth();

                // One reusable slice buffer, refilled by getSliceWidth for each of the H*D slices.
                final HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[] {getWidth(), 1, 1, getSampleCount()});
                HardcoreMatrixGpu sliceDest;

                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        if (getWidth() != otherMat.getSampleCount()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }

                        destMat.resize(new int[] {otherMat.getWidth(), getHeight(), getDepth(), getSampleCount()});
                        sliceDest = new HardcoreMatrixGpu(new int[] {otherMat.getWidth(), 1, 1, getSampleCount()});

                        // Slice w of this (W x N) is multiplied by other and written back into
                        // slice w of dest, so dest keeps this matrix's height and depth.
                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            mmul(sliceThis, cublasOperation.CUBLAS_OP_N,
                                otherMat, cublasOperation.CUBLAS_OP_N,
                                sliceDest, false);
                            destMat.setSliceWidth(w, sliceDest);
                        }

                        break;
                    case TRANSPOSE_MODE_THIS:
                        if (getSampleCount() != otherMat.getSampleCount()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }

                        // With THIS the slice product is W x other.W, so dest's sample extent
                        // becomes this width.
                        destMat.resize(new int[] {otherMat.getWidth(), getHeight(), getDepth(), getWidth()});
                        sliceDest = new HardcoreMatrixGpu(new int[] {otherMat.getWidth(), 1, 1, getWidth()});

                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            mmul(sliceThis, cublasOperation.CUBLAS_OP_T,
                                otherMat, cublasOperation.CUBLAS_OP_N,
                                sliceDest, false);
                            destMat.setSliceWidth(w, sliceDest);
                        }

                        break;
                    case TRANSPOSE_MODE_OTHER:
                        if (getWidth() != otherMat.getWidth()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }

                        destMat.resize(new int[] {otherMat.getSampleCount(), getHeight(), getDepth(), getSampleCount()});
                        sliceDest = new HardcoreMatrixGpu(new int[] {otherMat.getSampleCount(), 1, 1, getSampleCount()});

                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            mmul(sliceThis, cublasOperation.CUBLAS_OP_N,
                                otherMat, cublasOperation.CUBLAS_OP_T,
                                sliceDest, false);
                            destMat.setSliceWidth(w, sliceDest);
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }

                JCuda.cudaDeviceSynchronize();

                sliceThis.free();
                sliceDest.free();
            }
        } else {
            // Slice both matrix to smaller depth & final product will be the sum of smaller products
            if (getHeight() != otherMat.getHeight() || getDepth() != otherMat.getDepth()) {
                throw new IllegalArgumentException("Depth and height must be the same");
            }

            // dest is 2D because the slice products are summed, not stacked.
            switch (transpose) {
                case TRANSPOSE_MODE_NONE:
                    destMat.resize(new int[] {otherMat.getWidth(), 1, 1, getSampleCount()});
                    break;
                case TRANSPOSE_MODE_THIS:
                    destMat.resize(new int[] {otherMat.getWidth(), 1, 1, getWidth()});
                    break;
                case TRANSPOSE_MODE_OTHER:
                    destMat.resize(new int[] {otherMat.getSampleCount(), 1, 1, getSampleCount()});
                    break;
                default:
                    throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
            }

            final int nSlices = getHeight() * getDepth();
            final HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[] { getWidth(), 1, 1, getSampleCount() });
            // sliceOther starts with this matrix's width and sample count, but getSliceWidth
            // resizes it to other's slice shape on the first pass.
            final HardcoreMatrixGpu sliceOther = new HardcoreMatrixGpu(new int[] { getWidth(), 1, 1, getSampleCount() });

            for (int i = 0; i < nSlices; i++) {
                getSliceWidth(i, sliceThis);
                otherMat.getSliceWidth(i, sliceOther);

                // The first slice overwrites dest with beta zero and every later one adds onto it,
                // so earlier dest contents never reach the result: for H*D = 3, dest is P0, then
                // P0 + P1, then P0 + P1 + P2.
                boolean accumulate = i > 0;

                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_N,
                            sliceOther, cublasOperation.CUBLAS_OP_N,
                            destMat, accumulate);
                        break;
                    case TRANSPOSE_MODE_THIS:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_T,
                            sliceOther, cublasOperation.CUBLAS_OP_N,
                            destMat, accumulate);
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_N,
                            sliceOther, cublasOperation.CUBLAS_OP_T,
                            destMat, accumulate);
                        break;
                    default:
                        throw new UnsupportedOperationException("Not implemented transpose mode: " + transpose.toString());
                }
            }

            JCuda.cudaDeviceSynchronize();
            sliceThis.free();
            sliceOther.free();
        }
    }

    /**
     * Scales every element by alpha with cublasSscal; alpha is uploaded to the device and freed
     * after the synchronize.
     */
    @Override
    public void multi(float alpha) {
        Pointer mAlpha = JCudaUtil.copyToDevice(new float[] {alpha});
        JCublas2.cublasSscal(JCudaContext.getInstance().getCublasHandle(), getElementCount(), mAlpha, mPointer, 1);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mAlpha);
    }

    /**
     * Element-wise product in place through binary_mul; shapes need only match in sample count and
     * sampleDim.
     */
    @Override
    public void multi(IMatrix other) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        }

        final int n = getElementCount();
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), mPointer, n,
                                   ((HardcoreMatrixGpu) other).mPointer, 1, mPointer);
    }

    @Override
    public void sqrti() {
        KernelRunner.transform1D(KernelLoader.get("transform_sqrt"), mPointer, getElementCount(), mPointer);
    }

    /**
     * Element-wise division by other through binary_div, with alpha passed as the kernel scalar.
     */
    @Override
    public void divi(IMatrix other, float alpha) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        }

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mPointer, getElementCount(), ((HardcoreMatrixGpu)other).mPointer, alpha, mPointer);
    }

    /**
     * Masked negative Bernoulli log-likelihood for sequences: P = logistic(this), per element
     * Y*log(P) + (1-Y)*log(1-P), then the same width-height sum, flag mask, per-sample average
     * over flagged slices, sum over samples and division by N as crossEntropyRnn, returned
     * negated. This matrix and labels are not modified.
     */
    @Override
    public float negativeBernoulliLogLikelihoodRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }

        if (!Arrays.equals(new int[] {1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        final HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu) flags;
        final HardcoreMatrixGpu mLabelMat = (HardcoreMatrixGpu) labels;
        // logistic is applied to a copy so this keeps its raw values; a second copy receives
        // log(P) while the first is reused for 1 - P.
        HardcoreMatrixGpu mLogisticPredict = (HardcoreMatrixGpu) copy();
        HardcoreMatrixGpu mLogOneMinusPredict = new HardcoreMatrixGpu(shape());
        HardcoreMatrixGpu mOneMinusLabel = new HardcoreMatrixGpu(shape());

        mLogisticPredict.logistici();
        HardcoreMatrixGpu mLogPredict = (HardcoreMatrixGpu) mLogisticPredict.copy();

        final HardcoreMatrixGpu mLogPredictSum = new HardcoreMatrixGpu(new int[] {1, 1, getDepth(), getSampleCount()});
        final HardcoreMatrixGpu mLogPredictSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        final HardcoreMatrixGpu mLogPredictSumAll = new HardcoreMatrixGpu(new int[] {1, 1, 1, 1});
        final HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] {1, 1, 1, getSampleCount()});
        // Y * log(P) + (1 - Y) * log(1 - P)
        KernelRunner.transform1D(KernelLoader.get("transform_log"), mLogPredict.mPointer, getElementCount(), mLogPredict.mPointer);
        // scalar_add with -1 and 1 writes 1 - P into a separate matrix, which log then transforms
        // in place.
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), mLogisticPredict.mPointer, mLogisticPredict.getElementCount(),
                                 -1, 1, mLogOneMinusPredict.mPointer);
        KernelRunner.transform1D(KernelLoader.get("transform_log"), mLogOneMinusPredict.mPointer, getElementCount(), mLogOneMinusPredict.mPointer);

        mLogPredict.multi(mLabelMat);
        // 1 - Y goes into its own matrix, so labels stay unchanged.
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), mLabelMat.mPointer, mLabelMat.getElementCount(),
                                 -1, 1, mOneMinusLabel.mPointer);
        mOneMinusLabel.multi(mLogOneMinusPredict);

        // Adds the two halves element-wise to form each element's log-likelihood.
        mLogPredict.addi(mOneMinusLabel, 1);
        // sum over width and height
        mLogPredict.sum(new boolean[] {true, true, false, false}, mLogPredictSum);

        mLogPredictSum.multi(mFlagMat);
        mLogPredictSum.sumAlongDimension(2, mLogPredictSumDepth);

        // Need to find the size of each depth for averaging
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);
        // Guard against dividing by zero
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"), mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(),
                                 0, 1, mFlagSumDepth.mPointer);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mLogPredictSumDepth.mPointer, mLogPredictSumDepth.getElementCount(),
                                       mFlagSumDepth.mPointer, 1, mLogPredictSumDepth.mPointer);

        // Now take sum
        mLogPredictSumDepth.sumAlongDimension(3, mLogPredictSumAll);
        float []arr = JCudaUtil.copyToHost(mLogPredictSumAll.mPointer, mLogPredictSumAll.getElementCount());

        mLogisticPredict.free();
        mLogOneMinusPredict.free();
        mOneMinusLabel.free();
        mLogPredict.free();
        mLogPredictSum.free();
        mLogPredictSumDepth.free();
        mLogPredictSumAll.free();
        mFlagSumDepth.free();

        return -arr[0] / getSampleCount();
    }

    /**
     * Gradient of that loss with respect to the raw outputs: error = logistic(this) - labels,
     * written into error after resizing it to this shape.
     */
    @Override
    public void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix labels, IMatrix error) {
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }

        error.resize(shape());
        this.copyTo(error);
        // logistic and the subtraction run on error, a copy, so this matrix keeps its values.
        error.logistici();
        error.addi(labels, -1);
    }

    /**
     * Serialises the shape and the raw device buffer in its stored sample-leading order, which the
     * Adann.Matrix constructor reads back unchanged.
     */
    @Override
    public Adann.Matrix toProto() {
        final Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();
        for (int i : shape()) {
            builder.addShape(i);
        }

        float[] arr = JCudaUtil.copyToHost(mPointer, getElementCount());
        return builder.addAllValues(Floats.asList(arr)).build();
    }

    /**
     * Copies all elements into other's existing buffer without changing other's shape, so
     * [6,1,1,N] and [2,3,1,N] are compatible targets.
     */
    @Override
    public void copyTo(IMatrix other) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }

        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                             getElementCount(), mPointer, 1, ((HardcoreMatrixGpu)other).mPointer, 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Loads host data with one row per sample and getCols() features, resizing this matrix to
     * newShape first; the data array must be a HardcoreDataArray.
     */
    @Override
    public void fromDataArray(IDataArray dataArray, int[] newShape) {
        if (newShape.length != 4 ||
            dataArray.getCols() != newShape[0] * newShape[1] * newShape[2] ||
            dataArray.getRows() != newShape[3])
        {
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        }

        resize(newShape);
        // Need to transpose
        Pointer pTmp = JCudaUtil.copyToDevice(((HardcoreDataArray)dataArray).getData());
        Pointer pB = new Pointer();

        // The uploaded buffer is row-major, i.e. a column-major sampleDim x N matrix; Sgeam
        // transposes it into the N x sampleDim layout used here, and with beta zero pB is never
        // read.
        JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                getSampleCount(), getSampleDim(),
                JCudaContext.getInstance().one(),
                pTmp, getSampleDim(),
                JCudaContext.getInstance().zero(),
                pB, getSampleCount(),
                mPointer, getSampleCount());


        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pTmp);
    }

    /**
     * Deep copy into a new device buffer; the caller must free it.
     */
    @Override
    public IMatrix copy() {
        return new HardcoreMatrixGpu(this);
    }

    /**
     * Releases the device buffer; setting the pointer to null makes repeated calls harmless and
     * lets a later resize allocate afresh.
     */
    @Override
    public void free() {
        if (mPointer != null) {
            JCuda.cudaFree(mPointer);
            mPointer = null;
        }
    }

    /**
     * Prints the first and last sample rows, with "..." between them when there are more than two,
     * each row shortened by arrToString.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("[[");
        float[][] arr = toArray();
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

    /**
     * Turn the matrix into a 2D array
     */
    @Override
    public float[][] toArray() {
        // The whole buffer comes to the host in one transfer and is then transposed on the host.
        final float []arr = JCudaUtil.copyToHost(mPointer, getElementCount());
        final float [][]arrRet = new float[getSampleCount()][];

        for (int r = getSampleCount() - 1; r >= 0; r--) {
            float []arrRow = new float[getSampleDim()];
            for (int c = getSampleDim() - 1; c >= 0; c--) {
                // Element (r, c) of the N x sampleDim column-major buffer sits at c*N + r, undoing
                // the transposition done by the 2D-array constructor.
                arrRow[c] = arr[c * getSampleCount() + r];
            }
            arrRet[r] = arrRow;
        }

        return arrRet;
    }
}
