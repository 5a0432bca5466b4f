/*
 * Pairs a ResolveInfo with a mutable weight so that entries sort by weight, heaviest first.
 */
package com.prilezo.english;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	final ChooserModel owner;
	public final ResolveInfo resolveInfo;
	/**
	 * Not set by the constructor, so it starts at 0.0 and must be assigned before sorting;
	 * changing it while the entry sits in a sorted or hashed collection changes its order and
	 * hash.
	 */
	public float weight;

	public WeightedResolveInfo(final ChooserModel owner, final ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public final int compareTo(final Object other) {
		// Subtracts raw float bits, other minus this; for non-negative weights a larger float has
		// larger bits, so 2.0 sorts before 1.0.
		return Float.floatToIntBits(((WeightedResolveInfo)other).weight) - Float.floatToIntBits(weight);
	}

	@Override
	public final boolean equals(final Object other) {
		boolean sameWeight = true;
		boolean result = true;
		if(this != other) {
			if(other == null) {
				result = false;
			} else if(this.getClass() != other.getClass()) {
				result = false;
			} else {
				// Only weight is compared, so entries for different ResolveInfos with equal
				// weights are equal.
				WeightedResolveInfo info = (WeightedResolveInfo)other;
				if(Float.floatToIntBits(weight) != Float.floatToIntBits(info.weight)) {
					sameWeight = false;
				}

				result = sameWeight;
			}
		}

		return result;
	}

	@Override
	public final int hashCode() {
		// Hashes only the weight bits, matching equals.
		return 31 + Float.floatToIntBits(weight);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value; for example, 0.1f appears as
		// 0.100000001490116119384765625.
		sb.append("; weight:").append(new BigDecimal((double) weight));
		sb.append("]");
		return sb.toString();
	}
}
