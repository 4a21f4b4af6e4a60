// Stand-in for JCudaUtils' jcuda.utils.KernelLauncher, which no registry serves: only what the callers use.
package jcuda.utils;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.CUresult;
import jcuda.driver.JCudaDriver;
import jcuda.runtime.dim3;

/**
 * Launches one kernel function of a PTX module through the JCuda driver API. The calling thread
 * must have a current CUDA context, such as the primary context the runtime API sets up.
 */
public class KernelLauncher {
	private final CUfunction mFunction;
	private dim3 mGrid = new dim3(1, 1, 1);
	private dim3 mBlock = new dim3(1, 1, 1);
	private int mSharedMemBytes;

	private KernelLauncher(CUfunction function) {
		mFunction = function;
	}

	/**
	 * Loads the PTX module in ptxFile and looks up its kernel functionName.
	 *
	 * @throws CudaException if the module or the function can't be loaded
	 */
	public static KernelLauncher load(String ptxFile, String functionName) {
		check(JCudaDriver.cuInit(0), "cuInit");
		CUmodule module = new CUmodule();
		check(JCudaDriver.cuModuleLoad(module, ptxFile), "cuModuleLoad " + ptxFile);
		CUfunction function = new CUfunction();
		check(JCudaDriver.cuModuleGetFunction(function, module, functionName), "cuModuleGetFunction " + functionName);
		return new KernelLauncher(function);
	}

	/**
	 * Sets the grid and block of the next calls, without dynamic shared memory.
	 *
	 * @return this, to chain {@link #call(Object...)}
	 */
	public KernelLauncher setup(dim3 grid, dim3 block) {
		return setup(grid, block, 0);
	}

	/**
	 * Sets the grid, the block and the bytes of dynamic shared memory of the next calls.
	 *
	 * @return this, to chain {@link #call(Object...)}
	 */
	public KernelLauncher setup(dim3 grid, dim3 block, int sharedMemBytes) {
		mGrid = grid;
		mBlock = block;
		mSharedMemBytes = sharedMemBytes;
		return this;
	}

	/**
	 * Launches the kernel with args, in the kernel's parameter order, and waits for it to finish.
	 * A {@link Pointer} is passed as a device pointer, an Integer as an int, a Float as a float.
	 *
	 * @throws IllegalArgumentException for an argument of any other type
	 * @throws CudaException if the launch or the kernel fails
	 */
	public void call(Object... args) {
		Pointer[] params = new Pointer[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// This stub passes only Pointer, Integer and Float arguments; JCudaUtils' launcher
			// also accepts the other primitive wrapper types.
			if (arg instanceof Pointer)
				params[i] = Pointer.to((Pointer) arg);
			else if (arg instanceof Integer)
				params[i] = Pointer.to(new int[] {(Integer) arg});
			else if (arg instanceof Float)
				params[i] = Pointer.to(new float[] {(Float) arg});
			else
				throw new IllegalArgumentException("Unsupported kernel argument " + i + ": " + arg);
		}
		check(JCudaDriver.cuLaunchKernel(mFunction, mGrid.x, mGrid.y, mGrid.z, mBlock.x, mBlock.y, mBlock.z,
				mSharedMemBytes, null, Pointer.to(params), null), "cuLaunchKernel");
		check(JCudaDriver.cuCtxSynchronize(), "cuCtxSynchronize");
	}

	private static void check(int result, String what) {
		if (result != CUresult.CUDA_SUCCESS)
			throw new CudaException(what + " failed: " + CUresult.stringFor(result));
	}
}
