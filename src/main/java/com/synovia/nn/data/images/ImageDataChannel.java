/*
 * Builds the list of image paths from the text files that match the channel's file template,
 * checks the channel's size and depth settings, and then serves batches of sampled image patches.
 * The constructor reads every listed path and requires the total to equal the dataset's sample
 * count. next() walks that list from a caller-supplied position, reads each image and cuts several
 * samples from it, and stacks their rows into one array. It returns the position so the caller can
 * resume from there. swapSamples reorders the same list in place, which changes the order next()
 * visits images.
 */
package com.synovia.nn.data.images;

import com.synovia.nn.data.IDataChannel;
import com.synovia.nn.data.common.DataArrayInfo;
import com.synovia.nn.data.common.DataUtil;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.proto.Adann;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDataChannel implements IDataChannel {
  protected static final Logger LOG = LoggerFactory.getLogger(ImageDataChannel.class);
  
  protected long mSampleCount;

  protected Adann.ImageDatabase.ImageDataChannel mDataChannel;
  // file paths to all image files
  private List<String> mFilePaths;

  // full size of an image
  private int[] mImageSize;
  // width and height of sample images
  private int[] mSampleSize;
  // depth of image, 1 for grayscale, 3 for RGB, 4 for RGBA
  private int mImageChannels;

  public ImageDataChannel(Adann.ImageDatabase.ImageDataChannel dataChannel, String sPathPrefix, long sampleCount) {
    mDataChannel = dataChannel.toBuilder().build();
    mSampleCount = sampleCount;
    mFilePaths = readFilePaths(sPathPrefix, mDataChannel.getFileTemplate(), mDataChannel.getImagePathPrefix());
    // Example: three list files with 100 lines each give 300 paths, so a dataset size of 300
    // passes and any other size throws. readFilePaths logs and drops list files it cannot read, so
    // they surface here as a count mismatch.
    if (mFilePaths.size() != mSampleCount) {
      throw new IllegalArgumentException(String.format("Number of images (%d) doesn't match dataset size (%d)",
          mFilePaths.size(), mSampleCount));
    }

    // validate parameters
    if (mDataChannel.getSamplesPerImage() < 1) {
      LOG.info(String.format("Data channel %s doesn't specify a valid samples_per_image. Going to reset it to 1",
          mDataChannel.getName()));
      // Proto messages are immutable, so the config is rebuilt. After this, every later
      // getSamplesPerImage() read sees 1 when the value was zero or negative.
      mDataChannel = mDataChannel.toBuilder().setSamplesPerImage(1).build();
    }

    if (mDataChannel.getImageSizeCount() < 2) {
      throw new IllegalArgumentException(String.format("Data channel %s needs to specify image_size",
          mDataChannel.getName()));
    }
    // Only the first two image_size entries are used, and any further entries are ignored.
    mImageSize = new int[2];
    mImageSize[0] = mDataChannel.getImageSize(0);
    mImageSize[1] = mDataChannel.getImageSize(1);

    if (mDataChannel.getSampleSizeCount() < 2) {
      throw new IllegalArgumentException(String.format("Data channel %s needs to specify sample_size",
          mDataChannel.getName()));
    }
    mSampleSize = new int[2];
    mSampleSize[0] = mDataChannel.getSampleSize(0);
    mSampleSize[1] = mDataChannel.getSampleSize(1);
    // Each dimension is compared on its own. A 224x224 sample from a 256x256 image passes, while
    // 300x200 from 256x256 fails on the first dimension.
    if (mSampleSize[0] > mImageSize[0] || mSampleSize[1] > mImageSize[1]) {
      throw new IllegalArgumentException(String.format("Data channel %s has sample size greater than image size",
          mDataChannel.getName()));
    }

    mImageChannels = mDataChannel.getImageChannels();
    if (mImageChannels != 1 && mImageChannels != 3 && mImageChannels != 4) {
      throw new IllegalArgumentException(String.format(
          "Data channel %s uses an invalid value for image_channels: %d. Only 1, 3, or 4 is supported",
          mDataChannel.getName(), mImageChannels));
    }
  }

  @Override
  public String getName() {
    return mDataChannel.getName();
  }

  /**
   * Fills up to batchSize rows. The returned mCurrentSample is the index just after the last image
   * read. Without autoLoop, reaching the end of the list returns a short batch, and mDataArray
   * stays null if no image was read at all.
   */
  @Override
  public DataArrayInfo next(long currentSample, long batchSize, boolean autoLoop) {
    DataArrayInfo data = new DataArrayInfo();
    // process the batch
    int nSamples = 0;

    // go to next position in epoch; on return this is the next sample to read
    data.mCurrentSample = currentSample;

    while (nSamples < batchSize) {
      if (data.mCurrentSample >= mFilePaths.size()) {
        if (autoLoop) {
          data.mCurrentSample = 0;
        } else {
          return data;
        }
      }
      // The post-increment advances the position before the null check, so an image readImage
      // rejects is skipped and not retried.
      BufferedImage img = DataUtil.readImage(mFilePaths.get((int) data.mCurrentSample++), mImageSize,
          mDataChannel.getScaleImages(), LOG);
      if (img == null) {
        // ignore unsuitable image
        continue;
      }
      int n;
      IDataArray arr;
      // n is capped at the room left in the batch. With batchSize 12 and nSamples 10, n is 2, so
      // the last image gives only 2 of its samples and the batch ends at exactly 12 rows.
      if (mDataChannel.getAlexNetSampling()) {
        // AlexNet mode, guaranteed to produce 5 samples per image
        n = Math.min(5, (int) batchSize - nSamples);
        arr = DataUtil.sampleImageAlexNet(img, mImageChannels, mSampleSize, n);
      } else {
        // plain random sampling
        n = Math.min(mDataChannel.getSamplesPerImage(), (int) batchSize - nSamples);
        arr = DataUtil.sampleImageRandom(img, mImageChannels, mSampleSize, n);
      }
      // The first image's array becomes the result, and later ones are appended as rows, so rows
      // are grouped image by image in visiting order.
      if (data.mDataArray == null) {
        data.mDataArray = arr;
      }
      else {
        data.mDataArray.appendRows(arr);
      }
      nSamples += n;
    }
    return data;
  }

  /**
   * Swaps two entries of the path list in place.
   */
  @Override
  public void swapSamples(int s1, int s2) {
    String s = mFilePaths.get(s1);
    mFilePaths.set(s1, mFilePaths.get(s2));
    mFilePaths.set(s2, s);
  }

  /**
   * Paths are collected in the order getFiles returns the list files. A list file that fails to
   * read is logged and skipped, not rethrown.
   */
  private static List<String> readFilePaths(String sPathPrefix, String sFileTemplate, String sImagePathPrefix) {
    File[] files = DataUtil.getFiles(sPathPrefix, sFileTemplate);
    List<String> lsResult = new ArrayList<>();
    for (File f : files) {
      try {
        lsResult.addAll(readTextFile(f, sImagePathPrefix));
      } catch (IOException ex) {
        LOG.error(String.format("Couldn't read file list from %s", f.getAbsolutePath()), ex);
      }
    }
    return lsResult;
  }

  /**
   * Each line becomes a path joined under sImagePathPrefix and made absolute; a relative prefix
   * resolves against the working directory. Every line, including an empty one, adds an entry.
   */
  private static List<String> readTextFile(File f, String sImagePathPrefix) throws IOException {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(f));
      List<String> ls = new ArrayList<String>();
      String line;
      while ((line = br.readLine()) != null) {
        ls.add(Paths.get(sImagePathPrefix, line).toAbsolutePath().toString());
      }
      return ls;
    } finally {
      // Runs whether reading succeeded or threw. A close failure is only logged, so the read
      // result or the original exception still wins.
      if (br != null) {
        try {
          br.close();
        } catch (IOException ioe) {
          LOG.error("Couldn't close buffered reader", ioe);
        }
      }
    }
  }
}
