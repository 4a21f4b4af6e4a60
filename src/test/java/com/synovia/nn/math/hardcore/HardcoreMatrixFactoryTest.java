/*
 * Checks the matrix factory where CUDA is missing: asking for the best GPU yields CPU matrices,
 * and a kernel that fails to load fails the same way when it is requested again.
 */
package com.synovia.nn.math.hardcore;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HardcoreMatrixFactoryTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void withoutCudaTheBestGpuFallsBackToCpu() {
		// Cleanup before and after stops the global factory state from leaking into other tests.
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

	@Test
	public void kernelsThatFailToLoadAreTriedAgain() throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// Files written under java.io.tmpdir during the loads land in the test's own folder; the
		// old value is put back in finally.
		System.setProperty("java.io.tmpdir", mTmp.getRoot().getPath());
		try {
			// without CUDA no kernel loads; each call tries again and fails the same way
			for (int i = 0; i < 2; i++) {
				try {
					KernelLoader.get("softmax");
					fail("loaded without CUDA");
				} catch (LinkageError expected) {
				}
			}
		} finally {
			System.setProperty("java.io.tmpdir", tmpDir);
		}
	}
}
