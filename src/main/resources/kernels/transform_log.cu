// Natural log with values below TINY raised to TINY first, so log never sees zero or less.
// HardcoreMatrixCpu.crossEntropy instead shifts the whole matrix by TINY - min when min < TINY,
// which an element-wise kernel cannot do; both give log(TINY) for 0 and agree for values well
// above TINY.
#include "common.cuh"

TRANSFORM_KERNEL(transform_log, logf(x < TINY ? TINY : x))
