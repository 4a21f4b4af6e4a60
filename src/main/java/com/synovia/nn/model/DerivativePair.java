/*
 * Holds a parameter's new derivative with an optional previous derivative and current weight of
 * the same shape, and converts this trio to and from a DerivativePair message. free releases each
 * matrix and nulls its field.
 */
package com.synovia.nn.model;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

public class DerivativePair {
		public IMatrix mOldDeriv;
		public IMatrix mNewDeriv;
		public IMatrix mCurrentWeight;
		
		public DerivativePair(IMatrix newDeriv, IMatrix oldDeriv, IMatrix currentWeight) {
			// Only the new derivative is required; the other two may be null.
			if (newDeriv == null) {
				throw new IllegalArgumentException("At least the new derivative must be not null");
			}
			
			// Shapes are compared only when both optional matrices are given; with just one of
			// them, no check is made.
			if (oldDeriv != null && currentWeight != null) {
				if ((!newDeriv.sameDims(oldDeriv, false))
						|| (!newDeriv.sameDims(currentWeight, false))) {
					throw new IllegalArgumentException("Dimension mismatch");
				}
			}
			
			mOldDeriv = oldDeriv;
			mNewDeriv = newDeriv;
			mCurrentWeight = currentWeight;
		}
		
		public DerivativePair copy() {
			// old derivative and current weight are optional
			return new DerivativePair(mNewDeriv.copy(), mOldDeriv == null ? null : mOldDeriv.copy(),
					mCurrentWeight == null ? null : mCurrentWeight.copy());
		}
		
		/**
		 * Null fields, such as those left by free, are simply not set in the message.
		 */
		public Adann.DerivativePair toProto() {
			Adann.DerivativePair.Builder derivPairBuilder = Adann.DerivativePair
					.newBuilder();
			
			if (mOldDeriv != null) {
				derivPairBuilder.setOldDerivatives(mOldDeriv.toProto());
			}
			
			if (mNewDeriv != null) {
				derivPairBuilder.setNewDerivatives(mNewDeriv.toProto());
			}
			
			if (mCurrentWeight != null) {
				derivPairBuilder.setCurrentWeight(mCurrentWeight.toProto());
			}
			
			return derivPairBuilder.build();
		}
		
		/**
		 * A field is read only if the message has it, so an absent sub-message stays null instead
		 * of becoming a default matrix.
		 */
		public static DerivativePair fromProto(Adann.DerivativePair derivPairProto) {
			IMatrix oldDeriv = null, newDeriv = null, currentWeight = null;
			
			// A proto without new derivatives makes the constructor throw.
			if(ProtoUtil.hasField(derivPairProto, Adann.DerivativePair.OLD_DERIVATIVES_FIELD_NUMBER)) {
				oldDeriv = MatrixFactory.getFactory().createMatrix(derivPairProto.getOldDerivatives());
			}
			
			if(ProtoUtil.hasField(derivPairProto, Adann.DerivativePair.NEW_DERIVATIVES_FIELD_NUMBER)) {
				newDeriv = MatrixFactory.getFactory().createMatrix(derivPairProto.getNewDerivatives());
			}
			
			if(ProtoUtil.hasField(derivPairProto, Adann.DerivativePair.CURRENT_WEIGHT_FIELD_NUMBER)) {
				currentWeight = MatrixFactory.getFactory().createMatrix(derivPairProto.getCurrentWeight());
			}
			
			return new DerivativePair(newDeriv, oldDeriv, currentWeight);
		}
		
		/**
		 * Fields are nulled after freeing, so a second call to free finds nothing left to release.
		 */
		public void free() {
			if (mOldDeriv != null) {
				mOldDeriv.free();
				mOldDeriv = null;
			}
			
			if (mNewDeriv != null) {
				mNewDeriv.free();
				mNewDeriv = null;
			}
			
			if (mCurrentWeight != null) {
				mCurrentWeight.free();
				mCurrentWeight = null;
			}
		}
	}
