/*
 * Keeps, per metric of one dataset, a running sum and a running count, and reports each metric as
 * sum divided by count. Sums grow through accumulate, from single readings or by merging another
 * accumulator with the same dataset name, and reset empties both maps. toProto and fromProto carry
 * the name and both maps to and from a MetricAccumulatorData message.
 */
package com.synovia.nn.metrics;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.Metrics;

import java.util.HashMap;
import java.util.Map;

public class MetricAccumulator {
	private String mDataset;
	private Map<Adann.Metrics, Float> mValues = new HashMap<Adann.Metrics, Float>();
	private Map<Adann.Metrics, Integer> mCounts = new HashMap<Adann.Metrics, Integer>();

	public MetricAccumulator(String sDataset) {
		mDataset = sDataset;
		reset();
	}
	
	public MetricAccumulator(Adann.MetricAccumulatorData metricAccData) {
		fromProto(metricAccData);
	}

	/**
	 * Starts a metric at sum 0 and count 0, so the additions that follow can unbox existing
	 * entries without a NullPointerException.
	 */
	private void ensureHaveMetric(Metrics m) {
		if (!mValues.containsKey(m)) {
			mValues.put(m, 0f);
		}

		if (!mCounts.containsKey(m)) {
			mCounts.put(m, 0);
		}
	}

	public String getDataset() {
		return mDataset;
	}

	public void reset() {
		mValues = new HashMap<Metrics, Float>();
		mCounts = new HashMap<Metrics, Integer>();
	}

	/**
	 * A batch of 32 samples with summed error 8.0 is passed as (m, 8.0f, 32) and later averages to
	 * 0.25.
	 */
	public void accumulate(Metrics metric, float v, int count) {
		ensureHaveMetric(metric);
		mValues.put(metric, mValues.get(metric) + v);
		mCounts.put(metric, mCounts.get(metric) + count);
	}

	public void accumulate(MetricAccumulator other) {
		if (!mDataset.equals(other.mDataset)) {
			throw new IllegalArgumentException(
					"Can't merge 2 accumulator with inconsistent dataset names");
		}

		// Only metrics in other's value map are visited, and each one's count in other is unboxed
		// too.
		for (Metrics m : other.mValues.keySet()) {
			ensureHaveMetric(m);
			mValues.put(m, mValues.get(m) + other.mValues.get(m));
			mCounts.put(m, mCounts.get(m) + other.mCounts.get(m));
		}
	}

	public float getAccumulatedMetric(Metrics m) {
		// Float division: sum 6.0 over count 4 gives 1.5. A count of 0 gives NaN or infinity, and
		// a metric never accumulated throws NullPointerException on unboxing.
		return mValues.get(m) / mCounts.get(m);
	}

	public Map<Metrics, Float> getAll() {
		Map<Metrics, Float> metrics = new HashMap<Metrics, Float>();
		for (Metrics k : mValues.keySet()) {
			metrics.put(k, getAccumulatedMetric(k));
		}
		return metrics;
	}
	
	public Adann.MetricAccumulatorData toProto() {
		MetricAccumulatorData.Builder metricAccData = Adann.MetricAccumulatorData.newBuilder();
		metricAccData.setDataset(mDataset);
		
		for (Metrics m : mValues.keySet()) {
			metricAccData.addValues(MetricAccumulatorData.ValueEntry.newBuilder().setKey(m.getNumber()).setValue(mValues.get(m)));
		}
		
		for (Metrics m : mCounts.keySet()) {
			// Counts share the float-valued entry type with values, so fromProto floors them back:
			// a count of 3 is written as 3.0 and read back as 3.
			metricAccData.addCounts(MetricAccumulatorData.ValueEntry.newBuilder().setKey(m.getNumber()).setValue(mCounts.get(m)));
		}
		
		return metricAccData.build();
	}
	
	/**
	 * A null message leaves both maps empty and keeps the current dataset name, which is null when
	 * called from the constructor.
	 */
	public void fromProto(Adann.MetricAccumulatorData metricAccData) {
		reset();
		if (metricAccData == null) {
			return;
		}
		
		mDataset = metricAccData.getDataset();
		
		for (MetricAccumulatorData.ValueEntry entry : metricAccData.getValuesList()) {
			mValues.put(Metrics.valueOf(entry.getKey()), entry.getValue());
		}
		
		for (MetricAccumulatorData.ValueEntry entry : metricAccData.getCountsList()) {
			mCounts.put(Metrics.valueOf(entry.getKey()), (int) Math.floor(entry.getValue()));
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Metrics for dataset: "
				+ mDataset + "\n");
		for (Metrics m : mValues.keySet()) {
			builder.append(m.toString());
			builder.append(String.format(": %.10f (%f / %d)\n", getAccumulatedMetric(m), mValues.get(m), mCounts.get(m)));
		}

		return builder.toString();
	}
}
