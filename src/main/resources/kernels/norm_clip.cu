// Scales each row by threshold / max(norm, threshold), its L2 norm taken over the whole row, as
// HardcoreMatrixCpu.normClipi (a zero row stays zero). The caller launches one block
// column per depth slice; only the first works, over all gridDim.x * colsStride columns, so that
// no block reads a column another has already rescaled in place.
#include "reduce.cuh"

extern "C" __global__ void norm_clip(const float *src, int rows, int colsStride, float threshold, float *dest) {
	if (blockIdx.x != 0)
		return;

	const int r = ROW_INDEX;
	const bool valid = r < rows;
	const int cols = gridDim.x * colsStride;

	float sum = 0.0f;
	if (valid)
		FOR_LANE(c, cols) {
			const float x = ELEM(src, rows, r, c);
			sum += MUL_RN(x, x);
		}
	sum = reduce_row(sum, SumOp());

	const float norm = sqrtf(sum);
	const float scale = threshold / fmaxf(norm, threshold);
	if (valid)
		FOR_LANE(c, cols) ELEM(dest, rows, r, c) = ELEM(src, rows, r, c) * scale;
}
