// Logistic function 1 / (1 + e^-x), as HardcoreMatrixCpu.logistici.
#include "common.cuh"

TRANSFORM_KERNEL(transform_sigmoid, 1.0f / (expf(-x) + 1.0f))
