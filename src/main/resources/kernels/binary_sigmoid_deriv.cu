// Logistic derivative from the activations y: x * ((1 - y) * y), as HardcoreMatrixCpu.logisticDerivi; alpha is unused.
#include "common.cuh"

BINARY_KERNEL(binary_sigmoid_deriv, x * ((1.0f - y) * y))
