// Softmax over each depth slice (colsStride columns, one slice per blockIdx.x) of each row, as
// HardcoreMatrixCpu.softmaxi: exp(x - max) / sum. Works in place.
#include "reduce.cuh"

extern "C" __global__ void softmax(const float *src, int rows, int colsStride, float *dest) {
	const int r = ROW_INDEX;
	const bool valid = r < rows;
	const int col0 = blockIdx.x * colsStride;

	const float m = row_max(src, rows, r, valid, col0, colsStride);

	float sum = 0.0f;
	if (valid)
		FOR_LANE(c, colsStride) sum += expf(ELEM(src, rows, r, col0 + c) - m);
	sum = reduce_row(sum, SumOp());

	if (valid)
		FOR_LANE(c, colsStride) ELEM(dest, rows, r, col0 + c) = expf(ELEM(src, rows, r, col0 + c) - m) / sum;
}
