// max(x, scalar), a NaN x staying NaN as with Math.max (relui, and the max(flagSum, 1) guards); alpha is unused.
#include "common.cuh"

SCALAR_KERNEL(scalar_max, x < scalar ? scalar : x)
