package edu.jhu.util;

import java.util.Comparator;

/**
 * Lexicographic order on int arrays; a proper prefix comes first.
 */
public class IntArrayComparator implements Comparator<int[]> {

	public int compare(int[] x, int[] y) {
		int n = Math.min(x.length, y.length);
		for(int i = 0; i < n; i++)
			if(x[i] != y[i]) return (x[i] < y[i]) ? -1 : 1;
		return Integer.compare(x.length, y.length);
	}
}
