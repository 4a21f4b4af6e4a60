/*
 * Turns each channel of an image dataset config into a data channel. Image channels become
 * ImageDataChannel. Other channels are rebuilt as CSV channel configs and wrapped in
 * CsvDataChannelNoDepth. An image step yields several rows per image, so all image channels must
 * agree on that count, and the CSV channels are then told to replicate their rows by the same
 * count. This keeps rows from different channels aligned.
 */
package com.synovia.nn.data.images;

import com.synovia.nn.data.BaseDataIterator;
import com.synovia.nn.data.IDataChannel;
import com.synovia.nn.data.csv.CsvDataChannelNoDepth;
import com.synovia.nn.proto.Adann;

/**
 * Queries an image dataset and returns batches of data samples
 */
public class ImageDataIterator extends BaseDataIterator {
  public ImageDataIterator(String sPathPrefix, Adann.ImageDatabase.ImageDataset datasetInfo, long randomSeed) {
    super(datasetInfo.getSize(), randomSeed);
    // -1 means no image channel has been seen yet. If the dataset has no image channel, this is
    // the value the CSV channels receive.
    int replications = -1;
    for (Adann.ImageDatabase.ImageDataChannel channel : datasetInfo.getChannelsList()) {
      IDataChannel ch;
      if (channel.getIsImage()) {
        ch = new ImageDataChannel(channel, sPathPrefix, datasetInfo.getSize());
        int rep;
        // 5 matches the five samples AlexNet mode takes per image. Otherwise samples_per_image is
        // used, floored at 1, the same floor ImageDataChannel applies.
        if (channel.getAlexNetSampling()) {
          rep = 5;
        } else {
          rep = Math.max(1, channel.getSamplesPerImage());
        }
        if (replications < 0) {
          replications = rep;
        }
        // Example: one channel in AlexNet mode (5) and another with samples_per_image 3 throws
        // here.
        if (replications != rep) {
          throw new IllegalArgumentException(String.format(
              "Inconsistent replications between different channels of the same dataset. " + 
              "Expected %d, got %d in channel %s",
              replications, rep, channel.getName()));
        }
      } else {
        // treat non-image channels as CSV files. CSV files have their own ways of sampling
        Adann.CsvDatabase.CsvDataChannel csvDataChannel = Adann.CsvDatabase.CsvDataChannel.newBuilder()
            .setFileTemplate(channel.getFileTemplate())
            .addAllDimensions(channel.getDimensionsList())
            .setName(channel.getName())
            .setSeparator(channel.getSeparator())
            .setSparse(channel.getSparse())
            .build();
        // The dataset size is narrowed to int for the CSV channel.
        ch = new CsvDataChannelNoDepth(sPathPrefix, csvDataChannel, (int) datasetInfo.getSize());
      }
      mChannels.add(ch);
    }
    // This is a second pass because a CSV channel can come before the image channels in the list,
    // and the replication count is known only after all channels are read. The exact class match
    // means subclasses are not given a replication.
    for (IDataChannel ch : mChannels) {
      if (ch.getClass().equals(CsvDataChannelNoDepth.class)) {
        ((CsvDataChannelNoDepth) ch).setReplication(replications);
      }
    }
  }
  
  /**
   * Intentionally empty because the constructor already fills mChannels.
   */
  @Override
  protected void createChannels() {
    // no need to create channels, since they were created in the constructor
  }
}
