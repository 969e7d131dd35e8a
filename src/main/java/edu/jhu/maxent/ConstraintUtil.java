package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrie;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Static utility class for constraint enumeration, including
 *  traversal of the trie of input sequences.
 */
public class ConstraintUtil {


    // Lists for storing the output of the trie traversal.
    static List<IntTrieNode> oldNodes = new ArrayList<IntTrieNode>();
    /**
     * These buffers are static and shared by every call. A returned list stays valid only until
     * the next call.
     */
    static List<IntTrieNode> newNodes = new ArrayList<IntTrieNode>();
    static List<IntTrieNode> tmpNodes = null;

    /** Returns the leaves of all data sequences
     *  matching the given pattern.
     *  
     * @param constraint Pattern to execute over the trie.
     * @param obsSegSeqTrie Trie in which to run the pattern.
     * @return Leaves of all matching sequences.
     */
    public static List<IntTrieNode> getSupport(NaturalClass[] constraint,
            IntTrie obsSegSeqTrie)
    {
        // Load the root node into the old-nodes list.
        oldNodes.clear();
        oldNodes.add(obsSegSeqTrie.rtNode);

        // A null pattern is treated as empty. In that case the result holds just the root.
        int constraintLength = (constraint == null) ? 0 : constraint.length;
        
        // For each position in the constraint...
        for (int i = 0; i < constraintLength; ++i) {

            // Clear the buffer for new nodes
            newNodes.clear();

            // For each node in oldNodes, for each child node
            // in the trie, if the natural class contains the
            // node's id, advance into it.
            for (IntTrieNode oldNode: oldNodes) {
                for (IntTrieNode nextNode: oldNode.nodes()) {
                    // segs_ is indexed by segment id.
                    if (constraint[i].segs_[nextNode.id]) {
                        newNodes.add(nextNode);
                    }
                }
            }

            // Swap the old and new node lists to continue on
            // the next iteration.
            tmpNodes = oldNodes;
            oldNodes = newNodes;
            newNodes = tmpNodes;
        }
        // This is the shared buffer itself, not a copy.
        return oldNodes;
    }

    /** <b>Collects</b> the set of input segments that occur in the context 
     * given by the specified sequence of natural classes.
     * @param constraintPrefix The sequence of natural classes. 
     * @param obsSegSeqTrie The trie of input sequences.
     * @param segsInContext (<i>Output parameter</i>) A bitset where bit x
     *   is set if segment x occurs in the specified context.
     * @return segsInContext 
     */
    public static BitSet getSegmentsInContext(
            NaturalClass[] constraintPrefix, IntTrie obsSegSeqTrie,
            BitSet segsInContext)
    {
        segsInContext.clear();
        // The matches land in oldNodes, which the loop below reads.
        getSupport(constraintPrefix, obsSegSeqTrie);
        for (IntTrieNode oldNode: oldNodes) {
            for (IntTrieNode nextNode: oldNode.nodes()) {
                segsInContext.set(nextNode.id);
            }
        }
        return segsInContext;
    }
    
    // Buffer to store set of potentially-applicable natural classes
    // when checking for unviable (blocked) types.
    static List<NaturalClass> unblockedClasses = new ArrayList<NaturalClass>();

    /** <b>Computes</b> the set of viable (unblocked) natural-class types given
     *  the positive example inputs observed in context. A class is blocked
     *  if one of its differences shares no segment with the context.
     *  
     * @param naturalClasses List of natural class types.
     * @param segmentSet Set of segments occurring in the context in question.
     * @return The unblocked natural classes.
     */
    public static List<NaturalClass> getUnblockedClasses(NaturalClass[] naturalClasses,
            BitSet segmentSet)
    {
        unblockedClasses.clear();
        
        // A class is dropped if any one of its diffs misses the context. A class with null diffs
        // is always kept.
        scan_naturalclasses: for (NaturalClass x: naturalClasses) {

            // For each difference of two natural classes...
            if (x.diffs != null) {
                for (BitSet diff: x.diffs) {
                    if (!diff.intersects(segmentSet)) {
                        continue scan_naturalclasses;
                    }
                }
            }
            unblockedClasses.add(x);
        }
        // This is the shared static list, which the next call overwrites.
        return ConstraintUtil.unblockedClasses;
    }


    /** <b>Combines</b> <tt>getSegmentsInContext()</tt> and 
     * <tt>getUnblockedClasses()</tt>. 
     */
    public static List<NaturalClass> getUnblockedClassesInContext(NaturalClass[] constraintPrefix,
            NaturalClass[] naturalClasses, IntTrie obsSegSeqTrie, BitSet segsInContext)
    {
        getSegmentsInContext(constraintPrefix, obsSegSeqTrie, segsInContext);
        getUnblockedClasses(naturalClasses, segsInContext);
        return unblockedClasses;
    }
        
    /** Returns the scope size of the constraint represented by
     *  the given trie node.
     */
    public static double scopeSize(Projection proj, ConTrieNode conNode) {
        double scopeSize = 1;
        // Walks from the node up through pred, multiplying class sizes once per level. Classes of
        // sizes 3, 2 and 4 give 24.
        for (int i = conNode.depth; i > 0; --i) {
            scopeSize *= proj.naturalClasses.naturalClasses[conNode.id].size;
            conNode = (ConTrieNode) conNode.pred;
        }
        return scopeSize;
    }

    /** Returns the scope size of the constraint (rather than the
     *  trie node).
     */
    public static double scopeSize(Projection proj, Constraint C) {
        double scopeSize = 1;
        // Computes the same product over the pattern array, so a pattern of sizes 3, 2 and 4 also
        // gives 24.
        for (int i = C.length-1; i >= 0; --i) {
            scopeSize *= C.pattern[i].size;
        }
        return scopeSize;
    }

    
}
