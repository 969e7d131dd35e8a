package edu.jhu.features;

import edu.jhu.util.SymbolTable;

import java.util.ArrayList;

/**
 * The segments of a feature matrix: ids 0..nSegments-1 in syms, in file order, and their feature
 * values. Symbols added later (e.g. word boundaries the matrix lacks) get ids >= nSegments.
 */
public class Alphabet {

	public SymbolTable syms = new SymbolTable();
	public int nSegments = 0;
	public ArrayList<String> featureNames = new ArrayList<String>();
	// features[s][f] = +1, -1 or 0: the value of feature f for segment s
	public int[][] features = null;

	/**
	 * The names of x's symbols, up to a -1 if there is one, joined by single spaces; the word
	 * boundaries are left out when dropBoundaries is true.
	 */
	public String decodeString(int[] x, boolean dropBoundaries) {
		StringBuilder s = new StringBuilder();
		for(int id : x) {
			if(id == -1) break;
			if(dropBoundaries && syms.isBoundary(id)) continue;
			if(s.length() > 0) s.append(' ');
			s.append(syms.get(id));
		}
		return s.toString();
	}
}
