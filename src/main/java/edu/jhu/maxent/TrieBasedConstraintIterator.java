/*
 * Enumerates constraints stored as paths of natural-class ids in a trie, depth first and at most
 * maxLen classes long. For each constraint it also tracks the nodes of an observed
 * segment-sequence trie, and optionally a sampled one, whose paths match it so far. Each depth
 * holds an iterator over constraint-trie children and a list of matching segment nodes; the
 * matches at depth d come from extending the matches at d-1 by children whose segment belongs to
 * the current class. init must run before next; each call to next publishes one constraint through
 * constraintNode, segsObserve and segsSample, and sets them to null once the trie is exhausted.
 */
package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.util.IntTrie;
import edu.jhu.util.IntTrieNode;

import gnu.trove.iterator.TIntObjectIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrieBasedConstraintIterator extends ConstraintIterator {

	IntTrie conTrie = null;
	IntTrie segSeqTrieObserve = null;
	IntTrie segSeqTrieSample = null;
	
	NaturalClass[] naturalClasses = null;

	int maxLen = 0;
	boolean sample = false;
	
	ArrayList<Iterator<IntTrieNode>> conStack = null;
	ArrayList<ArrayList<IntTrieNode>> segStackObserve = null;
	ArrayList<ArrayList<IntTrieNode>> segStackSample = null;

	ArrayList<IntTrieNode> segSeqRtObserve = null;
	ArrayList<IntTrieNode> segSeqRtSample = null;

	NaturalClass naturalClass = null;

	public int depth = 0;

	public TrieBasedConstraintIterator(IntTrie conTrie,
			IntTrie segSeqTrieObserve,
			IntTrie segSeqTrieSample,
			NaturalClass[] naturalClasses,
			int maxLen) {
		this.conTrie = conTrie;
		this.segSeqTrieObserve = segSeqTrieObserve;
		this.segSeqTrieSample = segSeqTrieSample;

		this.naturalClasses = naturalClasses;
		this.maxLen = maxLen;

		// Sampling is enabled only when a sample trie is given. Each root is wrapped in a
		// one-element list so depth 0 extends from the root with the same loop as every other
		// depth.
		this.sample = (segSeqTrieSample != null);
		segSeqRtObserve = new ArrayList<IntTrieNode>();
		segSeqRtObserve.add(segSeqTrieObserve.rtNode);
		if ( sample ) {
			segSeqRtSample = new ArrayList<IntTrieNode>();
			segSeqRtSample.add(segSeqTrieSample.rtNode);
		}
	}

	@Override
	public void init(int maxLen) {
		this.maxLen = maxLen;
		init();
	}

	@Override
	public void init() {
		// Stacks are rebuilt only when missing or shorter than maxLen; otherwise the existing
		// lists are reused and cleared per level as they are visited.
		if ( conStack == null || conStack.size() < maxLen ) {
			conStack = new ArrayList<Iterator<IntTrieNode>>(maxLen);
			segStackObserve = new ArrayList<ArrayList<IntTrieNode>>(maxLen);
			segStackSample = new ArrayList<ArrayList<IntTrieNode>>(maxLen);
			for ( int i = 0; i < maxLen; i++ ) {
				conStack.add(null);
				segStackObserve.add(new ArrayList<IntTrieNode>());
				segStackSample.add(new ArrayList<IntTrieNode>());				
			}
		}

		conStack.set(0,conTrie.rtNode.nodes().iterator());
		depth = 0;		
	}

	@Override
	public void next() {
		Iterator<IntTrieNode> iter = null;

		// When a level's iterator runs out, the search pops back a level; depth reaching -1 means
		// every constraint has been produced.
		while ( depth >= 0 ) {
			iter = conStack.get(depth);

			if ( !iter.hasNext() ) {
				depth--;
			} else {
				
				// Each constraint is published before any of its extensions, giving preorder over
				// the constraint trie.
				constraintNode = iter.next();				
				naturalClass = naturalClasses[constraintNode.id];

				segsObserve = segStackObserve.get(depth);
				segsObserve.clear();
				
				// if you are at the depth this constraint was first used
				//   use the root segSeqTrie node
				//   otherwise, reuse the segSeqTrie nodes from one depth before
				
				List<IntTrieNode> segsPrev = 
					(depth == 0) ? segSeqRtObserve : segStackObserve.get(depth-1);
				
				IntTrieNode segPrev = null;
				TIntObjectIterator<IntTrieNode> nodeIter = null;
				// Children of each previous match are kept only if their segment key is in the
				// class. For example, from the root alone with a class covering segments 3 and 5,
				// the matches become the root's children keyed 3 and 5 that exist. Null nodes mark
				// a leaf with no children.
				for ( int i = segsPrev.size()-1; i >= 0; i-- ) {
					segPrev = segsPrev.get(i);
					if ( segPrev.nodes != null ) {
						nodeIter = segPrev.nodes.iterator();
						for ( int j = segPrev.nodes.size()-1; j >=0; j-- ) {
							nodeIter.advance();
							if ( naturalClass.segs_[nodeIter.key()] ) {
								segsObserve.add(nodeIter.value());
							}
						}
					}
				}

				// might need to unify this into one loop, would need to
				//   save a pointer in IntTrieNode pair to sample tries
				if ( sample ) {
					segsSample = segStackSample.get(depth);
					segsSample.clear();				
					
					segsPrev = 
						(depth == 0) ? segSeqRtSample : segStackSample.get(depth-1);

					for ( int i = segsPrev.size()-1; i >= 0; i-- ) {
						segPrev = segsPrev.get(i);
						if ( segPrev.nodes != null ) {
							nodeIter = segPrev.nodes.iterator();
							for ( int j = segPrev.nodes.size()-1; j >=0; j-- ) {
								nodeIter.advance();
								if ( naturalClass.segs_[nodeIter.key()] ) {
									segsSample.add(nodeIter.value());
								}
							}
						}
					}
				}
				
				// A child iterator is pushed only below maxLen, so no constraint longer than
				// maxLen is produced; the pushed iterator is read on the next call.
				if ( depth < maxLen-1 ) {				
					conStack.set(depth+1,constraintNode.nodes().iterator());
					depth++;
				}
				return;				
			}
		}
		
		constraintNode = null;
		segsObserve = null;
		segsSample = null;
		naturalClass = null;
	}
	
}
