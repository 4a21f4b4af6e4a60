/*
 * Merges keyed derivative pairs from several sources and tracks how many results they represent,
 * so the sum can later be turned into an average. Results come in through accumulate, and
 * toDerivativesSet divides by the count. toProto and fromProto carry the sum and the count
 * together in one message.
 */
package com.synovia.nn.spark.common;

import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.util.HashMap;
import java.util.Map;

public class SparkDerivativeSet {
  private Map<String, DerivativePair> mDerivatives;
  /**
   * Number of results summed into the new derivatives; toDerivativesSet uses it as the divisor
   * when averaging.
   */
  private int mCount;

  public SparkDerivativeSet() {
    mDerivatives = new HashMap<String, DerivativePair>();
    mCount = 0;
  }

  public SparkDerivativeSet(SparkDerivativeSet other) {
    mCount = other.mCount;
    mDerivatives = new HashMap<String, DerivativePair>();

    for (String k : other.mDerivatives.keySet()) {
      mDerivatives.put(k, other.mDerivatives.get(k).copy());
    }
  }

  public int count() {
    return mCount;
  }

  public void accumulate(Map<String, DerivativePair> derivSet, int count) {
    if (derivSet == null) throw new IllegalArgumentException("The other derivatives is NULL");
    if (count < 0) throw new IllegalArgumentException("Invalid count");

    for (String k : derivSet.keySet()) {
      DerivativePair otherDerivPair = derivSet.get(k);

      // A key seen for the first time takes a copy of the incoming pair, so the caller's pair is
      // not stored directly.
      if (!mDerivatives.containsKey(k)) {
        mDerivatives.put(k, otherDerivPair.copy());
      } else {
        DerivativePair thisDerivPair = mDerivatives.get(k);

        // TODO: figure out how to handle client provided weights here
        if (thisDerivPair.mCurrentWeight == null && otherDerivPair.mCurrentWeight != null) {
          thisDerivPair.mCurrentWeight = otherDerivPair.mCurrentWeight.copy();
        }
        // TODO: figure out how to handle old derivative here
        if (thisDerivPair.mOldDeriv == null && otherDerivPair.mOldDeriv != null) {
          thisDerivPair.mOldDeriv = otherDerivPair.mOldDeriv.copy();
        }

        // New derivatives are summed with scale 1.0, so inputs of 3 and 5 leave 8 here until
        // toDerivativesSet averages it.
        if (otherDerivPair.mNewDeriv != null) {
          if (thisDerivPair.mNewDeriv == null) {
            thisDerivPair.mNewDeriv = otherDerivPair.mNewDeriv.copy();
          } else {
            thisDerivPair.mNewDeriv.addi(otherDerivPair.mNewDeriv, 1.0f);
          }
        }
      }
    }
    // The count is added even when derivSet is empty, so an empty map with count 5 still raises
    // the divisor.
    mCount += count;
  }

  public void accumulate(SparkDerivativeSet derivSet) {
    accumulate(derivSet.mDerivatives, derivSet.mCount);
  }

  /** Copies the derivatives, averaged over the accumulation count, into the given set */
  public void toDerivativesSet(DerivativeSet derivSet) {
    derivSet.free();

    for (String k : mDerivatives.keySet()) {
      DerivativePair derivPair = mDerivatives.get(k).copy();
      // Example: a summed derivative of 8 with mCount 4 is multiplied by 0.25 to give 2. A count
      // of 0 or 1 leaves the sum as it is, which avoids dividing by zero.
      if (mCount > 1) {
        derivPair.mNewDeriv.multi(1.0f / mCount);
      }
      derivSet.put(k, derivPair);
    }
  }

  public Adann.ModelDerivatives toProto() {
    Adann.ModelDerivatives.Builder builder = Adann.ModelDerivatives.newBuilder();

    for (String k : mDerivatives.keySet()) {
      builder.addDerivatives(Adann.ModelDerivatives.DerivativeEntry.newBuilder().setKey(k)
          .setValue(mDerivatives.get(k).toProto()));
    }

    builder.setAccumulationCount(mCount);

    return builder.build();
  }

  public void fromProto(Adann.ModelDerivatives deriv) {
    free();
    mCount = 0;
    if (deriv == null) return;

    Map<String, Adann.DerivativePair> map = ProtoUtil.derivativeListToMap(deriv.getDerivativesList());

    for (String k : map.keySet()) {
      mDerivatives.put(k, DerivativePair.fromProto(map.get(k)));
    }

    // The count is read only when the field is present; otherwise it stays 0, which
    // toDerivativesSet treats as no averaging.
    if (ProtoUtil.hasField(deriv, Adann.ModelDerivatives.ACCUMULATION_COUNT_FIELD_NUMBER)) {
      mCount = deriv.getAccumulationCount();
    }
  }

  /**
   * Frees each pair before dropping the map entries, and resets the count.
   */
  public void free() {
    for (String k : mDerivatives.keySet()) {
      mDerivatives.get(k).free();
    }
    mDerivatives.clear();
    mCount = 0;
  }
}
