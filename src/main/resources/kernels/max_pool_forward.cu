// Max pooling, as HardcoreMatrixCpu.maxPool: one thread per pooled cell takes the maximum of its
// window (clipped to the image, see POOL_WINDOW), the first one in row-major order on ties, and
// writes it to maxs and its position y * width + x to maxIdx; a window covering no pixel keeps
// -FLT_MAX and -1, the values the caller presets.
#include <float.h>
#include "pool.cuh"

extern "C" __global__ void max_pool_forward(int n, const float *src, int channels, int nImages, int height, int width,
		int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth, int strideHeight, int strideWidth,
		int padHeight, int padWidth, float *maxs, float *maxIdx) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	POOL_SPLIT(i, nImages, pooledWidth, pooledHeight, s, pw, ph, c);
	POOL_WINDOW(ph, kernelHeight, strideHeight, padHeight, height, hStart, hEnd);
	POOL_WINDOW(pw, kernelWidth, strideWidth, padWidth, width, wStart, wEnd);

	float best = -FLT_MAX;
	int bestIdx = -1;
	for (int y = hStart; y < hEnd; y++) {
		for (int x = wStart; x < wEnd; x++) {
			const float v = src[POOL_AT(nImages, width, height, s, x, y, c)];
			if (v > best) {
				best = v;
				bestIdx = y * width + x;
			}
		}
	}
	maxs[i] = best;
	maxIdx[i] = (float) bestIdx;
}
