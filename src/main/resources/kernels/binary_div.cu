// (x * alpha) / y, as HardcoreMatrixCpu.divi.
#include "common.cuh"

BINARY_KERNEL(binary_div, (x * alpha) / y)
