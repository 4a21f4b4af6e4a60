/*
 * Holds one process-wide CUDA context, reached through getInstance by GPU matrix code: a selected
 * device, cuBLAS, cuRAND and cuSOLVER handles, and device-resident 1 and 0 scalars. initialize
 * builds the context, or re-selects the device on an existing one, then proves it works by
 * creating a small HardcoreMatrixGpu and filling it with Gaussian noise. If that test fails, it
 * destroys and rebuilds the context, up to ten retries. destroy releases the handles and resets
 * the device, and getInstance throws until initialize has succeeded. Library exceptions are
 * enabled, so CUDA errors surface as CudaException rather than as status codes.
 */
package com.synovia.nn.math.hardcore.jcuda;

import static jcuda.runtime.cudaMemcpyKind.cudaMemcpyHostToDevice;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.hardcore.HardcoreMatrixGpu;

import java.util.HashMap;
import java.util.Map;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.JCudaDriver;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasPointerMode;
import jcuda.jcudnn.cudnnHandle;
import jcuda.jcudnn.cudnnTensorDescriptor;
import jcuda.jcurand.JCurand;
import jcuda.jcurand.curandGenerator;
import jcuda.jcurand.curandRngType;
import jcuda.jcusolver.JCusolver;
import jcuda.jcusolver.JCusolverDn;
import jcuda.jcusolver.cusolverDnHandle;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaDeviceProp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCudaContext {
    private static final Logger LOG = LoggerFactory.getLogger(JCudaContext.class);

    /**
     * The singleton; null before initialize and after destroy.
     */
    private static JCudaContext sContext = null;

    /**
     * Integer.MIN_VALUE marks that no device has been chosen yet. Once set, later
     * initializeDeviceId calls ignore their gpuId argument and keep this device.
     */
    private int mGpuId = Integer.MIN_VALUE;
    private cublasHandle mCublasHandle;
    private curandGenerator mCurandGenerator;
    private cusolverDnHandle mCusolverDnHandle;
    private cudnnHandle mCudnnHandle;

    /**
     * Device copies of 1 and 0. cuBLAS reads alpha and beta from device memory because of the
     * pointer mode set in the constructor.
     */
    private Pointer mOne, mZero;
    /**
     * Host-memory copies of the same scalars, for callers whose API reads scalars from host
     * memory.
     */
    private Pointer mOneHost, mZeroHost;

    private Map<String, cudnnTensorDescriptor> mTensorDescs = new HashMap<String, cudnnTensorDescriptor>();

    private JCudaContext(int gpuId, long randomSeed) {
        JCublas2.setExceptionsEnabled(true);
        JCuda.setExceptionsEnabled(true);
        JCudaDriver.setExceptionsEnabled(true);
        JCurand.setExceptionsEnabled(true);
        JCusolver.setExceptionsEnabled(true);

        // The device is selected and reset before any handle is created, so every handle belongs
        // to a fresh context on that device.
        initializeDeviceId(gpuId, true);
        JCuda.cudaDeviceReset();

        // Cublas initialization
        mCublasHandle = new cublasHandle();
        JCublas2.cublasCreate(mCublasHandle);
        // Device pointer mode makes cuBLAS read scalar arguments from GPU memory. The read-back
        // check fails construction if the mode did not take.
        JCublas2.cublasSetPointerMode(mCublasHandle, cublasPointerMode.CUBLAS_POINTER_MODE_DEVICE);
        int[] mode = new int[1];
        JCublas2.cublasGetPointerMode(mCublasHandle, mode);
        if (mode[0] != cublasPointerMode.CUBLAS_POINTER_MODE_DEVICE) {
            throw new IllegalStateException("Couldn't set cublas pointer mode");
        }
        int[] cublasVersion = new int[1];
        JCublas2.cublasGetVersion(mCublasHandle, cublasVersion);
        LOG.info(String.format("Cublas2 version: %d", cublasVersion[0]));

        // Random handle
        mCurandGenerator = new curandGenerator();
        JCurand.curandCreateGenerator(mCurandGenerator, curandRngType.CURAND_RNG_PSEUDO_DEFAULT);
        // Seeding here makes GPU random fills repeatable for a given seed.
        JCurand.curandSetPseudoRandomGeneratorSeed(mCurandGenerator, randomSeed);

        // cusolverDn handle
        mCusolverDnHandle = new cusolverDnHandle();
        JCusolverDn.cusolverDnCreate(mCusolverDnHandle);

        mOne = allocateScalar(+1.0f);
        mZero = allocateScalar(0.0f);
        mOneHost = Pointer.to(new float[] { +1.0f });
        mZeroHost = Pointer.to(new float[] { 0.0f });
    }

    private static int selectBestDeviceId(int deviceCount) {
        int maxMultiprocessors = 0;
        int maxDevice = 0;
        cudaDeviceProp deviceProperties = new cudaDeviceProp();
        for (int i = 0; i < deviceCount; ++i) {
            JCuda.cudaGetDeviceProperties(deviceProperties, i);
            // The strict comparison keeps the lowest index on ties: multiprocessor counts 20, 28,
            // 28 pick device 1. With no devices, or all counts zero, device 0 is returned.
            if (maxMultiprocessors < deviceProperties.multiProcessorCount) {
                maxMultiprocessors = deviceProperties.multiProcessorCount;
                maxDevice = i;
            }
        }

        LOG.info(String.format("The best available device is %d with %d multiprocessors", maxDevice,
                maxMultiprocessors));
        return maxDevice;
    }

    private void initializeDeviceId(int gpuId, boolean verbose) {
        if (mGpuId == Integer.MIN_VALUE) {
            int[] deviceCount = new int[1];
            JCuda.cudaGetDeviceCount(deviceCount);
            // Valid IDs run from -1 (auto-select) to deviceCount-1. Anything else throws, which
            // the factory treats as a GPU failure and falls back to the CPU.
            if (gpuId < -1 || gpuId >= deviceCount[0]) {
                throw new IllegalArgumentException(String.format("Couldn't select device ID %d", gpuId));
            }
            if (gpuId == -1) {
                // Selecting best available device
                gpuId = selectBestDeviceId(deviceCount[0]);
            }
            mGpuId = gpuId;
        }

        if (verbose) {
            cudaDeviceProp deviceProperties = new cudaDeviceProp();
            JCuda.cudaGetDeviceProperties(deviceProperties, mGpuId);
            LOG.info(String.format("Running on GPU %d: %s", gpuId, deviceProperties.getName()));
            LOG.trace(deviceProperties.toFormattedString());
        }
        // Runs on every call, so re-initialization makes the stored device current again on the
        // calling thread.
        JCuda.cudaSetDevice(mGpuId);
    }

    private static void tryInitialize(int gpuId, long randomSeed, int maxRetries, int retry) {
        // Errors thrown while constructing a new context are not caught here and reach the caller
        // directly. Only a failing self-test below leads to retries.
        if (sContext == null) {
            sContext = new JCudaContext(gpuId, randomSeed);
        } else {
            sContext.initializeDeviceId(gpuId, false);
        }

        // Test the context to make sure it works
        boolean working = true;
        try {
            IMatrix m = new HardcoreMatrixGpu(new int[] { 5, 1, 1, 1 });
            m.randGaussian(0.1f);
            m.free();
        } catch (Exception ex) {
            LOG.error("Cuda context stopped working", ex);
            working = false;
        }

        if (!working) {
            // retry counts from 0 and maxRetries is 10, so up to 11 attempts are made before
            // giving up. Each retry destroys the context, so the next attempt constructs a fresh
            // one.
            if (retry >= maxRetries) {
                LOG.info(String.format("Retried initializing cuda context %d/%d times. Giving up", retry, maxRetries));
                throw new RuntimeException("Failed to initialize CUDA context");
            } else {
                LOG.info(String.format("Going to destroy and re-initialize cuda context. Retry %d/%d", retry, maxRetries));
                destroy();
                tryInitialize(gpuId, randomSeed, maxRetries, retry + 1);
            }
        }
    }

    public static void initialize(int gpuId, long randomSeed) {
        tryInitialize(gpuId, randomSeed, 10, 0);
    }

    public static void destroy() {
        if (sContext != null) {
            sContext.close();
            sContext = null;
        }
    }

    public static JCudaContext getInstance() {
        if (sContext == null) {
            throw new IllegalStateException("Uninitialized JCudaContext");
        }
        return sContext;
    }

    public cusolverDnHandle getCusolverDnHandle() {
        return mCusolverDnHandle;
    }

    public cublasHandle getCublasHandle() {
        return mCublasHandle;
    }

    public curandGenerator getCurandGenerator() {
        return mCurandGenerator;
    }

    public Pointer one() {
        return mOne;
    }

    public Pointer zero() {
        return mZero;
    }

    public Pointer oneHost() {
        return mOneHost;
    }

    public Pointer zeroHost() {
        return mZeroHost;
    }

    /**
     * Writes free and total device memory, in bytes, into index 0 of the two arrays, which need at
     * least one element each.
     */
    public void getMemInfo(long[] free, long[] total) {
        JCuda.cudaMemGetInfo(free, total);
    }

    private void close() {
        // A CudaException from any release step skips the remaining releases in this block and is
        // logged. The device reset below still runs either way.
        try {
            JCusolverDn.cusolverDnDestroy(mCusolverDnHandle);
            JCurand.curandDestroyGenerator(mCurandGenerator);
            mCurandGenerator = null;
            JCublas2.cublasDestroy(mCublasHandle);
            mCublasHandle = null;

            JCuda.cudaFree(mOne);
            JCuda.cudaFree(mZero);
        } catch (CudaException ex) {
            LOG.error("Error when closing JCudaContext", ex);
        }
        JCuda.cudaDeviceReset();
    }

    /**
     * Allocate 4 bytes of device memory to store a scalar value
     */
    private static Pointer allocateScalar(float v) {
        Pointer ptDevice = new Pointer();
        JCuda.cudaMalloc(ptDevice, Sizeof.FLOAT);
        JCuda.cudaMemcpy(ptDevice, Pointer.to(new float[] { v }), Sizeof.FLOAT, cudaMemcpyHostToDevice);

        return ptDevice;
    }
}
