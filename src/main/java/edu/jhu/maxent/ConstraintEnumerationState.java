/*
 * Holds one step of constraint enumeration: a constraint trie node, the matching sequence-trie
 * nodes, and the constraint's length in natural classes.
 */
package edu.jhu.maxent;

import edu.jhu.util.IntTrieNode;

import java.util.List;

/** Used to maintain state information during constraint enumeration. */
class ConstraintEnumerationState {
    ConTrieNode constraintNode = null;
    List<IntTrieNode> sequenceNodes = null;
    int length = 0;

    ConstraintEnumerationState(ConTrieNode constraintNode, List<IntTrieNode> sequenceNodes,
            int length) {
        this.constraintNode = constraintNode;
        this.sequenceNodes  = sequenceNodes;
        this.length = length;
    }
}
