package edu.jhu.features;

import edu.jhu.util.IntTrie;

import java.util.BitSet;

/**
 * A projection of the words: the default one keeps every segment of the feature matrix, a tier
 * only the segments it is given (those of one natural class). Symbols off the projection (word
 * boundaries that are not matrix rows included) are skipped by Constraint.evaluate and the tries.
 * Build projections after the word boundaries are set: segs_ and segmentMaskBoolean are sized
 * syms.size() at construction.
 */
public class Projection {

	public String name = "default";
	Alphabet alphabet = null;
	public BitSet segmentMask = null;				// the segments of the projection
	public boolean[] segmentMaskBoolean = null;		// the same, indexed by symbol id
	public boolean anySegmentMasked = false;		// true for a tier
	// the natural classes over the projection's segments (with complements when asked)
	public NaturalClasses naturalClasses = null;

	public Corpus corpus = null;
	public Corpus sample = null;
	public int maxConLength = 3;					// longest sequence indexed in the tries
	public IntTrie corpusIndexer = null;			// the corpus forms' tier sequences
	public IntTrie sampleIndexer = null;			// the sample forms' tier sequences
	public IntTrie conTrie = null;					// enumerated constraints, if any

	// the default projection
	public Projection(Alphabet alph, boolean complements) {
		BitSet segments = new BitSet();
		segments.set(0, alph.nSegments);
		init(alph, complements, segments);
	}

	// a tier keeping only tierSegments
	public Projection(Alphabet alph, boolean complements, String name, BitSet tierSegments) {
		this.name = name;
		init(alph, complements, tierSegments);
		anySegmentMasked = true;
	}

	void init(Alphabet alph, boolean complements, BitSet segments) {
		alphabet = alph;
		segmentMask = (BitSet) segments.clone();
		segmentMaskBoolean = new boolean[alph.syms.size()];
		for(int s = segmentMask.nextSetBit(0); s != -1; s = segmentMask.nextSetBit(s + 1))
			segmentMaskBoolean[s] = true;
		naturalClasses = new NaturalClasses(alph, segmentMask, complements);
	}

	public Alphabet getAlphabet() { return alphabet; }

	public void setCorpus(Corpus c) {
		corpus = c;
		corpusIndexer = index(c);
	}

	public void setSample(Corpus s) {
		sample = s;
		sampleIndexer = index(s);
	}

	// a trie of every tier sequence up to maxConLength long in each distinct form k of c
	IntTrie index(Corpus c) {
		IntTrie trie = new IntTrie(maxConLength);
		for(int k = 0; k < c.data_size; k++) {
			int[] x = c.rawData.get(k);
			int[] tier = new int[x.length];
			int len = 0;
			for(int s : x) if(segmentMaskBoolean[s]) tier[len++] = s;
			trie.add(tier, len, k, c.data_freq[k]);
		}
		return trie;
	}
}
