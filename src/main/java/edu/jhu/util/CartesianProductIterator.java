package edu.jhu.util;

/**
 * Steps through every combination that takes one value from each row of choices, the last
 * position changing fastest. next() returns each combination once (in a buffer that the next
 * call overwrites), then null.
 */
public class CartesianProductIterator {

	int[][] choices = null;
	int[] indx = null;
	int[] value = null;
	boolean done = false;

	public void init(int[][] choices) {
		this.choices = choices;
		indx = new int[choices.length];
		value = new int[choices.length];
		done = false;
		for(int[] row : choices)
			if(row.length == 0) done = true;
		indx[choices.length - 1] = -1;
	}

	public int[] next() {
		if(done) return null;
		int i = choices.length - 1;
		while(i >= 0 && ++indx[i] == choices[i].length) {
			indx[i] = 0;
			i--;
		}
		if(i < 0) {
			done = true;
			return null;
		}
		for(int j = 0; j < choices.length; j++) value[j] = choices[j][indx[j]];
		return value;
	}
}
