/*
 * Collects, for each dataset and metric pair, a MetricData history of iteration indices and
 * values. The histories are seeded from existing protos and extended each time an accumulator's
 * averages are added at an index. Entries are keyed by a string built from both names, and
 * toString prints the latest value of each, sorted by key.
 */
package com.synovia.nn.metrics;

import com.synovia.nn.proto.Adann.MetricData;
import com.synovia.nn.proto.Adann.Metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class MetricSet {
	private Map<String, MetricData> mMetrics;

	public MetricSet(List<MetricData> metricData) {
		mMetrics = new HashMap<String, MetricData>();
		// need to clone the metric data protos because they're read-only
		for (MetricData m : metricData) {
			mMetrics.put(makeKey(m.getDataset(), m.getMetricName()),
					MetricData.newBuilder(m).build());
		}
	}

	/**
	 * Adds each averaged metric of the accumulator as one point at iteration idx.
	 */
	public void add(MetricAccumulator accumulator, long idx) {
		Map<Metrics, Float> vals = accumulator.getAll();
		for (Metrics k : vals.keySet()) {
			addItem(accumulator.getDataset(), k, idx, vals.get(k));
		}
	}

	public List<MetricData> getAllMetrics() {
		List<MetricData> lMetrics = new ArrayList<MetricData>();
		for (String k : mMetrics.keySet()) {
			lMetrics.add(MetricData.newBuilder(mMetrics.get(k)).build());
		}

		return lMetrics;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		
		String[] keys = ArrayUtils.clone(mMetrics.keySet().toArray(new String[mMetrics.size()]));
		Arrays.sort(keys);
		
		for (String k : keys) {
			MetricData md = mMetrics.get(k);
			str.append(md.getDataset() + " - " + md.getMetricName() + ": ");
			// The last element is the most recently added point.
			str.append(String.format("%.10f", md.getValues(md
					.getValuesCount() - 1)) + "\n");
		}

		return str.toString();
	}

	/**
	 * Dataset train and metric name X give dataset:train:metric:X. Both the constructor and
	 * addItem build keys this way, so a seeded history is extended rather than duplicated.
	 */
	private String makeKey(String sDataset, String metric) {
		return String.format("dataset:%s:metric:%s", sDataset, metric);
	}

	/**
	 * Protos are immutable, so each point rebuilds the MetricData with the iteration and the value
	 * appended together, which keeps both lists the same length. The rebuilt entry then replaces
	 * the old one.
	 */
	private void addItem(String sDataset, Metrics metric, long idx, float val) {
		String k = makeKey(sDataset, metric.toString());
		MetricData metricData;

		if (!mMetrics.containsKey(k)) {
			metricData = MetricData.newBuilder().setMetricName(metric.toString())
					.setDataset(sDataset).addIterations(idx).addValues(val)
					.build();
		} else {
			metricData = mMetrics.get(k);
			metricData = MetricData.newBuilder(metricData).addIterations(idx)
					.addValues(val).build();
		}

		mMetrics.put(k, metricData);
	}
}
