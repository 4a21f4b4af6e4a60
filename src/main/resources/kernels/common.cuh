// Shared helpers for the adann float kernels. Matrices are column-major with one row per
// sample, as in HardcoreMatrixGpu: element (row r, column c) of a matrix with `rows` rows is at
// c * rows + r.
#ifndef ADANN_COMMON_CUH
#define ADANN_COMMON_CUH

// Floor applied before a log, as HardcoreMatrixCpu.TINY, so log never sees zero or less.
#define TINY 1.e-30f

// Element (row r, column c) of the column-major matrix p with `rows` rows.
#define ELEM(p, rows, r, c) ((p)[(c) * (rows) + (r)])

// Global index of this thread in a one-dimensional launch.
#define GRID_INDEX ((int) (blockIdx.x * blockDim.x + threadIdx.x))

// KernelRunner.transform1D: dest[i] = expr, with x = src[i].
#define TRANSFORM_KERNEL(name, expr) \
	extern "C" __global__ void name(const float *src, int n, float *dest) { \
		const int i = GRID_INDEX; \
		if (i < n) { \
			const float x = src[i]; \
			dest[i] = (expr); \
		} \
	}

// KernelRunner.scalarMap1D: dest[i] = expr, with x = src[i] and the launch's alpha and scalar.
#define SCALAR_KERNEL(name, expr) \
	extern "C" __global__ void name(const float *src, int n, float alpha, float scalar, float *dest) { \
		const int i = GRID_INDEX; \
		if (i < n) { \
			const float x = src[i]; \
			dest[i] = (expr); \
		} \
	}

// KernelRunner.binaryTransform1D: dest[i] = expr, with x = src1[i], y = src2[i] and alpha.
#define BINARY_KERNEL(name, expr) \
	extern "C" __global__ void name(const float *src1, int n, const float *src2, float alpha, float *dest) { \
		const int i = GRID_INDEX; \
		if (i < n) { \
			const float x = src1[i]; \
			const float y = src2[i]; \
			dest[i] = (expr); \
		} \
	}

// x * y rounded before any following add, as in Java: nvcc would otherwise fuse a * b + c.
#define MUL_RN(x, y) __fmul_rn((x), (y))

#endif
