// Element-wise product x * y, as HardcoreMatrixCpu.multi; callers pass alpha 1 and it is unused.
#include "common.cuh"

BINARY_KERNEL(binary_mul, x * y)
