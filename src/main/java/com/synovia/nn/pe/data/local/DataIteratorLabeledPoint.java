/*
 * Serves mini-batches from an in-memory list of labeled points, each batch holding a feature
 * tensor and a one-hot label tensor under two named channels. The constructor converts every point
 * once into a float feature array and a float label. nextCpu moves a cursor through those parallel
 * lists, reshuffles both together when a batch would run past the end, and wraps to the start when
 * auto-loop is on.
 */
package com.synovia.nn.pe.data.local;

import com.synovia.nn.data.BaseDataIterator;
import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.mllib.regression.LabeledPoint;

public class DataIteratorLabeledPoint extends BaseDataIterator {

	/**
	 * Kept parallel to mLabels: index i in both lists is the same point, and the shuffle keeps
	 * this by swapping both lists with the same pair of indices.
	 */
	private List<float[]> mFeatures;
	private List<Float> mLabels;
	private String mFeatureChannelName;
	private String mLabelChannelName;
	private int[] mFeatureDim;
	private int mLabelDim;

	public DataIteratorLabeledPoint(List<LabeledPoint> lsData,
			String sFeatureChannelName, String sLabelChannelName,
			int[] featureDim, int labelDim, long randomSeed) {
		super(lsData.size(), randomSeed);

		mFeatureChannelName = sFeatureChannelName;
		mLabelChannelName = sLabelChannelName;
		
		// Copied so that later changes to the caller's array do not alter batch shapes. Only the
		// first three entries are read, so a shorter array fails when the first batch is built.
		mFeatureDim = Arrays.copyOf(featureDim, featureDim.length);
		mLabelDim = labelDim;

		mCurrentSample = 0;
		mFeatures = new ArrayList<float[]>();
		mLabels = new ArrayList<Float>();
		for (LabeledPoint pt: lsData) {
			mFeatures.add(Floats.toArray(Doubles.asList(pt.features().toArray())));
			mLabels.add(new Float(pt.label()));
		}
	}

	@Override
	protected void createChannels() {
	}

	@Override
	public DataBatchCpu nextCpu() {
		// Shuffling (Sattolo's cycle)
		if (mCurrentSample + getBatchSize() > mFeatures.size() && getShuffle()) {
			for (int i = mFeatures.size() - 1; i > 0; --i) {
				// nextInt(i) yields 0 to i-1, so j never equals i and every element moves, which
				// is Sattolo's rule rather than a plain Fisher-Yates shuffle.
				int j = mRnd.nextInt(i);
				assert (i != j);
				float[] arr = mFeatures.set(i, mFeatures.get(j));
				mFeatures.set(j, arr);

				Float l = mLabels.set(i, mLabels.get(j));
				mLabels.set(j, l);
			}
		}

		// Next batch
		int nCount = 0;

		IDataArray arrFeature = null;
		IDataArray arrLabel = null;
		
		while (nCount < getBatchSize()) {
			// Example: with 10 points, batch size 4 and the cursor at 8, this takes 2. With
			// auto-loop on, the cursor resets and the next pass takes 2 more, which appendRows
			// joins to the first 2.
			int nSamples = (int) Math.min(getBatchSize() - nCount, mFeatures.size() - mCurrentSample);

			if (nSamples > 0) {
				float[][] arrFeatureLoopData = new float[nSamples][];
				float[][] arrLabelLoopData = new float[nSamples][];

				for (int i = 0; i < nSamples; ++i) {
					arrFeatureLoopData[i] = mFeatures.get((int) mCurrentSample + i);
					Float label = mLabels.get((int) mCurrentSample + i);
					// NaN is also rejected here, because it never equals its own floor.
					if (label != Math.floor(label) || Float.isInfinite(label)) {
						throw new IllegalArgumentException(String.format("Invalid label value: %f, expected an integer", label));
					}
					int il = (int) Math.floor(label);
					if (il < 0 || il >= mLabelDim) {
						throw new IllegalArgumentException(String.format("Invalid label value: %d, expected a number in [0, %d)", il, mLabelDim));
					}
					// One-hot encoding of the label
					float[] arrLb = new float[mLabelDim];
					Arrays.fill(arrLb, 0);
					// For example, label 2.0 with mLabelDim 3 becomes [0, 0, 1].
					arrLb[il] = 1;
					arrLabelLoopData[i] = arrLb;
				}

				IDataArray arrFeatureLoop = MatrixFactory.getFactory()
						.createDataArray(
								arrFeatureLoopData,
								new int[] { mFeatureDim[0], mFeatureDim[1], mFeatureDim[2], nSamples });
				IDataArray arrLabelLoop = MatrixFactory.getFactory()
						.createDataArray(
								arrLabelLoopData,
								new int[] { mLabelDim, 1, 1, nSamples });

				if (arrFeature == null) {
					arrFeature = arrFeatureLoop;
					arrLabel = arrLabelLoop;
				} else {
					arrFeature.appendRows(arrFeatureLoop);
					arrLabel.appendRows(arrLabelLoop);
				}

				// Move on
				nCount += nSamples;
				mCurrentSample += nSamples;
			}

			if (mCurrentSample < mFeatures.size())
				continue;

			// Cycling back handling; an empty list has nothing to cycle through
			if (!getAutoLoop() || mFeatures.isEmpty())
				break;

			mCurrentSample = 0;
		}

		// Without auto-loop, a call made once the cursor is at the end gathers nothing and returns
		// null, which signals the end of the data.
		if (arrFeature != null && arrLabel != null && arrFeature.getRows() != 0) {
			mCurrentBatchCpu.beginAdd();
			mCurrentBatchCpu.add(mFeatureChannelName, arrFeature);
			mCurrentBatchCpu.add(mLabelChannelName, arrLabel);
			mCurrentBatchCpu.endAdd();

			return mCurrentBatchCpu;
		} else
			return null;
	}

}
