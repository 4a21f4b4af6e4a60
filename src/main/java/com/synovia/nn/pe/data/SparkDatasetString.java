/*
 * Turns Spark RDDs of comma-separated text lines into RDDs of DataBatchCpu, one batch per line,
 * for the training, validation and test sets. The constructor validates the three-element feature
 * shape, derives the flat feature size and hands each set to stringToDataBatchCpu, which maps each
 * partition lazily. Each line is split into featureSize values plus a trailing integer label. The
 * label is one-hot encoded, and the features and label are added to the two named channels. Unlike
 * the LabeledPoint variant, it never calls MatrixFactory.initialize before creating arrays.
 */
package com.synovia.nn.pe.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.spark.data.BaseSparkDataset;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;

/**
 * Input parameters: - RDD(Seq(["feature", "label"])]) Each string in the sequence corresponds to one data point,
 * with numerical features and their labels separated by commas
 * 
 */
public class SparkDatasetString extends BaseSparkDataset {

  public SparkDatasetString(JavaRDD<String> trainSet, JavaRDD<String> valSet,
      JavaRDD<String> testSet, String sFeatureChannelName, String sLabelChannelName,
      int[] featureDim, final int labelDim) {
    if (featureDim.length != 3) {
      throw new IllegalArgumentException("Invalid feature dimension. Expect a 3-element array");
    }
    // The flat size is the product of the three dimensions, e.g. {2, 3, 1} gives 6, so each line
    // must have 7 fields.
    int featureSz = 1;
    for (int i : featureDim) {
      if (i < 0) {
        throw new IllegalArgumentException(String.format("Invalid feature dimension: %d", i));
      }
      featureSz *= i;
    }

    // A null input set yields a null field instead of an empty RDD.
    mTrainSet = stringToDataBatchCpu(trainSet, sFeatureChannelName, sLabelChannelName, featureDim,
        featureSz, labelDim);
    mValSet = stringToDataBatchCpu(valSet, sFeatureChannelName, sLabelChannelName, featureDim,
        featureSz, labelDim);
    mTestSet = stringToDataBatchCpu(testSet, sFeatureChannelName, sLabelChannelName, featureDim,
        featureSz, labelDim);

  }

  /**
   * 
   * @param rdd with Records are a comma separated string with in <Feature_1>,<Feature_2>,...,<Feature_N>,<Label>
   * @return one DataBatchCpu per record, or null if rdd is null
   */
  private static JavaRDD<DataBatchCpu> stringToDataBatchCpu(JavaRDD<String> rdd,
      final String sFeatureChannelName, final String sLabelChannelName, final int[] featureDim,
      final int featureSize, final int labelDim) {
    if (rdd == null) {
      return null;
    }

    return rdd.mapPartitions(new FlatMapFunction<Iterator<String>, DataBatchCpu>() {
      private static final long serialVersionUID = 6464312883024078743L;

      // Nothing is parsed until the returned iterator is consumed. Every iterator() call wraps the
      // same partition iterator, so a partition can be read only once.
      @Override
      public Iterable<DataBatchCpu> call(final Iterator<String> stringIterator) throws Exception {
        // Create a DataBatchCpu Iterator
        return new Iterable<DataBatchCpu>() {
          @Override
          public Iterator<DataBatchCpu> iterator() {
            return new Iterator<DataBatchCpu>() {
              // A trailing 1 is appended so each feature array has shape {d0, d1, d2, 1} and holds
              // a single example.
              private int[] mFeatureDim = {featureDim[0], featureDim[1], featureDim[2], 1};

              @Override
              public boolean hasNext() {
                return stringIterator.hasNext();
              }

              @Override
              public DataBatchCpu next() {
                String sItem = stringIterator.next();

                DataBatchCpu batch = new DataBatchCpu();

                batch.beginAdd();

                // String.split drops trailing empty strings, so a line ending in a comma yields
                // fewer fields and fails the count check. With featureSize 6, a valid line looks
                // like 0.1,0.2,0.3,0.4,0.5,0.6,2.
                String[] arrVals = sItem.split(",");
                if (arrVals.length != featureSize + 1) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid input data dimension. Got %d, expected %d", arrVals.length, featureSize));
                }
                float[] f = new float[featureSize];
                // The last field is the label, and fields 0 to featureSize-1 fill f in reverse
                // order. Any non-numeric field makes parseFloat throw NumberFormatException.
                float label = Float.parseFloat(arrVals[arrVals.length - 1]);
                for(int i = arrVals.length - 2; i >= 0; i--) {
                  f[i] = Float.parseFloat(arrVals[i]);
                }
                
                // The float label is widened to double for the check. Fractional, infinite or NaN
                // values throw, so 2.0 passes and 2.5 fails.
                if (label != Math.floor(label) || Double.isInfinite(label)) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid label value: %f, expected an integer", label));
                }
                int il = (int) Math.floor(label);
                // With labelDim 3 and label 2, l becomes {0, 0, 1}. A label of 3 would throw.
                if (il < 0 || il >= labelDim) {
                  throw new IllegalArgumentException(String.format(
                      "Invalid label value: %d, expected a number in [0, %d)", il, labelDim));
                }

                // Convert the label to a one-hot encoded vector
                float[] l = new float[labelDim];
                Arrays.fill(l, 0.0f);
                l[il] = 1.0f;

                // The label goes in as a 1 x labelDim array from offset 0, and endAdd closes the
                // beginAdd opened before parsing.
                batch.add(sFeatureChannelName,
                    MatrixFactory.getFactory().createDataArray(new float[][] {f}, mFeatureDim));
                batch.add(sLabelChannelName, MatrixFactory.getFactory().createDataArray(1,
                    l.length, l, 0));
                batch.endAdd();

                return batch;

              }

              @Override
              public void remove() {
                // Removal passes through to the partition iterator, so it acts on the last line
                // read.
                stringIterator.remove();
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
