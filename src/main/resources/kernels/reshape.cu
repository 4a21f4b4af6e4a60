// Moves element i of the row-major order (row i / cols, column i % cols) of src, with nldSrc
// columns, to the same position of dest, with nldDest columns, as HardcoreMatrixCpu.reshape does
// when the sample count changes. Both are column-major with n / cols rows; src must not overlap
// dest.
#include "common.cuh"

extern "C" __global__ void reshape(int n, float *dest, int nldDest, const float *src, int nldSrc) {
	const int i = GRID_INDEX;
	if (i < n)
		ELEM(dest, n / nldDest, i / nldDest, i % nldDest) = ELEM(src, n / nldSrc, i / nldSrc, i % nldSrc);
}
