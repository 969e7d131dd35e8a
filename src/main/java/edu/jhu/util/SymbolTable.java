package edu.jhu.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Symbol names to ids 0..n-1 in the order added, and back. The word-boundary symbols are marked
 * by setWordBegin and setWordEnd, which add them when the table lacks them.
 */
public class SymbolTable {

	public ArrayList<String> syms = new ArrayList<String>();
	public ArrayList<Integer> ids = new ArrayList<Integer>();
	HashMap<String, Integer> index = new HashMap<String, Integer>();

	public int wordBegin = -1;
	public int wordEnd = -1;

	// returns the id of x, adding it when absent
	public int add(String x) {
		Integer id = index.get(x);
		if(id != null) return id;
		id = syms.size();
		syms.add(x);
		ids.add(id);
		index.put(x, id);
		return id;
	}

	public String get(int id) { return syms.get(id); }

	// returns the id of x, or -1 when the table lacks it
	public int get(String x) {
		Integer id = index.get(x);
		return (id == null) ? -1 : id;
	}

	public int size() { return syms.size(); }

	public void setWordBegin(String x) { wordBegin = add(x); }

	public void setWordEnd(String x) { wordEnd = add(x); }

	public boolean isBoundary(int id) { return id == wordBegin || id == wordEnd; }

	public String toString() { return syms.toString(); }
}
