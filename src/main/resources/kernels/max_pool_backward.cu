// Backward of max pooling, as HardcoreMatrixCpu.maxPoolBackward: each pooled gradient goes to
// the pixel its maxIdx names, and pixels chosen by several windows add them up. One thread per
// pixel (width x height, the unpooled size) gathers, in the CPU's order, the gradients of the
// windows that cover it and chose it, and writes the pixel once. maxs and maxIdx are
// pooledWidth x pooledHeight x channels x nImages; windows that chose no pixel (-1) are skipped.
#include "pool.cuh"

extern "C" __global__ void max_pool_backward(int n, const float *maxs, const float *maxIdx, int channels, int nImages,
		int height, int width, int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight,
		int strideWidth, int padHeight, int padWidth, float *unpooled) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	POOL_SPLIT(i, nImages, width, height, s, x, y, c);
	const float self = (float) (y * width + x);
	const int phEnd = pool_end(y, strideHeight, padHeight, pooledHeight);
	const int pwEnd = pool_end(x, strideWidth, padWidth, pooledWidth);

	float sum = 0.0f;
	for (int ph = pool_first(y, kernelHeight, strideHeight, padHeight); ph < phEnd; ph++) {
		for (int pw = pool_first(x, kernelWidth, strideWidth, padWidth); pw < pwEnd; pw++) {
			const int p = POOL_AT(nImages, pooledWidth, pooledHeight, s, pw, ph, c);
			if (maxIdx[p] == self)
				sum += maxs[p];
		}
	}
	unpooled[i] = sum;
}
