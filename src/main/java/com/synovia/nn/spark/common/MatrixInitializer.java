/*
 * Brings the matrix backend up or down on the driver, then on Spark executors, through a throwaway
 * RDD whose map step makes the same MatrixFactory call for each element. Both public methods build
 * 4 * dataPartitions placeholder elements and spread them over dataPartitions partitions. Each
 * element maps to 1 and the results are summed with treeReduce, so the logged count shows how many
 * map calls ran. The seed and GPU id reach executors as captured final values inside the
 * serialized map function.
 */
package com.synovia.nn.spark.common;

import com.synovia.nn.math.MatrixFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatrixInitializer implements Serializable {

  private static final long serialVersionUID = -3815744754092821311L;
  private static final Logger LOG = LoggerFactory.getLogger(MatrixInitializer.class);

  /* Sums the per-partition results */
  private static Function2<Integer, Integer, Integer> getReduceFunc() {
    // Each map call returns 1, so adding pairs gives the number of elements processed; for
    // example, eight elements reduce to 8.
    return new Function2<Integer, Integer, Integer>() {
      private static final long serialVersionUID = -8516390502958906966L;

      public Integer call(Integer integer, Integer integer2) throws Exception {
        return integer + integer2;
      }

      private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        // always perform the default de-serialization first
        aInputStream.defaultReadObject();
      }

      private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        // perform the default serialization for all non-transient, non-static
        // fields
        aOutputStream.defaultWriteObject();
      }
    };
  }

  public static void initialize(JavaSparkContext sc, int dataPartitions, final long randomSeed, final int gpuId) {
    // Initialize Matrix Engine backend in host thread
    MatrixFactory.initialize(randomSeed, gpuId);

    // The array holds only nulls and the map ignores its input, so only the element count matters:
    // with dataPartitions = 8 there are 32 elements and the logged result is 32. A negative value
    // makes the array allocation throw NegativeArraySizeException.
    List<Integer> integers = Arrays.asList(new Integer[4 * dataPartitions]);
    Function2<Integer, Integer, Integer> reducer = getReduceFunc();

    // repartition shuffles the elements into dataPartitions partitions so the map tasks can run on
    // several executors; each element triggers one initialize call, so a partition holding four
    // elements makes four calls.
    JavaRDD<Integer> rdd = sc.parallelize(integers).repartition(dataPartitions).map(new Function<Integer, Integer>() {

      private static final long serialVersionUID = -6090985090531251264L;

      public Integer call(Integer s) throws Exception {
        MatrixFactory.initialize(randomSeed, gpuId);
        return 1;
      }

      private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        // always perform the default de-serialization first
        aInputStream.defaultReadObject();
      }

      private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        // perform the default serialization for all non-transient, non-static
        // fields
        aOutputStream.defaultWriteObject();
      }
    });

    // treeReduce is the action that runs the job; without it the lazy map, and so the
    // executor-side initialization, would never execute.
    Integer v = rdd.treeReduce(reducer);
    rdd.unpersist();
    LOG.info(String.format("Finished initializing matrix backend with random seed %d and Gpu #%d, got %d", randomSeed,
        gpuId, v));
  }

  /**
   * Mirrors initialize: the driver backend is cleaned up first, then the same placeholder job runs
   * cleanup in each map call, and the sum, 4 * dataPartitions, is logged.
   */
  public static void cleanup(JavaSparkContext sc, int dataPartitions) {
    // Clean up Matrix Engine backend in host thread
    MatrixFactory.cleanup();
    List<Integer> integers = Arrays.asList(new Integer[4 * dataPartitions]);
    Function2<Integer, Integer, Integer> reducer = getReduceFunc();

    JavaRDD<Integer> rdd = sc.parallelize(integers).repartition(dataPartitions).map(new Function<Integer, Integer>() {

      private static final long serialVersionUID = -4104333651151089111L;

      public Integer call(Integer s) throws Exception {
        MatrixFactory.cleanup();
        return 1;
      }

      private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        // always perform the default de-serialization first
        aInputStream.defaultReadObject();
      }

      private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        // perform the default serialization for all non-transient, non-static
        // fields
        aOutputStream.defaultWriteObject();
      }
    });

    Integer v = rdd.treeReduce(reducer);
    rdd.unpersist();
    LOG.info(String.format("Finished cleaning up matrix backend, got %d", v));
  }

  private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    // always perform the default de-serialization first
    aInputStream.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    // perform the default serialization for all non-transient, non-static
    // fields
    aOutputStream.defaultWriteObject();
  }
}
