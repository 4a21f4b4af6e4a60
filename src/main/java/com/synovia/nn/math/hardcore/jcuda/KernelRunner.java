/*
 * Launches CUDA kernels through KernelLauncher objects supplied by the caller, after choosing grid
 * and block sizes from an element count or from a rows-by-column-stride shape. Element-wise and
 * pooling kernels get a one-dimensional grid of 512-thread blocks. Row-wise kernels get a
 * two-dimensional layout in which threads span a column stride and extra rows are packed into
 * narrow blocks, and all of them except map2D also reserve one float of shared memory per thread.
 * Every public method waits on cudaDeviceSynchronize before returning, so the destination buffers
 * are complete when the call ends.
 */
package com.synovia.nn.math.hardcore.jcuda;

import com.synovia.nn.math.MathUtil;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.runtime.JCuda;
import jcuda.runtime.dim3;
import jcuda.utils.KernelLauncher;

/**
 * Helper class that launches CUDA kernels
 *
 */
public class KernelRunner {
	public static final int THREADS_PER_BLOCK = 512;

	// rounds up to the next power of two
	private static int nextPow2(int i) {
		// Works in a long; subtracting one first keeps an exact power unchanged, and the shifts
		// copy the top set bit into every lower bit before adding one, e.g. 300 -> 299 -> 511 ->
		// 512, while 512 -> 511 -> 512.
		long n = i;
		n--;
		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;
		n++;
		return (int) n;
	}

	// returns ceiling(v1 / v2)
	private static int wholeDiv(int v1, int v2) {
		// Adds one block when there is a remainder, e.g. 10 rows in blocks of 4 gives 2 + 1 = 3.
		return (v1 / v2) + (v1 % v2 == 0 ? 0 : 1);
	}

	// one-dimensional configuration with enough blocks to cover n elements
	private static void getKernelConfig(int n, dim3 grid, dim3 block) {
		// Ceiling of n / 512, e.g. n = 1000 gives 1 + 1 = 2 blocks and 1024 threads; n is passed
		// to the kernel alongside, and n = 0 gives an empty grid.
		int nBlocks = n / THREADS_PER_BLOCK + (n % THREADS_PER_BLOCK == 0 ? 0 : 1);
		block.x = THREADS_PER_BLOCK;
		block.z = 1;
		block.y = 1;

		grid.x = nBlocks;
		grid.z = 1;
		grid.y = 1;
	}

	// two-dimensional configuration: threads across a column stride, blocks across rows
	private static void getKernelConfigWithColStride(int rows, int cols, int colsStride, dim3 grid, dim3 block) {
		// Each block column handles one colsStride-wide slice, so cols must split into whole
		// slices.
		if ((cols % colsStride) != 0)
			throw new IllegalArgumentException("Invalid cols and colsStride");

		// use less threads if only need a little
		block.x = Math.min(THREADS_PER_BLOCK, colsStride);
		block.y = 1;

		// A row narrower than 512 threads leaves room, so several rows share a block: colsStride
		// 100 rounds up to 128, giving 512 / 128 = 4 rows, capped by rows.
		if (block.x != THREADS_PER_BLOCK)
			block.y = Math.min(rows, THREADS_PER_BLOCK / nextPow2(block.x));
		block.z = 1;

		// With cols 300 and colsStride 100 there are 3 slices; grid.y then covers rows in block.y
		// steps, e.g. 10 rows at 4 per block gives 3.
		grid.x = Math.max(cols / colsStride, 1);
		grid.y = wholeDiv(rows, block.y);
		grid.z = 1;
	}

	// wrapper CUDA kernel to call
	public static void transform1D(KernelLauncher launcher, Pointer pSrc, int n, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfig(n, grid, block);

		// Kernel argument order is source, element count, destination.
		launcher.setup(grid, block).call(pSrc, n, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void scalarMap1D(KernelLauncher launcher, Pointer pSrc, int n, float alpha, float scalar, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfig(n, grid, block);

		// alpha and scalar go to the kernel unchanged, between the count and the destination.
		launcher.setup(grid, block).call(pSrc, n, alpha, scalar, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void binaryTransform1D(KernelLauncher launcher, Pointer p1, int n, Pointer p2, float alpha, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfig(n, grid, block);

		// Both inputs share the same length n; the kernel receives them with alpha before the
		// destination.
		launcher.setup(grid, block).call(p1, n, p2, alpha, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void map2D(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);
		// The kernel receives colsStride rather than cols, and unlike the other row-wise launches
		// no shared memory is reserved.
		launcher.setup(grid, block).call(pSrc, rows, colsStride, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void softmax(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);
		// Shared memory holds one float per thread, e.g. block 100 x 4 gives 400 floats, or 1600
		// bytes.
		launcher.setup(grid, block, block.x * block.y * Sizeof.FLOAT).call(pSrc, rows, colsStride, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void sumColumns(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, int colStep, Pointer pDest) {
		// colStep must divide colsStride, and colsStride must divide cols.
		if (colsStride % colStep != 0 || cols % colsStride != 0)
			throw new IllegalArgumentException("Invalid colsStride, colStep or cols");

		// up to THREADS_PER_BLOCK threads across the columns
		int blockX = Math.min(THREADS_PER_BLOCK, colsStride / colStep);
		int blockY = 1;

		if (blockX != THREADS_PER_BLOCK)
			blockY = Math.min(rows, THREADS_PER_BLOCK / nextPow2(blockX));

		dim3 block = new dim3(blockX, blockY, 1);
		dim3 grid = new dim3(1, rows / blockY + (rows % blockY == 0 ? 0 : 1), 1);

		// With colStep 1 there is one block column per slice; otherwise grid.x is colStep itself,
		// e.g. 4 in the example above.
		grid.x = (colStep == 1 ? Math.max(cols / colsStride, 1) : colStep);

		launcher.setup(grid, block, block.x * block.y * Sizeof.FLOAT).call(pSrc, rows, colsStride, colStep, pDest);
		JCuda.cudaDeviceSynchronize();
	}

	public static void maxIndexByRow(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);
		// Same layout as softmax; the kernel writes its per-row result to pDest.
		launcher.setup(grid, block, block.x * block.y * Sizeof.FLOAT).call(pSrc, rows, colsStride, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void normClip(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, float threshold, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);
		// threshold is passed between colsStride and the destination.
		launcher.setup(grid, block, block.x * block.y * Sizeof.FLOAT).call(pSrc, rows, colsStride, threshold, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void flagNormalize(KernelLauncher launcher, Pointer pSrc, int rows, int cols, int colsStride, Pointer flag,
			Pointer flagSum, Pointer pDest) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);
		// Both flag pointers go to the kernel after colsStride, ahead of the destination.
		launcher.setup(grid, block, block.x * block.y * Sizeof.FLOAT).call(pSrc, rows, colsStride, flag, flagSum, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void im2col(KernelLauncher launcher, Pointer dataIm, int channels, int height, int width, int kernelH,
			int kernelW, int padH, int padW, int strideH, int strideW, Pointer dataCol) {
		// getConvDimension returns width first, so sz[0] is the column width and sz[1] the column
		// height.
		int[] sz = MathUtil.getConvDimension(width, height, kernelW, kernelH, padW, padH, strideW, strideH);
		int heightCol = sz[1];
		int widthCol = sz[0];

		// One thread per channel and output position, e.g. 3 channels with a 4x4 output gives 48
		// threads, which fit in one block.
		int numKernels = channels * heightCol * widthCol;

		// one-dimensional grid of THREADS_PER_BLOCK-thread blocks covering numKernels
		launcher.setup(new dim3((numKernels + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1), new dim3(
				KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(numKernels, dataIm, channels, height, width, kernelH, kernelW,
				padH, padW, strideH, strideW, heightCol, widthCol, dataCol);

		JCuda.cudaDeviceSynchronize();
	}

	public static void col2im(KernelLauncher launcher, Pointer dataCol, int channels, int height, int width, int patchH,
			int patchW, int padH, int padW, int strideH, int strideW, Pointer dataIm) {
		int[] sz = MathUtil.getConvDimension(width, height, patchW, patchH, padW, padH, strideW, strideH);
		int heightCol = sz[1];
		int widthCol = sz[0];

		// One thread per image pixel rather than per column entry, e.g. 3 x 8 x 8 = 192.
		int numKernels = channels * height * width;

		// same configuration as im2col

		launcher.setup(new dim3((numKernels + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1),
				new dim3(KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(numKernels, dataCol, height, width, channels, patchH,
				patchW, padH, padW, strideH, strideW, heightCol, widthCol, dataIm);

		JCuda.cudaDeviceSynchronize();
	}

	public static void reshape(KernelLauncher launcher, int n, Pointer pDest, int nldDest, Pointer pSrc, int nldSrc) {
		dim3 grid = new dim3();
		dim3 block = new dim3();

		getKernelConfig(n, grid, block);

		// Destination and its nldDest come before the source and nldSrc, with the count first.
		launcher.setup(grid, block).call(n, pDest, nldDest, pSrc, nldSrc);

		JCuda.cudaDeviceSynchronize();
	}

	public static void maxPool(KernelLauncher launcher, Pointer pMaxs, Pointer pMaxIdx, int n, Pointer pSrc, int channels,
			int nImages, int height, int width, int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
			int strideHeight, int strideWidth, int padHeight, int padWidth) {
		// n is supplied by the caller and rounded up to whole blocks, e.g. 1000 gives (1000 + 511)
		// / 512 = 2; both outputs are passed last.
		launcher.setup(new dim3((n + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1), new dim3(
				KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(n, pSrc, channels, nImages, height, width, pooledHeight,
				pooledWidth, kernelHeight, kernelWidth, strideHeight, strideWidth, padHeight, padWidth, pMaxs, pMaxIdx);

		JCuda.cudaDeviceSynchronize();
	}

	public static void maxPoolBackward(KernelLauncher launcher, Pointer pUnpooled, int channels, int nImages, int height,
			int width, Pointer pMaxs, Pointer pMaxIdx, int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
			int strideHeight, int strideWidth, int padHeight, int padWidth) {
		// One thread per element of the unpooled input across all channels and images; pUnpooled
		// is the last argument.
		int n = channels * nImages * height * width;
		launcher.setup(new dim3((n + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1), new dim3(
				KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(n, pMaxs, pMaxIdx, channels, nImages, height, width, pooledHeight,
				pooledWidth, kernelHeight, kernelWidth, strideHeight, strideWidth, padHeight, padWidth, pUnpooled);

		JCuda.cudaDeviceSynchronize();
	}

	public static void averagePool(KernelLauncher launcher, Pointer pDest, int n, Pointer pSrc, int channels, int nImages,
			int height, int width, int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight,
			int strideWidth, int padHeight, int padWidth) {
		// Same block rounding as maxPool, with a single output buffer and no index buffer.
		launcher.setup(new dim3((n + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1), new dim3(
				KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(n, pSrc, channels, nImages, height, width, pooledHeight,
				pooledWidth, kernelHeight, kernelWidth, strideHeight, strideWidth, padHeight, padWidth, pDest);

		JCuda.cudaDeviceSynchronize();
	}

	public static void averagePoolBackward(KernelLauncher launcher, Pointer pUnpooled, int channels, int nImages, int height,
			int width, Pointer pAvgs, int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight,
			int strideWidth, int padHeight, int padWidth) {
		// Size comes from the input dimensions, as in maxPoolBackward, with only the averages as
		// the pooled source.
		int n = channels * nImages * height * width;
		launcher.setup(new dim3((n + KernelRunner.THREADS_PER_BLOCK - 1) / KernelRunner.THREADS_PER_BLOCK, 1, 1), new dim3(
				KernelRunner.THREADS_PER_BLOCK, 1, 1)).call(n, pAvgs, channels, nImages, height, width, pooledHeight,
				pooledWidth, kernelHeight, kernelWidth, strideHeight, strideWidth, padHeight, padWidth, pUnpooled);

		JCuda.cudaDeviceSynchronize();
	}

}
