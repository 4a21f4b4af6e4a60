// Sets every element of dest to scalar (JCudaUtil.fillDevicePointer); src and alpha are unused.
#include "common.cuh"

extern "C" __global__ void scalar_set(const float *src, int n, float alpha, float scalar, float *dest) {
	const int i = GRID_INDEX;
	if (i < n)
		dest[i] = scalar;
}
