// Hyperbolic tangent, as HardcoreMatrixCpu.tanhi.
#include "common.cuh"

TRANSFORM_KERNEL(transform_tanh, tanhf(x))
