// Average pooling, as HardcoreMatrixCpu.averagePool: one thread per pooled cell sums its window
// (clipped to the image, see POOL_WINDOW) and divides by the number of cells of the clipped
// window, so padding does not count.
#include "pool.cuh"

extern "C" __global__ void avg_pool_forward(int n, const float *src, int channels, int nImages, int height, int width,
		int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight, int strideWidth,
		int padHeight, int padWidth, float *dest) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	POOL_SPLIT(i, nImages, pooledWidth, pooledHeight, s, pw, ph, c);
	POOL_WINDOW(ph, kernelHeight, strideHeight, padHeight, height, hStart, hEnd);
	POOL_WINDOW(pw, kernelWidth, strideWidth, padWidth, width, wStart, wEnd);

	float sum = 0.0f;
	for (int y = hStart; y < hEnd; y++)
		for (int x = wStart; x < wEnd; x++)
			sum += src[POOL_AT(nImages, width, height, s, x, y, c)];
	dest[i] = sum / (float) ((hEnd - hStart) * (wEnd - wStart));
}
