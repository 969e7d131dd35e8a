/*
 * Forwards hasNext, next and remove to the wrapped Trove iterator, so IntSet can hand out this
 * type.
 */
package edu.jhu.util;

import gnu.trove.iterator.TIntIterator;

/**
 * Iterator over the ints of an IntSet.
 */
public class IntIterator implements TIntIterator {

	TIntIterator iter = null;

	public IntIterator(TIntIterator iter) { this.iter = iter; }

	public boolean hasNext() { return iter.hasNext(); }

	public int next() { return iter.next(); }

	public void remove() { iter.remove(); }
}
