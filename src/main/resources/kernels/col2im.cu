// Inverse of im2col, as HardcoreMatrixCpu.col2im: every column value goes back to its pixel, and
// pixels under overlapping windows add up their values; values in the padding are dropped. Layouts
// as in im2col.cu. One thread per pixel gathers its values, in the order the CPU loop adds them
// (kernel row, then kernel column), and writes the pixel once, so dataIm needs no clearing.
#include "common.cuh"

extern "C" __global__ void col2im(int n, const float *dataCol, int height, int width, int channels, int patchH,
		int patchW, int padH, int padW, int strideH, int strideW, int heightCol, int widthCol, float *dataIm) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	const int c = i % channels;
	const int x = (i / channels) % width;
	const int y = i / channels / width;
	const int channelsCol = channels * patchH * patchW;

	float sum = 0.0f;
	for (int kh = 0; kh < patchH; kh++) {
		// Output row h of this kernel row covers y when h * strideH - padH + kh == y.
		const int hs = y + padH - kh;
		if (hs < 0 || hs % strideH != 0 || hs / strideH >= heightCol)
			continue;
		for (int kw = 0; kw < patchW; kw++) {
			const int ws = x + padW - kw;
			if (ws < 0 || ws % strideW != 0 || ws / strideW >= widthCol)
				continue;
			sum += ELEM(dataCol, channelsCol, (c * patchH + kh) * patchW + kw, (hs / strideH) * widthCol + ws / strideW);
		}
	}
	ELEM(dataIm, channels, c, y * width + x) = sum;
}
