// tanh derivative from the activations y: x * (1 - y * y), as HardcoreMatrixCpu.tanhDerivi; alpha is unused.
#include "common.cuh"

BINARY_KERNEL(binary_tanh_deriv, x * (1.0f - MUL_RN(y, y)))
