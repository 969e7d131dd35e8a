package edu.jhu.util;

import gnu.trove.iterator.TIntObjectIterator;

/**
 * Iterator over an IntObjectMap: next() advances and returns the key, value() its value.
 */
public class IntObjectIterator<T> implements TIntObjectIterator<T> {

	TIntObjectIterator<T> iter = null;

	public IntObjectIterator(TIntObjectIterator<T> iter) { this.iter = iter; }

	public int next() {
		iter.advance();
		return iter.key();
	}

	public boolean hasNext() { return iter.hasNext(); }

	public void advance() { iter.advance(); }

	public int key() { return iter.key(); }

	public T value() { return iter.value(); }

	public T setValue(T val) { return iter.setValue(val); }

	public void remove() { iter.remove(); }
}
