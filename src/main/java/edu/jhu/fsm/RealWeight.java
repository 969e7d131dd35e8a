/*
 * Wraps one double as a weight whose equality goes by Double.compare, so NaN equals NaN and 0.0
 * differs from -0.0, agreeing with Double.hashCode.
 */
package edu.jhu.fsm;

/**
 * Weight holding one double (real, tropical and log semirings).
 */
public class RealWeight extends Weight {

	public double value;

	public RealWeight(double value) { this.value = value; }

	public double doubleValue() { return value; }

	public Weight copy() {
		RealWeight w = new RealWeight(value);
		w.id = id;
		return w;
	}

	public boolean equals(Object o) {
		return (o instanceof RealWeight) && Double.compare(((RealWeight) o).value, value) == 0;
	}

	public int hashCode() { return Double.hashCode(value); }

	public String toString() { return Double.toString(value); }
}
