// Column sums for KernelRunner.sumColumns: the columns come in groups of colsStride, and output
// column o (blockIdx.x) is the sum, row by row, of columns g * colsStride + k + j * colStep for
// j < colsStride / colStep, with g = o / colStep and k = o % colStep. colStep 1 sums whole groups
// (one block per group); colStep > 1 sums every colStep-th column of a single group.
#include "reduce.cuh"

extern "C" __global__ void sum_columns(const float *src, int rows, int colsStride, int colStep, float *dest) {
	const int r = ROW_INDEX;
	const bool valid = r < rows;
	const int o = blockIdx.x;
	const int col0 = (o / colStep) * colsStride + o % colStep;

	float sum = 0.0f;
	if (valid)
		FOR_LANE(j, colsStride / colStep) sum += ELEM(src, rows, r, col0 + j * colStep);
	sum = reduce_row(sum, SumOp());

	if (valid && threadIdx.x == 0)
		ELEM(dest, rows, r, o) = sum;
}
