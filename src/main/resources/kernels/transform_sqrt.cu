// Square root, as HardcoreMatrixCpu.sqrti.
#include "common.cuh"

TRANSFORM_KERNEL(transform_sqrt, sqrtf(x))
