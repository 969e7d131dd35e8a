/*
 * Wraps a violation vector as a weight that is compared and hashed by the array's contents, so
 * equal vectors act as one key in a weight map.
 */
package edu.jhu.fsm;

import java.util.Arrays;

/**
 * Weight holding a vector of violation counts (null = empty vector).
 */
public class LexicographicWeight extends Weight {

	public int[] value;

	public LexicographicWeight(int[] value) { this.value = value; }

	public int[] value() { return value; }

	public Weight copy() {
		// Clones the array so that later edits to either vector leave the other alone.
		LexicographicWeight w = new LexicographicWeight(value == null ? null : value.clone());
		w.id = id;
		return w;
	}

	public boolean equals(Object o) {
		return (o instanceof LexicographicWeight) && Arrays.equals(((LexicographicWeight) o).value, value);
	}

	public int hashCode() { return Arrays.hashCode(value); }

	public String toString() { return Arrays.toString(value); }
}
