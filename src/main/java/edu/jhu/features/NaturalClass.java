package edu.jhu.features;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * A natural class of a projection: id is its index in the projection's array, name a smallest
 * feature bundle that picks it out (e.g. "[+syll,-nas]", "[]" for all segments, "[^+nas]" for a
 * complement).
 */
public class NaturalClass {

	public int id = -1;
	public String name = null;
	public BitSet segs = null;			// the segments of the class
	public boolean[] segs_ = null;		// the same, indexed by symbol id (sized syms.size())
	public int size = 0;				// number of segments
	/**
	 * One BitSet Y\X for each class Y of the projection that strictly contains this class X (the
	 * all-segments class has none). ConstraintUtil.getUnblockedClasses keeps X in a context only
	 * when every diff meets the segments seen there, i.e. when X picks out different context
	 * segments than every larger class.
	 */
	public ArrayList<BitSet> diffs = new ArrayList<BitSet>();
	// true for a class added as the complement (within the projection) of another class
	public boolean complement = false;

	public NaturalClass(int id, String name, BitSet segs, int nSymbols, boolean complement) {
		this.id = id;
		this.name = name;
		this.segs = segs;
		this.complement = complement;
		size = segs.cardinality();
		segs_ = new boolean[nSymbols];
		for(int s = segs.nextSetBit(0); s != -1; s = segs.nextSetBit(s + 1)) segs_[s] = true;
	}

	public String toString() { return name; }
}
