/*
 * Reads an operation proto and a CSV whose lines are features followed by a class index, turns
 * each line into a LabeledPoint, and trains a NeuralNet on a two-thread local Spark context. It
 * then predicts every row on the driver, prints the first five predictions and the share that
 * match exactly, and stops the context in finally so it is released even when training fails.
 */
package com.synovia.nn.example;

import com.synovia.nn.pe.NeuralNet;
import com.synovia.nn.pe.conf.NeuralNetConfiguration;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * Trains the net of example/operation.pbtxt on example/data.csv (features, then the class index)
 * on the local machine, and prints some predictions and the accuracy.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		NeuralNetConfiguration conf = new NeuralNetConfiguration(
				ProtoUtil.parse("example/operation.pbtxt", Adann.Operation.newBuilder()).build());

		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (String line : Files.readAllLines(Paths.get("example/data.csv"))) {
			double[] values = Arrays.stream(line.split(",")).mapToDouble(Double::parseDouble).toArray();
			// The last value is the label; e.g. 0.5,1.2,2 gives features [0.5, 1.2] and label 2.
			points.add(new LabeledPoint(values[values.length - 1],
					Vectors.dense(Arrays.copyOf(values, values.length - 1))));
		}

		JavaSparkContext sc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("example")
				.set("spark.ui.enabled", "false").set("spark.driver.host", "localhost"));
		try {
			JavaRDD<LabeledPoint> data = sc.parallelize(points);
			NeuralNet net = NeuralNet.train(sc, data, null, null, conf, false, false, true, -2);

			int correct = 0;
			for (int i = 0; i < points.size(); i++) {
				LabeledPoint p = points.get(i);
				double predicted = net.predict(p.features());
				// Compared exactly as doubles, so a prediction counts only when it returns the
				// same class index.
				if (predicted == p.label())
					correct++;
				if (i < 5)
					System.out.printf("row %d: class %.0f, predicted %.0f%n", i, p.label(), predicted);
			}
			System.out.printf("accuracy: %.2f (%d of %d)%n", correct / (double) points.size(), correct, points.size());
		} finally {
			sc.stop();
		}
	}
}
