package edu.jhu.util;

/**
 * A count, such as the frequency of a form in a corpus.
 */
public class Counter {

	public int value = 0;

	public Counter(int value) { this.value = value; }

	public String toString() { return Integer.toString(value); }
}
