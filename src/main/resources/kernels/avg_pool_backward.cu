// Backward of average pooling, as HardcoreMatrixCpu.averagePoolBackward: each pooled gradient
// is spread evenly over the pixels of its clipped window. One thread per pixel (width x height,
// the unpooled size) gathers, in the CPU's order, gradient / window size from every window that
// covers it, and writes the pixel once. avgs is pooledWidth x pooledHeight x channels x nImages.
#include "pool.cuh"

extern "C" __global__ void avg_pool_backward(int n, const float *avgs, int channels, int nImages, int height, int width,
		int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight, int strideWidth,
		int padHeight, int padWidth, float *unpooled) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	POOL_SPLIT(i, nImages, width, height, s, x, y, c);
	const int phEnd = pool_end(y, strideHeight, padHeight, pooledHeight);
	const int pwEnd = pool_end(x, strideWidth, padWidth, pooledWidth);

	float sum = 0.0f;
	for (int ph = pool_first(y, kernelHeight, strideHeight, padHeight); ph < phEnd; ph++) {
		POOL_WINDOW(ph, kernelHeight, strideHeight, padHeight, height, hStart, hEnd);
		for (int pw = pool_first(x, kernelWidth, strideWidth, padWidth); pw < pwEnd; pw++) {
			POOL_WINDOW(pw, kernelWidth, strideWidth, padWidth, width, wStart, wEnd);
			sum += avgs[POOL_AT(nImages, pooledWidth, pooledHeight, s, pw, ph, c)]
					/ (float) ((hEnd - hStart) * (wEnd - wStart));
		}
	}
	unpooled[i] = sum;
}
