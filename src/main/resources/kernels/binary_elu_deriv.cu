// ELU derivative from the activations y: x * (y + alpha) where y < 0, x otherwise, as HardcoreMatrixCpu.eluDerivi.
#include "common.cuh"

BINARY_KERNEL(binary_elu_deriv, y < 0.0f ? x * (y + alpha) : x)
