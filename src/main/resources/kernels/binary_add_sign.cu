// x + alpha * sign(y), sign(0) and sign(NaN) being 0, as HardcoreMatrixCpu.addSigni.
#include "common.cuh"

BINARY_KERNEL(binary_add_sign, x + alpha * (y > 0.0f ? 1.0f : (y < 0.0f ? -1.0f : 0.0f)))
