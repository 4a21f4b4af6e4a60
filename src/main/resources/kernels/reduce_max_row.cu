// Index (0 .. colsStride - 1) of the maximum in each depth slice (one per blockIdx.x) of each
// row, as HardcoreMatrixCpu.argMaxRow: the first one on ties, NaN skipped, -1 if all are NaN.
// dest is 1 x 1 x depth x rows.
#include "reduce.cuh"

extern "C" __global__ void reduce_max_row(const float *src, int rows, int colsStride, float *dest) {
	const int r = ROW_INDEX;
	const bool valid = r < rows;
	const int col0 = blockIdx.x * colsStride;

	const float m = row_max(src, rows, r, valid, col0, colsStride);

	// Shared memory holds one float per thread, so the index is a second reduction: the smallest
	// column holding the maximum, colsStride where none does.
	float first = (float) colsStride;
	if (valid)
		FOR_LANE(c, colsStride) {
			if (ELEM(src, rows, r, col0 + c) == m) {
				first = (float) c;
				break;
			}
		}
	first = reduce_row(first, MinOp());

	if (valid && threadIdx.x == 0)
		ELEM(dest, rows, r, blockIdx.x) = first < colsStride ? first : -1.0f;
}
