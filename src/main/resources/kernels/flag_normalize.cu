// Multiplies depth slice d (blockIdx.x) of row r by flag[r, d] and divides by max(flagSum[r], 1),
// as HardcoreMatrixCpu.flagNormalize. flag is 1 x 1 x depth x rows, flagSum 1 x 1 x 1 x rows.
#include "reduce.cuh"

extern "C" __global__ void flag_normalize(const float *src, int rows, int colsStride, const float *flag,
		const float *flagSum, float *dest) {
	const int r = ROW_INDEX;
	if (r >= rows)
		return;

	const int col0 = blockIdx.x * colsStride;
	const float f = ELEM(flag, rows, r, blockIdx.x);
	const float s = fmaxf(flagSum[r], 1.0f);
	FOR_LANE(c, colsStride) ELEM(dest, rows, r, col0 + c) = (ELEM(src, rows, r, col0 + c) * f) / s;
}
