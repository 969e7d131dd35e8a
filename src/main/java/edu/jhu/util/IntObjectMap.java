package edu.jhu.util;

import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * Map from int keys to objects whose iterator is an IntObjectIterator.
 */
public class IntObjectMap<T> extends TIntObjectHashMap<T> {

	@Override
	public IntObjectIterator<T> iterator() { return new IntObjectIterator<T>(super.iterator()); }
}
