// ELU with alpha: alpha * (e^x - 1) for negative x, x otherwise, as HardcoreMatrixCpu.elui.
#include "common.cuh"

SCALAR_KERNEL(scalar_elu, x < 0.0f ? alpha * (expf(x) - 1.0f) : x)
