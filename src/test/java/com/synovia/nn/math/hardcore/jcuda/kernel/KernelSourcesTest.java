/*
 * Kernel names come from the adann-cuda-kernels.properties resource: importFloat lists shared
 * source files, and kernelsFloat lists the kernels, each with a .cu resource under kernels/. One
 * test copies every source into a temporary folder, compiles the kernels with nvcc, and looks in
 * each kernel's PTX for an entry of that kernel's name; it is skipped when nvcc cannot be found.
 * The other test scans src/main/java for KernelLoader.get calls and requires every name found to
 * appear in kernelsFloat.
 */
package com.synovia.nn.math.hardcore.jcuda.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks the CUDA kernel sources KernelLoader loads: they compile with nvcc -ptx as
 * KernelLoader.compileKernels runs it, and they cover every kernel name the main sources use.
 */
public class KernelSourcesTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static Properties kernelProperties() throws IOException {
		Properties prop = new Properties();
		try (InputStream in = resource("adann-cuda-kernels.properties")) {
			prop.load(in);
		}
		return prop;
	}

	private static InputStream resource(String name) {
		// A missing resource fails the test with its name instead of returning null, so callers
		// can open the stream directly.
		InputStream in = KernelSourcesTest.class.getClassLoader().getResourceAsStream(name);
		assertNotNull("Missing resource " + name, in);
		return in;
	}

	private static List<String> kernelNames() throws IOException {
		// The value is split on commas with no trimming, so a space after a comma would become
		// part of the next name.
		return Arrays.asList(kernelProperties().getProperty("kernelsFloat").split(","));
	}

	private static String findNvcc() {
		// Searches each PATH entry for an executable nvcc, then one fixed location; null makes the
		// compile test skip.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			if (new File(dir, "nvcc").canExecute())
				return new File(dir, "nvcc").getPath();
		return new File("/usr/local/bin/nvcc").canExecute() ? "/usr/local/bin/nvcc" : null;
	}

	@Test
	public void kernelsCompileToTheirEntries() throws Exception {
		String nvcc = findNvcc();
		Assume.assumeTrue("nvcc not found", nvcc != null);

		File srcDir = mTmp.newFolder("kernels");
		File outDir = mTmp.newFolder("compiled_kernels");
		// The shared importFloat files are copied next to the kernels, so the include path given
		// to nvcc can find them.
		List<String> files = new ArrayList<String>(Arrays.asList(kernelProperties().getProperty("importFloat").split(",")));
		for (String kernel : kernelNames())
			files.add(kernel + ".cu");
		for (String file : files)
			try (InputStream in = resource("kernels/" + file)) {
				Files.write(new File(srcDir, file).toPath(), IOUtils.toByteArray(in));
			}

		// The command of KernelLoader.compileKernels on Linux.
		List<String> cmd = new ArrayList<String>(Arrays.asList(nvcc, "-Xcompiler", "-rdynamic", "-lineinfo",
				"--include-path", srcDir.getPath() + File.separator, "-ptx"));
		for (String kernel : kernelNames())
			cmd.add(new File(srcDir, kernel + ".cu").getPath());
		cmd.addAll(Arrays.asList("--output-directory", outDir.getPath()));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so nvcc cannot block on a full pipe, and the
		// text becomes the failure message.
		String output = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
		assertEquals("nvcc failed:\n" + output, 0, process.waitFor());

		for (String kernel : kernelNames()) {
			String ptx = new String(Files.readAllBytes(new File(outDir, kernel + ".ptx").toPath()), StandardCharsets.UTF_8);
			// The pattern needs .entry, the whole name and an opening parenthesis, so a prefix
			// does not match; for example, soft would not match an entry softmax(.
			assertTrue(kernel + ".ptx has no entry " + kernel,
					Pattern.compile("\\.entry\\s+" + kernel + "\\s*\\(").matcher(ptx).find());
		}
	}

	@Test
	public void everyKernelUsedIsListed() throws Exception {
		// Only calls with a literal lowercase name in double quotes are found; names built at run
		// time are not seen.
		Pattern call = Pattern.compile("KernelLoader\\.get\\(\"([a-z_0-9]+)\"\\)");
		TreeSet<String> used = new TreeSet<String>();
		try (Stream<Path> paths = Files.walk(Paths.get("src", "main", "java"))) {
			// The cast turns the stream's iterator into an Iterable for the loop; Files.walk
			// starts from src/main/java relative to the working directory.
			for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = call.matcher(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
				while (m.find())
					used.add(m.group(1));
			}
		}

		// Stops a scan that found nothing, for example from another working directory, from
		// passing with an empty set.
		assertTrue("No KernelLoader.get calls found", !used.isEmpty());
		used.removeAll(kernelNames());
		assertTrue("Kernels used but not listed: " + used, used.isEmpty());
	}
}
