package edu.jhu.util;

import gnu.trove.set.hash.TIntHashSet;

/**
 * Set of ints whose iterator is an IntIterator.
 */
public class IntSet extends TIntHashSet {

	@Override
	public IntIterator iterator() { return new IntIterator(super.iterator()); }
}
