package edu.jhu.maxent;

import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;

/** Interface to stream scope matches off of an IntTrie.
 * 
 *  Exposes the public variables 'constraintNode', 'segsObserve' and
 *  'segsSample'; after the init() method of the iterator is called,
 *  each step advances 'constraintNode' and fills the match lists.
 */
public class ConstraintIterator {
    public IntTrieNode constraintNode = null;
    public ArrayList<IntTrieNode> segsObserve = new ArrayList<IntTrieNode>();
    public ArrayList<IntTrieNode> segsSample = new ArrayList<IntTrieNode>();

    /**
     * The base versions do nothing and leave constraintNode null. Subclasses override init() and
     * next().
     */
    public void init(int maxLen) {
        
    }
    
    public void init() {
        
    }

    public void next() {
        
    }
    
}
