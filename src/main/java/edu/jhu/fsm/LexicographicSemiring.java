package edu.jhu.fsm;

/**
 * Semiring on violation vectors of length n (LexicographicWeight, null = zero vector): plus is the
 * lexicographic minimum, times the vector sum.
 */
public class LexicographicSemiring extends Semiring {

	int n;

	public LexicographicSemiring(int n) { this.n = n; }

	// the vector of Integer.MAX_VALUE, above every vector
	public Weight zero() {
		int[] v = new int[n];
		java.util.Arrays.fill(v, Integer.MAX_VALUE);
		return new LexicographicWeight(v);
	}

	public Weight one() { return new LexicographicWeight(new int[n]); }

	public Weight oplus(Weight a, Weight b) {
		int[] x = ((LexicographicWeight) a).value, y = ((LexicographicWeight) b).value;
		int m = Math.max(length(x), length(y));
		for(int i = 0; i < m; i++) {
			int c = Integer.compare(get(x, i), get(y, i));
			if(c != 0) return (c < 0) ? a : b;
		}
		return a;
	}

	public Weight otimes(Weight a, Weight b) {
		int[] x = ((LexicographicWeight) a).value, y = ((LexicographicWeight) b).value;
		int[] z = new int[Math.max(length(x), length(y))];
		for(int i = 0; i < z.length; i++) z[i] = get(x, i) + get(y, i);
		return new LexicographicWeight(z);
	}

	static int length(int[] x) { return (x == null) ? 0 : x.length; }

	static int get(int[] x, int i) { return (i < length(x)) ? x[i] : 0; }
}
