// alpha * x + scalar (alpha -1, scalar 1 gives 1 - x).
#include "common.cuh"

SCALAR_KERNEL(scalar_add, MUL_RN(alpha, x) + scalar)
