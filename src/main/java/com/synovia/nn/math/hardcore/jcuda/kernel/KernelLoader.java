/*
 * Copies the CUDA import files and kernel sources named in a classpath properties file into the
 * temp directory, obtains PTX for each kernel, and keeps one KernelLauncher per kernel name in a
 * single shared instance. load builds that instance, get builds it on demand and looks kernels up
 * by name, and unload deletes the extracted files and drops the instance. Cached PTX in the temp
 * compiled_kernels directory is tried first unless caching is turned off, and nvcc is run only
 * when that fails, with up to three compile-and-load attempts.
 */
package com.synovia.nn.math.hardcore.jcuda.kernel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jcuda.utils.KernelLauncher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal class to handle loading of kernels
 *
 */
public class KernelLoader {
	private static final Logger LOG = LoggerFactory.getLogger(KernelLoader.class);

	/**
	 * Read without a lock in get and unload, so volatile makes a completed load visible to those
	 * threads.
	 */
	private static volatile KernelLoader sInstance;

	private static final String FLOAT_IMPORT_LIST = "importFloat";
	private static final String FLOAT_KERNELS_LIST = "kernelsFloat";
	private static final String CACHE_COMPILED = "cacheCompiledPtx";

	/**
	 * Absolute paths of the extracted sources and imports, which unload deletes; compiled PTX is
	 * not listed, so it stays on disk for the cache.
	 */
	private List<String> mLoadedFiles = new ArrayList<String>();
	/**
	 * Keyed by kernel name from the properties file; it is set once loadKernels succeeds.
	 */
	private Map<String, KernelLauncher> mLaunchers;

	private KernelLoader() {

	}

	/**
	 * Creates the instance on first call only, one thread at a time; it is kept only once its
	 * kernels are loaded, so a failed load is tried again on the next call.
	 */
	public static synchronized void load() {
		if (sInstance == null) {
			KernelLoader loader = new KernelLoader();

			loader.loadKernels();
			sInstance = loader;
		}
	}

	public static void unload() {
		if (sInstance != null) {
			sInstance.deleteLoadedFiles();

			sInstance = null;
		}
	}

	public static KernelLauncher get(String sKernelName) {
		if (sInstance == null)
			load();

		// An unknown name raises an exception instead of returning null.
		if (!sInstance.mLaunchers.containsKey(sKernelName))
			throw new IllegalArgumentException("Couldn't find kernel " + sKernelName);

		return sInstance.mLaunchers.get(sKernelName);
	}

	private void deleteLoadedFiles() {
		for (String sFile : mLoadedFiles) {
			File outFile = new File(sFile);
			try {
				// A false result from delete is only logged, so the remaining files are still
				// tried.
				if (!outFile.delete())
					LOG.info("Couldn't delete " + sFile);
			} catch (Exception ex) {
				LOG.error("Couldn't delete " + sFile, ex);
			}
		}
	}

	private void loadKernels() {
		Properties prop = new Properties();
		String propFileName = "adann-cuda-kernels.properties";

		// A missing properties resource is not treated as an error here; prop just stays empty.
		try (InputStream inputStream = KernelLoader.class.getClassLoader().getResourceAsStream(propFileName)) {
			if (inputStream != null) {
				prop.load(inputStream);
			}

		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		String sImports = prop.getProperty(FLOAT_IMPORT_LIST);
		String sKernels = prop.getProperty(FLOAT_KERNELS_LIST);

		// load in the cached ptx by default
		boolean cache = Boolean.parseBoolean(prop.getProperty(CACHE_COMPILED, "true"));
		try {
			// Imports are copied under their listed names, and kernels gain a .cu suffix; both
			// land under the temp kernels directory that sSourceDir names below.
			mLoadedFiles.addAll(extractFiles(sImports.split(","), ""));
			mLoadedFiles.addAll(extractFiles(sKernels.split(","), ".cu"));

		} catch (IOException ex) {
			LOG.error("Can't load imports", ex);
			throw new IllegalArgumentException("Couldn't load imports");
		}

		String tmpDir = System.getProperty("java.io.tmpdir");

		String sSourceDir = tmpDir + File.separator + "kernels";
		String sKernelDir = tmpDir + File.separator + "compiled_kernels";

		// if cache and load failed, compile the kernels
		mLaunchers = loadAndCompile(sSourceDir, sKernels.split(","), sKernelDir, cache);

		// A null map means the cache missed and every compile attempt failed.
		if (mLaunchers == null) {
			throw new RuntimeException("Couldn't load kernels");
		}
	}

	private Map<String, KernelLauncher> loadAndCompile(String sSourceDir, String[] kernelNames, String sKernelDir, boolean cache) {
		Map<String, KernelLauncher> launchers = null;
		// A full cache hit skips the compile loop entirely.
		if (cache)
			launchers = loadKernelLauncher(sKernelDir, kernelNames);

		int retries = 0;
		// An IOException from nvcc or a null map from loading both lead to another attempt, up to
		// three in all.
		while (retries < 3 && launchers == null) {
			try {
				LOG.info("Going to compile the kernels, this might take a few seconds...");
				compileKernels(sSourceDir, kernelNames, sKernelDir);
				launchers = loadKernelLauncher(sKernelDir, kernelNames);
			} catch (IOException ex) {
				LOG.error("Error loading kernels", ex);

				launchers = null;
			}

			retries++;
		}

		return launchers;
	}

	private Map<String, KernelLauncher> loadKernelLauncher(String sKernelDir, String[] kernelNames) {
		Map<String, KernelLauncher> mapKernels = new HashMap<String, KernelLauncher>();

		for (String module : kernelNames) {
			LOG.info("Loading " + module);
			// The PTX file and the function loaded from it both use the module name.
			String path = sKernelDir + File.separator + module + ".ptx";
			try {
				KernelLauncher launch = KernelLauncher.load(path, module);
				mapKernels.put(module, launch);
			} catch (Exception e) {
				LOG.error("Couldn't load kernel: " + path, e);
				// One missing kernel discards the whole map, so the caller recompiles everything.
				return null;
			}
		}

		return mapKernels;
	}

	private void compileKernels(String sSourceDir, String[] kernelNames, String sKernelDir) throws IOException {
		// One argument per entry, so paths with spaces stay whole.
		List<String> lsCommand = new ArrayList<String>();
		// The host-compiler flag depends on the operating system.
		if (SystemUtils.IS_OS_WINDOWS) {
			lsCommand.addAll(Arrays.asList("nvcc", "-Xcompiler", "/Zi"));
		} else if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
			lsCommand.addAll(Arrays.asList("nvcc", "-Xcompiler", "-rdynamic"));
		}

		lsCommand.add("-lineinfo");

		// Lets the kernel sources find the extracted import files in the same directory.
		lsCommand.addAll(Arrays.asList("--include-path", sSourceDir + File.separator));

		File kernelDir = new File(sKernelDir);
		if (!kernelDir.exists())
			if (!kernelDir.mkdirs())
				throw new IOException("Couldn't create " + kernelDir.getAbsolutePath());

		lsCommand.add("-ptx");
		// All kernels are compiled in one nvcc run, each .cu producing a .ptx of the same base
		// name in the output directory.
		for (String sKernel : kernelNames)
			lsCommand.add(sSourceDir + File.separator + sKernel + ".cu");

		lsCommand.addAll(Arrays.asList("--output-directory", kernelDir.getAbsolutePath()));

		Process process = Runtime.getRuntime().exec(lsCommand.toArray(new String[0]));
		// Both streams are read to the end before waiting for the exit code.
		String errorMessage = new String(IOUtils.toByteArray(process.getErrorStream()));
		String outputMessage = new String(IOUtils.toByteArray(process.getInputStream()));
		int exitValue = 0;

		try {
			exitValue = process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and reports the interruption as an IOException, so the
			// retry loop in loadAndCompile handles it.
			Thread.currentThread().interrupt();
			LOG.error("Couldn't finish compiling kernels", e);
			throw new IOException("Interrupted while waiting for nvcc output", e);
		}

		if (exitValue == 0) {
			LOG.info("Successfully compiled CUDA kernels");
		} else {
			LOG.info("Unable to compile CUDA kernels");
			LOG.info("nvcc exitValue " + exitValue);
			LOG.info("error message:\n" + errorMessage);
			LOG.info("output message:\n" + outputMessage);
			// nvcc's stderr travels in the exception as well as in the log.
			throw new IOException("Could not create .ptx files: " + errorMessage);
		}
	}

	private List<String> extractFiles(String[] lsFiles, String postFix) throws IOException {
		String tmpDir = System.getProperty("java.io.tmpdir");

		List<String> lsResults = new ArrayList<String>();

		for (String s : lsFiles) {
			// The same kernels/ relative path is used for the classpath resource and for the copy
			// under the temp directory.
			String file = "kernels/" + s + postFix;

			InputStream inputStream = KernelLoader.class.getClassLoader().getResourceAsStream(file);
			if (inputStream == null) {
				throw new IllegalStateException("Couldn't find " + file);
			}

			File outFile = new File(tmpDir, file);
			if (!outFile.getParentFile().exists())
				if (!outFile.getParentFile().mkdirs())
					throw new IOException("Couldn't create " + outFile.getParent());

			// Any earlier copy is removed and recreated, so each load writes fresh content.
			if (outFile.exists())
				if (!outFile.delete())
					throw new IOException("Couldn't remove file: " + outFile.getAbsolutePath());

			if (!outFile.createNewFile())
				throw new IOException("Couldn't create file " + outFile.getAbsolutePath());

			// Listing the resource stream here closes it along with the file.
			try (InputStream in = inputStream;
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
				IOUtils.copy(in, bos);

				bos.flush();
			}

			lsResults.add(outFile.getAbsolutePath());
		}

		return lsResults;
	}

}
