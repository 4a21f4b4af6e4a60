/*
 * Chooses once, at the first initialize call, whether matrices live on the GPU through
 * JCudaContext and the loaded kernels or on the CPU through jblas. After that, every createMatrix
 * call builds the matching HardcoreMatrixGpu or HardcoreMatrixCpu. All creators share the mUseGpu
 * flag, so initialize must run before any matrix is made. Data arrays are always HardcoreDataArray
 * whatever the flag says, and cleanup releases the GPU context and kernels only when the GPU path
 * is active.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.IMatrixFactory;
import com.synovia.nn.math.hardcore.jcuda.JCudaContext;
import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;
import com.synovia.nn.proto.Adann;

import java.util.List;

import org.jblas.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardcoreMatrixFactory implements IMatrixFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HardcoreMatrixFactory.class);

    /**
     * True only after both the GPU context and the kernels came up. Once false it stays false,
     * because later initialize calls retry the GPU only when it is already in use.
     */
    private boolean mUseGpu = false;
    /**
     * Set by the first initialize call whether it chose GPU or CPU, so the device choice is made a
     * single time per factory.
     */
    private boolean mStaticInitialized = false;

    @Override
    public void initialize(long randomSeed, int gpuId) {
        // Repeat calls reuse the existing context: JCudaContext.initialize keeps the device
        // already chosen and reruns its self-test, and the kernels are not loaded again.
        if (mStaticInitialized) {
            if (mUseGpu) {
                try {
                    JCudaContext.initialize(gpuId, randomSeed);
                } catch (Exception | LinkageError ex) {
                    LOG.error(String.format("Couldn't initialize the GPU engine on GPU #%d", gpuId), ex);
                    LOG.info("Falling back to CPU");
                    mUseGpu = false;
                }
            }
        } else {
            mUseGpu = false;
            // A gpuId of -1 asks for the device with the most multiprocessors, 0 and up names a
            // device, and -2 or lower forces the CPU.
            if (gpuId > -2) {
                try {
                    JCudaContext.initialize(gpuId, randomSeed);
                    KernelLoader.load();
                    mUseGpu = true;
                } catch (Exception | LinkageError ex) {
                    LOG.error(String.format("Couldn't initialize the GPU engine on GPU #%d", gpuId), ex);
                    LOG.info("Falling back to CPU");
                    mUseGpu = false;
                    // a context made before the kernels failed to load is released here, as
                    // cleanup skips it on the CPU
                    JCudaContext.destroy();
                }
            } else {
                LOG.info("Running matrix operation on CPU");
            }
            mStaticInitialized = true;
        }
        // CPU matrices draw from jblas' generator, so it takes the seed that the GPU one gets.
        if (!mUseGpu) {
            Random.seed(randomSeed);
        }
    }

    @Override
    public void clearCaches(boolean displayMemUsage) {
        // Reports device memory from cudaMemGetInfo, dividing bytes by 1048576 to get MB. For
        // example, 2147483648 free of 8589934592 prints 2048.00/8192.00 MB (25.0%) free. On the
        // CPU nothing is printed.
        if (displayMemUsage && mUseGpu) {
            long[] free = new long[1];
            long[] total = new long[1];
            JCudaContext.getInstance().getMemInfo(free, total);
            LOG.info(String.format("GPU memory: %.2f/%.2f MB (%.1f%%) free",
                    free[0] / 1048576f,
                    total[0] / 1048576f,
                    100f * free[0] / total[0]));
        }
    }

    @Override
    public void clearCaches() {
    }

    @Override
    public void cleanup() {
        if (mUseGpu) {
            JCudaContext.destroy();
            KernelLoader.unload();
        }
    }

    private IMatrix create(int[] shape) {
        return mUseGpu ? new HardcoreMatrixGpu(shape) : new HardcoreMatrixCpu(shape);
    }

    private IMatrix create(Adann.Matrix m) {
        return mUseGpu ? new HardcoreMatrixGpu(m) : new HardcoreMatrixCpu(m);
    }

    private IMatrix create(float[][] arr, int[] shape) {
        return mUseGpu ? new HardcoreMatrixGpu(arr, shape) : new HardcoreMatrixCpu(arr, shape);
    }


    @Override
    public IMatrix createMatrix(int[] shape) {
        return create(shape);
    }

    @Override
    public IMatrix createMatrix(int[] shape, float v) {
        // Fills every element with v after allocation.
        IMatrix m = create(shape);
        m.setValue(v);
        return m;
    }

    @Override
    public IMatrix createMatrix(float[][] arr, int[] shape) {
        return create(arr, shape);
    }

    @Override
    public IMatrix createMatrix(Adann.Matrix m) {
        return create(m);
    }

    @Override
    public IMatrix createMatrix(IDataArray cpuMatrix, int[] shape) {
        // Allocates on the active backend, then copies the host data array into the new matrix.
        IMatrix m = create(shape);
        m.fromDataArray(cpuMatrix, shape);
        return m;
    }

    @Override
    public IDataArray createDataArray(int nr, int nc, float[] data, int idxStart) {
        return new HardcoreDataArray(nr, nc, data, idxStart);
    }

    @Override
    public IDataArray createDataArray(int nr, int nc) {
        // The shape array lists columns before rows.
        return new HardcoreDataArray(new int[] { nc, nr });
    }

    @Override
    public IDataArray createDataArray(float[][] arr, int[] shape) {
        return new HardcoreDataArray(arr, shape);
    }

    @Override
    public IDataArray createDataArray(Adann.Matrix m) {
        return new HardcoreDataArray(m);
    }

    @Override
    public IDataArray createDataArray(List<float[]> lsData, int greatestDim, int width, int height) {
        return new HardcoreDataArray(lsData, greatestDim, width, height);
    }
}
