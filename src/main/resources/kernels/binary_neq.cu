// 1 where x != y, else 0 (counting argmax mismatches); alpha is unused.
#include "common.cuh"

BINARY_KERNEL(binary_neq, x != y ? 1.0f : 0.0f)
