// Column buffer for convolution, as HardcoreMatrixCpu.im2col. dataIm is width x height x 1 x
// channels (pixel (x, y) of channel c at column y * width + x, row c); dataCol is widthCol x
// heightCol x 1 x (channels * kernelH * kernelW), row (c * kernelH + kh) * kernelW + kw holding, at
// column h * widthCol + w, pixel (w * strideW - padW + kw, h * strideH - padH + kh) of channel c,
// or 0 in the padding. One thread per (channel, output position) writes its kernelH * kernelW rows.
#include "common.cuh"

extern "C" __global__ void im2col(int n, const float *dataIm, int channels, int height, int width, int kernelH,
		int kernelW, int padH, int padW, int strideH, int strideW, int heightCol, int widthCol, float *dataCol) {
	const int i = GRID_INDEX;
	if (i >= n)
		return;

	const int c = i % channels;
	const int w = (i / channels) % widthCol;
	const int h = i / channels / widthCol;
	const int channelsCol = channels * kernelH * kernelW;
	const int colCol = h * widthCol + w;

	for (int kh = 0; kh < kernelH; kh++) {
		const int y = h * strideH - padH + kh;
		for (int kw = 0; kw < kernelW; kw++) {
			const int x = w * strideW - padW + kw;
			const bool inside = y >= 0 && y < height && x >= 0 && x < width;
			ELEM(dataCol, channelsCol, (c * kernelH + kh) * kernelW + kw, colCol) =
					inside ? ELEM(dataIm, channels, c, y * width + x) : 0.0f;
		}
	}
}
