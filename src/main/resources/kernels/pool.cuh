// Helpers for the pooling kernels, launched by KernelRunner with one thread per element over a
// [width x height x channels x nImages] matrix: channel c, pixel (x, y) and image s are at
// ((c * height + y) * width + x) * nImages + s, the image index varying fastest.
#ifndef ADANN_POOL_CUH
#define ADANN_POOL_CUH

#include "common.cuh"

// Splits the element index i of a [width x height x channels x nImages] matrix.
#define POOL_SPLIT(i, nImages, width, height, s, x, y, c) \
	const int s = (i) % (nImages); \
	const int x = ((i) / (nImages)) % (width); \
	const int y = ((i) / (nImages) / (width)) % (height); \
	const int c = (i) / (nImages) / (width) / (height)

// Index of (x, y) in channel c of image s of such a matrix.
#define POOL_AT(nImages, width, height, s, x, y, c) ((((c) * (height) + (y)) * (width) + (x)) * (nImages) + (s))

// First pooled cell whose window, from p * stride - pad for k cells, covers input position x.
__device__ inline int pool_first(int x, int k, int stride, int pad) {
	return (x + pad < k) ? 0 : (x + pad - k) / stride + 1;
}

// One past the last pooled cell (of `pooled`) whose window covers input position x.
__device__ inline int pool_end(int x, int stride, int pad, int pooled) {
	return min((x + pad) / stride + 1, pooled);
}

// Window of pooled cell p along one axis, clipped to [0, size) as HardcoreMatrixCpu does: the
// end is clipped before the start is raised to 0, so it may end up empty or inverted.
#define POOL_WINDOW(p, k, stride, pad, size, start, end) \
	int start = (p) * (stride) - (pad); \
	const int end = min(start + (k), (size)); \
	start = max(start, 0)

#endif
