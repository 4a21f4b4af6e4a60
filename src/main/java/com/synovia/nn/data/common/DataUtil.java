/*
 * Static helpers for loading data: listing files whose names match a regex, turning a proto
 * dimension list into a fixed-length int array, reading images (and, if asked, resizing them to a
 * target size and writing the result back over the source file), and cutting fixed-size crops from
 * an image. Both sampling methods pick crop origins, then call getSample, which unpacks ARGB
 * pixels into channel-by-channel floats from 0 to 1. The crops go to MatrixFactory with the shape
 * width, height, channels, sample count.
 */
package com.synovia.nn.data.common;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jblas.util.Random;
import org.slf4j.Logger;

public class DataUtil {

	/**
	 * The template is a regular expression matched against bare file names in one folder; no match
	 * gives an empty array, while a folder that can't be listed gives an exception.
	 */
	public static File[] getFiles(String basePath, String fileTemplate) {
		File startingDir = null;
		if (basePath != null && basePath.length() > 0) {
			startingDir = new File(basePath);
		}
		else {
			// Without a base path the template is a full path: its folder is listed, and its last
			// part is the pattern for the names there.
			startingDir = Paths.get(fileTemplate).getParent().toFile();
			fileTemplate = Paths.get(fileTemplate).getFileName().toString();
		}
		
		File[] files = startingDir.listFiles((FilenameFilter) new RegexFileFilter(fileTemplate));
		if (files == null) {
			throw new IllegalArgumentException("Couldn't list the files in " + startingDir);
		}
		// listFiles gives no set order, so sorting by absolute path keeps the file order, and so
		// the order of the data read from the files, the same from run to run.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
			}
		});
		
		return files;
	}
	
    /**
     * Pads the result to maxDim entries with 1s, so [28, 28] with maxDim 3 becomes [28, 28, 1]; a
     * zero dimension is accepted and only negatives are rejected.
     */
    public static int[] readProtoDataDimensions(List<Long> lsDimensions, int maxDim, String channelName) {
    	if (lsDimensions.size() < 1 || lsDimensions.size() > maxDim) {
    		throw new IllegalArgumentException(String.format("Dimensions of data channel %s: only accept between 1 and %d dimensions", channelName, maxDim));
    	}
    	
    	int[] dimensions = new int[maxDim];
    	Arrays.fill(dimensions, 1);
    	for (int i = 0; i < lsDimensions.size(); i++) {
    		long n = lsDimensions.get(i);
    		if (n < 0) {    			
    			throw new IllegalArgumentException(String.format("Invalid dimension: %d of data channel %s", n, channelName));
    		}
    		dimensions[i] = (int)n;
    	}
    	return dimensions;
    }
    

    /**
     * imgSize[0] is the width and imgSize[1] the height; each failure path logs and returns null,
     * so callers must check for null.
     */
    public static BufferedImage readImage(String sPath, int[] imgSize, boolean resize, Logger log) {
		File imgPath = new File(sPath);
		BufferedImage bufferedImage;
		try {
			bufferedImage = ImageIO.read(imgPath);
		} catch (IOException ioe) {
			log.info(String.format("Couldn't read image at %s", sPath), ioe);
			return null;
		}
		if (bufferedImage == null) {
			log.info(String.format("No image reader could decode %s. Going to ignore this file", sPath));
			return null;
		}
		if (bufferedImage.getWidth() != imgSize[0] || bufferedImage.getHeight() != imgSize[1]) {
			if (!resize) {
				log.info(String.format("Image file %s have size %d x %d, expected %d x %d. Going to ignore this file", 
							sPath, bufferedImage.getWidth(), bufferedImage.getHeight(), 
							imgSize[0], imgSize[1]));
				return null;
			}
			log.info(String.format("Image file %s of size %d x %d, going to resize to %d x %d", 
					sPath, bufferedImage.getWidth(), bufferedImage.getHeight(),
					imgSize[0], imgSize[1]));
			
			bufferedImage = resizeImage(bufferedImage, imgSize);
			
			
			//save the resized image back
			try {
				// Overwriting the source means later reads of the same file find it at the
				// expected size; a failed write is only logged and the resized image is still
				// returned.
				ImageIO.write(bufferedImage, FilenameUtils.getExtension(sPath), imgPath);
			} catch (IOException ioe) {
				log.info(String.format("Unable to write the resized image of %s", sPath), ioe);
			}			
		}
		return bufferedImage;
    }

    private static BufferedImage resizeImage(BufferedImage img, int[] imgSize) {
    	// The new image keeps the source image type (ARGB for a custom type, which can't be
    	// created); the white fill shows through only where the scaled source has transparency.
    	BufferedImage imgResized = new BufferedImage(imgSize[0], imgSize[1],
    			img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
    	Graphics2D graphics = imgResized.createGraphics();
    	graphics.setBackground(Color.WHITE);
    	graphics.setPaint(Color.WHITE);
    	// The fill must come before drawImage, or the transparent parts of the source would leave
    	// the new image's default pixels.
    	graphics.fillRect(0, 0, imgSize[0], imgSize[1]);
    	graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    	graphics.drawImage(img, 0, 0, imgSize[0], imgSize[1], null);
    	graphics.dispose();
    	
    	return imgResized;
    }
    
	/**
	 * Crop origins are the four corners and then the centre, in that order, so nSamples n takes
	 * the first n of them. For a 256 x 256 image and 224 x 224 crops, the origins are (0,0),
	 * (32,0), (0,32), (32,32), (16,16).
	 */
	public static IDataArray sampleImageAlexNet(BufferedImage img, int channels, int[] sampleSize, int nSamples) {
		if (nSamples > 5) {
			throw new IllegalArgumentException("Invalid number of samples");
		}
		float[][] arrFloats = new float[nSamples][];
		
		int[] arr = new int[sampleSize[0] * sampleSize[1]];
		float[] arrSample = new float[sampleSize[0] * sampleSize[1] * channels];
		
		for (int i = 0; i < nSamples; i++) {
			int startX, startY;
			switch(i) {
			case 0:
				startX = 0; startY = 0;
				break;
			case 1:
				startX = img.getWidth() - sampleSize[0]; startY = 0;
				break;
			case 2:
				startX = 0; startY = img.getHeight() - sampleSize[1];
				break;
			case 3:
				startX = img.getWidth() - sampleSize[0]; startY = img.getHeight() - sampleSize[1];
				break;
			case 4:
				startX = (img.getWidth() - sampleSize[0]) / 2; startY = (img.getHeight() - sampleSize[1]) / 2;
				break;
			default:
				throw new IllegalArgumentException("Invalid");
			}
			
			// get the samples
			getSample(img, channels, startX, startY, sampleSize[0], sampleSize[1], arr, arrSample);
			// arrSample is reused on every pass, so each crop must be copied; without the clone
			// every entry would share one array and hold the last crop.
			arrFloats[i] = arrSample.clone();
		}
		
		return MatrixFactory.getFactory().createDataArray(arrFloats, new int[]{ sampleSize[0], sampleSize[1], channels, nSamples });
	}

	public static IDataArray sampleImageRandom(BufferedImage img, int channels, int[] sampleSize, int nSamples) {
		float[][] arrFloats = new float[nSamples][];
		
		int[] arr = new int[sampleSize[0] * sampleSize[1]];
		float[] arrSample = new float[sampleSize[0] * sampleSize[1] * channels];
		
		// A start of 0 up to maxWidth keeps the crop inside the image; an image of the sample's
		// size has the one start 0.
		int maxWidth = img.getWidth() - sampleSize[0];
		int maxHeight = img.getHeight() - sampleSize[1];
		
		for (int i = 0; i < nSamples; i++) {
			// nextInt(maxWidth + 1) returns 0 to maxWidth inclusive: a 32-wide image with 28-wide
			// samples gives starts 0 to 4.
			int startX = Random.nextInt(maxWidth + 1);
			int startY = Random.nextInt(maxHeight + 1);

			// get the samples
			getSample(img, channels, startX, startY, sampleSize[0], sampleSize[1], arr, arrSample);
			arrFloats[i] = arrSample.clone();
		}
		
		return MatrixFactory.getFactory().createDataArray(arrFloats, new int[]{ sampleSize[0], sampleSize[1], channels, nSamples });
	}
	
	/**
	 * get a sub-image from the main image;
	 * @param img
	 * @param channels
	 * @param startX 0-based
	 * @param startY 0-based
	 * @param w
	 * @param h
	 * @param arr buffer to get the pixels, must have at least (w * h) elems
	 * @param arrSample array to copy to, must have at least (w * h * channels) elements
	 */
	private static void getSample(BufferedImage img, int channels,
			int startX, int startY, int w, int h,
			int[] arr, float[] arrSample) {

		// With scansize w, the pixel at (x, y) of the crop lands at arr[y * w + x], in the default
		// ARGB form whatever the image type.
		img.getRGB(startX, startY, w, h, arr, 0, w);
		
		// The channel planes are offset by n, which is w * h when the caller sizes arr exactly, as
		// both sampling methods do.
		int n = arr.length;
		for (int j = 0; j < n; j++) {
			int argb = arr[j];
			// Each byte is shifted down and scaled to 0 to 1; 0xFF804000 gives alpha 1.0, red
			// 128/255 ≈ 0.502, green 64/255 ≈ 0.251, blue 0.
			float alpha = ((argb >> 24) & 0xFF) / 255.0f;
			float red = ((argb >> 16) & 0xFF) / 255.0f;
			float green = ((argb >> 8) & 0xFF) / 255.0f;
			float blue = (argb & 0xFF) / 255.0f;
			
			switch (channels) {
			case 1:
				// Grey is the plain mean of the three colours, with no weighting.
				arrSample[j] = (red + green + blue) / 3.0f;
				break;
			case 3:
				// The layout is planar: all reds, then all greens, then all blues.
				arrSample[j] = red;
				arrSample[n + j] = green;
				arrSample[2 * n + j] = blue;
				break;
			case 4:
				// With four channels alpha comes first, ahead of red, green and blue.
				arrSample[j] = alpha;
				arrSample[n + j] = red;
				arrSample[2 * n + j] = green;
				arrSample[3 * n + j] = blue;
				break;
			default:
				throw new IllegalArgumentException("Invalid channels");
			}
		}
	}

}
