package com.synovia.nn.math.hardcore;

import static org.junit.Assert.assertTrue;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;

import org.junit.Test;

public class HardcoreMatrixFactoryTest {
	@Test
	public void withoutCudaTheBestGpuFallsBackToCpu() {
		MatrixFactory.cleanup();
		try {
			MatrixFactory.initialize(1L, -1);
			IMatrix m = MatrixFactory.getFactory().createMatrix(new int[] { 2, 1, 1, 3 }, 1f);
			assertTrue(m instanceof HardcoreMatrixCpu);
			m.free();
		} finally {
			MatrixFactory.cleanup();
		}
	}
}
