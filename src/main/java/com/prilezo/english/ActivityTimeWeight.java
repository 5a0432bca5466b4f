/*
 * Immutable value holding an Android component name, a long time and a float weight, with value
 * equality and a readable string form. equals and hashCode read the same three fields in the same
 * way, so equal instances always hash alike.
 */
package com.prilezo.english;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
	public final ComponentName component;
	public final long time;
	public final float weight;
	
	public ActivityTimeWeight(final ComponentName component, final long time, final float weight) {
		this.component = component;
		this.time = time;
		this.weight = weight;
	}
	
	/**
	 * unflattenFromString returns null for a string it cannot parse, so component may be null
	 * here; equals and hashCode treat a null component as a value of its own.
	 */
	public ActivityTimeWeight(final String component, final long time, final float weight) {
		this(ComponentName.unflattenFromString(component), time, weight);
	}
	
	
	@Override
	public boolean equals(Object obj) {

		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		
		final ActivityTimeWeight other = (ActivityTimeWeight)obj;
		if (this.component == null) {
			if (other.component != null) return false;
		}
		else if (!this.component.equals(other.component)) return false;
		if (this.time != other.time) return false;
		// Comparing bit patterns makes two NaN weights equal and keeps 0.0f and -0.0f apart,
		// matching the hash below.
		if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(other.weight)) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.component == null) ? 0 : this.component.hashCode());
		result = prime * result + (int) (this.time ^ (this.time >>> 32));
		result = prime * result + Float.floatToIntBits(this.weight);
		return result;
	}
	
	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("["); //$NON-NLS-1$
		builder.append("; activity:").append(this.component); //$NON-NLS-1$
		builder.append("; time:").append(this.time); //$NON-NLS-1$
		// BigDecimal prints the float's exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625; NaN and infinities go to String.valueOf because the
		// BigDecimal constructor throws on them.
		builder.append("; weight:").append(Float.isNaN(this.weight) || Float.isInfinite(this.weight) //$NON-NLS-1$
				? String.valueOf(this.weight) : new BigDecimal(this.weight).toString());
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
}
