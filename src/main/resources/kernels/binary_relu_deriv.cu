// ReLU derivative from the activations y: x * (y > 0 ? 1 : 0), as HardcoreMatrixCpu.reluDerivi; alpha is unused.
#include "common.cuh"

BINARY_KERNEL(binary_relu_deriv, x * (y > 0.0f ? 1.0f : 0.0f))
