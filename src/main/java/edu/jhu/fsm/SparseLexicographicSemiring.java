package edu.jhu.fsm;

/**
 * Sparse violation vectors (SparseLexicographicWeight) under the vector sum as times; plus and zero
 * are not defined (path profiling needs only times).
 */
public class SparseLexicographicSemiring extends Semiring {

	public Weight zero() { throw new UnsupportedOperationException("no sparse zero vector"); }

	public Weight one() { return new SparseLexicographicWeight(0, null, null); }

	public Weight oplus(Weight a, Weight b) { throw new UnsupportedOperationException("only times is defined"); }

	// merge of the nonzero entries, dropping sums that are 0
	public Weight otimes(Weight a, Weight b) {
		SparseLexicographicWeight x = (SparseLexicographicWeight) a, y = (SparseLexicographicWeight) b;
		int[] indxs = new int[x.len + y.len], vals = new int[x.len + y.len];
		int i = 0, j = 0, len = 0;
		while(i < x.len || j < y.len) {
			int kx = (i < x.len) ? x.indxs[i] : Integer.MAX_VALUE, ky = (j < y.len) ? y.indxs[j] : Integer.MAX_VALUE;
			int v = 0;
			if(kx <= ky) v += x.vals[i++];
			if(ky <= kx) v += y.vals[j++];
			if(v != 0) {
				indxs[len] = Math.min(kx, ky);
				vals[len++] = v;
			}
		}
		if(len == 0) return new SparseLexicographicWeight(0, null, null);
		return new SparseLexicographicWeight(len, java.util.Arrays.copyOf(indxs, len), java.util.Arrays.copyOf(vals, len));
	}
}
