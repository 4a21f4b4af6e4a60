// 1 where x > scalar, else 0, as HardcoreMatrixCpu.greaterThani; alpha is unused.
#include "common.cuh"

SCALAR_KERNEL(scalar_gt, x > scalar ? 1.0f : 0.0f)
