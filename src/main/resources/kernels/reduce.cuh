// Row reductions for kernels launched by KernelRunner with getKernelConfigWithColStride (or the
// same layout in sumColumns): threadIdx.y picks a row within the block, rows run down the grid in
// y, the threadIdx.x lanes of a row share its columns, and the dynamic shared memory holds one
// float per thread.
#ifndef ADANN_REDUCE_CUH
#define ADANN_REDUCE_CUH

#include "common.cuh"

// Row (sample) handled by this thread.
#define ROW_INDEX ((int) (blockIdx.y * blockDim.y + threadIdx.y))

// Loops c over this lane's share of [0, count).
#define FOR_LANE(c, count) for (int c = threadIdx.x; c < (count); c += blockDim.x)

struct SumOp {
	__device__ float operator()(float a, float b) const { return a + b; }
};

// fmaxf/fminf skip NaN, so a NaN only wins when all values are NaN.
struct MaxOp {
	__device__ float operator()(float a, float b) const { return fmaxf(a, b); }
};

struct MinOp {
	__device__ float operator()(float a, float b) const { return fminf(a, b); }
};

// Combines v over the blockDim.x lanes of this thread's row and returns the result to every lane.
// Every thread of the block must call it, including those past the last row (pass the op's
// identity). blockDim.x need not be a power of two.
template <class Op>
__device__ float reduce_row(float v, Op op) {
	extern __shared__ float sdata[];
	float *row = sdata + threadIdx.y * blockDim.x;
	row[threadIdx.x] = v;
	__syncthreads();
	// Smallest power of two >= blockDim.x, halved: lanes [s, blockDim.x) fold onto [0, s) first.
	for (unsigned int s = (1u << (32 - __clz(blockDim.x - 1))) / 2; s > 0; s >>= 1) {
		if (threadIdx.x < s && threadIdx.x + s < blockDim.x)
			row[threadIdx.x] = op(row[threadIdx.x], row[threadIdx.x + s]);
		__syncthreads();
	}
	const float result = row[0];
	// Nobody overwrites row[0] in a following reduction before everyone has read it.
	__syncthreads();
	return result;
}

// Maximum of the colsStride columns from col0 of row r (NaN skipped), returned to every lane of
// the row. Every thread of the block must call it, as reduce_row; valid is false past the last row.
__device__ inline float row_max(const float *src, int rows, int r, bool valid, int col0, int colsStride) {
	float m = -INFINITY;
	if (valid)
		FOR_LANE(c, colsStride) m = fmaxf(m, ELEM(src, rows, r, col0 + c));
	return reduce_row(m, MaxOp());
}

#endif
