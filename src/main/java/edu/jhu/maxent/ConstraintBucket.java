package edu.jhu.maxent;

import java.util.LinkedList;

/** Container for rules Z or pairs [Z1,Z2] that share a constraint
 *  signature.
 */
public class ConstraintBucket {

    /** The list of rules in the bucket */
    public LinkedList<ConTrieNode> list = null;
    
    /** Whether the bucket has been pruned */
    public boolean pruned = false;
    
    /**
     * Starts empty and unpruned.
     */
    public ConstraintBucket() {
        list = new LinkedList<ConTrieNode>();
        pruned = false;
    }

    /** Add a rule to the bucket and mark the bucket as unpruned. */
    public void add(ConTrieNode X) {
        list.add(X);
        // Any addition can invalidate an earlier pruning, so the flag is cleared and the bucket
        // must be pruned again.
        pruned = false;
    }

    /** <b>Returns</b> a string representation of the bucket. */
    public String toString() {
        return list.toString();
    }
    
}
