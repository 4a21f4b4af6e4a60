/*
 * Turns Spark RDDs of MLlib LabeledPoint records into RDDs of DataBatchCpu, one batch per point,
 * for the training, validation and test sets. The constructor checks the three-element feature
 * shape, derives the flat feature size and hands each set to labeledPointToDataBatchCpu. That
 * method maps every partition lazily. It initializes MatrixFactory once per partition call, then
 * wraps the partition iterator so each next() validates a point, one-hot encodes its integer label
 * and packs the features and the label into the two named channels.
 */
package com.synovia.nn.pe.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.spark.data.BaseSparkDataset;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * Input parameters: - RDD(Seq(Labeled Point)])
 * 
 */
public class SparkDatasetLabeledPoint extends BaseSparkDataset {

  public SparkDatasetLabeledPoint(JavaRDD<LabeledPoint> trainSet, JavaRDD<LabeledPoint> valSet,
      JavaRDD<LabeledPoint> testSet, String sFeatureChannelName, String sLabelChannelName,
      int[] featureDim, final int labelDim, final long randomSeed, final int gpuId) {
    if (featureDim.length != 3) {
      throw new IllegalArgumentException("Invalid feature dimension. Expect a 3-element array");
    }
    // featureSz is the product of the three dimensions, e.g. {28, 28, 1} gives 784. A zero
    // dimension is allowed and gives 0, which any point with a non-empty feature vector then fails
    // at the size check.
    int featureSz = 1;
    for (int i : featureDim) {
      if (i < 0) {
        throw new IllegalArgumentException(String.format("Invalid feature dimension: %d", i));
      }
      featureSz *= i;
    }

    // A null input set yields a null field instead of an empty RDD.
    mTrainSet = labeledPointToDataBatchCpu(trainSet, sFeatureChannelName, sLabelChannelName,
        featureDim, featureSz, labelDim, randomSeed, gpuId);
    mValSet = labeledPointToDataBatchCpu(valSet, sFeatureChannelName, sLabelChannelName,
        featureDim, featureSz, labelDim, randomSeed, gpuId);
    mTestSet = labeledPointToDataBatchCpu(testSet, sFeatureChannelName, sLabelChannelName,
        featureDim, featureSz, labelDim, randomSeed, gpuId);

  }

  /**
   * 
   * @param rdd labeled points whose labels are integer class indices in [0, labelDim)
   * @return one DataBatchCpu per labeled point, or null if rdd is null
   */
  private static JavaRDD<DataBatchCpu> labeledPointToDataBatchCpu(JavaRDD<LabeledPoint> rdd,
      final String sFeatureChannelName, final String sLabelChannelName, final int[] featureDim,
      final int featureSize, final int labelDim, final long randomSeed, final int gpuId) {
    if (rdd == null) {
      return null;
    }

    return rdd.mapPartitions(new FlatMapFunction<Iterator<LabeledPoint>, DataBatchCpu>() {
      private static final long serialVersionUID = 2964312883024078743L;

      // Runs once per partition on the executor, initializing the factory with the captured seed
      // and GPU id before any batch in that partition is built.
      @Override
      public Iterable<DataBatchCpu> call(final Iterator<LabeledPoint> labeledPointIterator)
          throws Exception {
        // Initialize the matrix factory with the random seed and GPU id
        MatrixFactory.initialize(randomSeed, gpuId);

        // Create a DataBatchCpu Iterator
        return new Iterable<DataBatchCpu>() {
          // Every iterator() call returns a new wrapper over the same partition iterator, so the
          // Iterable can in effect be consumed only once.
          @Override
          public Iterator<DataBatchCpu> iterator() {
            return new Iterator<DataBatchCpu>() {
              // A trailing 1 is appended to the three feature dimensions, so each feature array
              // has shape {d0, d1, d2, 1}, e.g. {28, 28, 1, 1}, holding a single example.
              private int[] mFeatureDim = {featureDim[0], featureDim[1], featureDim[2], 1};

              @Override
              public boolean hasNext() {
                return labeledPointIterator.hasNext();
              }

              @Override
              public DataBatchCpu next() {
                LabeledPoint pt = labeledPointIterator.next();
                // The double features are narrowed to floats, and their count must equal the
                // product of featureDim.
                float[] f = Floats.toArray(Doubles.asList(pt.features().toArray()));
                if (f.length != featureSize) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid input data dimension. Got %d, expected %d", f.length, featureSize));
                }
                
                double label = pt.label();
                // Rejects fractional, infinite and NaN labels, because NaN never equals its floor.
                // For example, 2.5 throws while 3.0 passes.
                if (label != Math.floor(label) || Double.isInfinite(label)) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid label value: %f, expected an integer", label));
                }
                int il = (int) Math.floor(label);
                // With labelDim 10, label 3.0 gives il 3, and l becomes a 10-element vector with
                // 1.0 only at index 3.
                if (il < 0 || il >= labelDim) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid label value: %d, expected a number in [0, %d)", il, labelDim));
                }

                // Convert the label to a one-hot encoded vector
                float[] l = new float[labelDim];
                Arrays.fill(l, 0.0f);
                l[il] = 1.0f;

                DataBatchCpu batch = new DataBatchCpu();

                // Both channels are added between beginAdd and endAdd. The label goes in as a 1 x
                // labelDim array read from offset 0 of l.
                batch.beginAdd();
                batch.add(sFeatureChannelName,
                    MatrixFactory.getFactory().createDataArray(new float[][] {f}, mFeatureDim));
                batch.add(sLabelChannelName, MatrixFactory.getFactory().createDataArray(1,
                    l.length, l, 0));
                batch.endAdd();

                return batch;

              }

              @Override
              public void remove() {
                // Removal passes through to the partition iterator, so it acts on the last
                // LabeledPoint read.
                labeledPointIterator.remove();
              }
            };
          }
        };
      }
      
      // These hooks use only default serialization. The captured parameters are fields of this
      // anonymous function and travel with it to executors.
      private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException,
          IOException {
        aInputStream.defaultReadObject();
      }

      private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.defaultWriteObject();
      }

    });
  }

}
