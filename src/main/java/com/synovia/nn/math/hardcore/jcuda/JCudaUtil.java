/*
 * Static helpers that move float arrays between host and device memory and allocate device
 * buffers, optionally filled with a constant by the scalar_set kernel.
 */
package com.synovia.nn.math.hardcore.jcuda;

import static jcuda.runtime.cudaMemcpyKind.cudaMemcpyDeviceToHost;
import static jcuda.runtime.cudaMemcpyKind.cudaMemcpyHostToDevice;

import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;

import jcuda.Pointer;
import jcuda.runtime.JCuda;

public class JCudaUtil {
    /**
     * Bytes per float, used for every byte count here.
     */
    public static final int FLOAT_SIZE = 4;

    public static void copyToDevice(float[] arrHost, Pointer ptDevice) {
        long sz = arrHost.length * FLOAT_SIZE;
        JCuda.cudaMemcpy(ptDevice, Pointer.to(arrHost), sz, cudaMemcpyHostToDevice);
    }

    public static Pointer copyToDevice(float[] arrHost) {
        Pointer pDevice = allocDevice(arrHost.length * FLOAT_SIZE);
        copyToDevice(arrHost, pDevice);
        return pDevice;
    }

    public static float[] copyToHost(Pointer ptDevice, int elementCount) {
        // Reads elementCount floats, so the device buffer must hold at least that many.
        int sz = elementCount * FLOAT_SIZE;
        float[] arr = new float[elementCount];

        JCuda.cudaMemcpy(Pointer.to(arr), ptDevice, sz, cudaMemcpyDeviceToHost);
        return arr;
    }

    /**
     * The returned memory is uninitialized, and the caller owns it and must release it with
     * cudaFree.
     */
    public static Pointer allocDevice(int byteCount) {
        Pointer p = new Pointer();
        JCuda.cudaMalloc(p, byteCount);
        return p;
    }

    public static void fillDevicePointer(Pointer ptDevice, int elements, float v) {
        // Writes v into each element in place, passing the same pointer as input and output.
        // KernelLoader must already be loaded.
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_set"), ptDevice, elements, 0.0f, v, ptDevice);
    }

    public static Pointer allocateConstant(int rows, int cols, float v) {
        // A 3x2 call allocates 6 floats, or 24 bytes, and sets each to v.
        Pointer ptDevice = allocDevice(rows * cols * FLOAT_SIZE);
        fillDevicePointer(ptDevice, rows * cols, v);
        return ptDevice;
    }

    public static Pointer ones(int rows, int cols) {
        return allocateConstant(rows, cols, 1.0f);
    }
}
