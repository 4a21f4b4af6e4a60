// 1 where x > y, else 0 (randBernoullii: x the probabilities, y uniform draws); alpha is unused.
#include "common.cuh"

BINARY_KERNEL(binary_gt, x > y ? 1.0f : 0.0f)
