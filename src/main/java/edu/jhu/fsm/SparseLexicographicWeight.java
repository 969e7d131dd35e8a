package edu.jhu.fsm;

import java.util.Arrays;

/**
 * A violation vector stored by its nonzero entries: len of them, at indxs with counts vals
 * (vals == null when there are none, i.e. no violations). Equal by content.
 */
public class SparseLexicographicWeight extends Weight {

	public int len;
	public int[] indxs, vals;

	// the nonzero entries of w's vector (null vector = none); keeps w's id
	public SparseLexicographicWeight(LexicographicWeight w) {
		int[] v = w.value;
		if(v != null) for(int x : v) if(x != 0) len++;
		if(len > 0) {
			indxs = new int[len];
			vals = new int[len];
			int j = 0;
			for(int i = 0; i < v.length; i++) if(v[i] != 0) {
				indxs[j] = i;
				vals[j++] = v[i];
			}
		}
		id = w.id;
	}

	// from nonzero entries in increasing index order (arrays of length len; null when len = 0)
	SparseLexicographicWeight(int len, int[] indxs, int[] vals) {
		this.len = len;
		this.indxs = indxs;
		this.vals = vals;
	}

	public Weight copy() {
		SparseLexicographicWeight w = new SparseLexicographicWeight(len, (indxs == null) ? null : indxs.clone(), (vals == null) ? null : vals.clone());
		w.id = id;
		return w;
	}

	public boolean equals(Object o) {
		if(!(o instanceof SparseLexicographicWeight)) return false;
		SparseLexicographicWeight w = (SparseLexicographicWeight) o;
		return Arrays.equals(w.indxs, indxs) && Arrays.equals(w.vals, vals);
	}

	public int hashCode() { return 31 * Arrays.hashCode(indxs) + Arrays.hashCode(vals); }

	// {index:count, ...}
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for(int i = 0; i < len; i++) sb.append(i == 0 ? "" : ", ").append(indxs[i]).append(":").append(vals[i]);
		return sb.append("}").toString();
	}
}
