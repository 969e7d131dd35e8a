package edu.jhu.maxent;

import edu.jhu.features.Alphabet;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrie;
import edu.jhu.util.IntTrieNode;

import gnu.trove.map.hash.TDoubleIntHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** 
 * Enumerate natural-class constraints based on their support in
 * unannotated input data.
 */
public class ConstraintEnumerator {

    // Model components
    Projection       projection = null;
    Alphabet         alphabet = null;
    NaturalClass[]   naturalClasses = null;
    IntTrie          observedSequences = null; 

    /** Constraints longer than this limit are not enumerated. */
    int maxConstraintLength = 0;

    /** A counter for tracking number of constraints collected. */
    static int nUnprunedConstraints = 0;
    
    // Queues used during constraint enumeration.
    Deque<ConstraintEnumerationState> Q = new ArrayDeque<ConstraintEnumerationState>();
    /**
     * R gathers the extended states during one pass. S only holds a reference while Q and R are
     * swapped.
     */
    Deque<ConstraintEnumerationState> R = new ArrayDeque<ConstraintEnumerationState>();
    Deque<ConstraintEnumerationState> S = null;
    
    /** Constraint pruning object. */
    ConstraintPruner pruner = null;
    
    /**
     * Maps a scope size to the number of enumerated constraints with that size.
     */
    TDoubleIntHashMap scopeIndex = new TDoubleIntHashMap();
    
    /** The collected constraints. */
    IntTrie conTrie = null;
    
    /** Enumerates and prunes the constraints in a projection.
     *  
     * @param projection The projection. 
     * @param maxConstraintLength Constraints longer than this threshold are discarded.
     * @param pruner Constraint pruner (e.g., k-bucketing) -- may be null.
     * @return IntTrie containing the enumerated (and pruned) constraints.
     */
    public IntTrie apply(Projection projection, int maxConstraintLength,
            ConstraintPruner pruner)
    {
        init(projection, maxConstraintLength, pruner);
        
        // Each pass extends every constraint of length len-1 by one class. After the pass, Q holds
        // only the constraints of length len.
        for (int len = 1; len <= maxConstraintLength; ++len) {
            enumerateConstraints(len);
            // Prints how many constraints of length len were built.
            System.out.println("\t\t" + Q.size());
            pruneConstraints();
            addConstraints();
        }
        
        Q.clear();
        return conTrie;
    }
    
    /** Initializes the necessary components for constraint
     *  enumeration. 
     */
    public void init(Projection projection, int maxConstraintLength,
            ConstraintPruner pruner)
    {
        this.projection = projection;
        this.alphabet = projection.getAlphabet();
        this.naturalClasses = projection.naturalClasses.naturalClasses;
        this.observedSequences = projection.corpusIndexer;
        this.maxConstraintLength = maxConstraintLength;
        this.pruner = pruner;
        // The counter is static and shared by all instances, so it is reset here on every init.
        nUnprunedConstraints = 0;
        
        // Initialize the constraint trie
        conTrie = new IntTrie(maxConstraintLength);
        // The root has id -1 and depth 0 and stands for the empty constraint.
        conTrie.rtNode = new ConTrieNode(-1, 0);

        // Initialize queue with a dummy node and the root node
        // of the segment-sequence trie
        ConTrieNode q0_con = (ConTrieNode) conTrie.rtNode;
        List<IntTrieNode> q0_segs = new ArrayList<IntTrieNode>();
        // Starts at the root of the corpus trie, so every observed sequence is a candidate before
        // any class is matched.
        q0_segs.add(observedSequences.rtNode);
        
        ConstraintEnumerationState q0 =
            new ConstraintEnumerationState(
                    q0_con, q0_segs, 0);

        Q.clear();
        Q.add(q0);
        scopeIndex.clear();
    }
    
    /** Enumerates constraints of length k based on constraints 
     * of length k-1. When the enumeration is complete, the queue Q
     * will contain the leaf nodes corresponding to all viable constraints
     * of length k.  **/
    public void enumerateConstraints(int len) {

        // For the current iteration, successfully-extended
        // constraints are pushed onto R and then swapped to Q
        // at the end of the iteration. Trie nodes are constructed
        // and linked to their parent as they are added to R.
        ConstraintEnumerationState q = null;
        // States popped from Q have length len-1.
        ConstraintEnumerationState r = null;
        ConTrieNode                r_con = null;
        List<IntTrieNode>          r_seqs = null;
        
        BitSet nextSegs = new BitSet(alphabet.nSegments);
        List<NaturalClass> unblockedClasses = null;
        
        // Continue generating constraints until the queue
        // is exhausted, except to avoid combinatorial explosion
        // we only generate constraints up to length k.
        // At iteration k, each constraint on the queue has length
        // k-1.
        while (! Q.isEmpty()) {

            // Get the current natural-class constraint from the head of the
            // queue.
            q = Q.pop();
            ConTrieNode    q_con = q.constraintNode;
            List<IntTrieNode>  q_seqs = q.sequenceNodes;

            // If the current constraint has already reached length k,
            // or if it is a blocked (zero-support) rule, skip over it.
            if (q.length >= len || q_con.supportSum == 0) {
                continue;
            }
            
            // Collect the set of segments that occur in context and
            // use them to construct the set of valid (nonblocked)
            // unary rules that extend the current rule.
            Map<Integer, List<IntTrieNode>> nextSeqs =
                q_seqs.stream()
                .flatMap(seq -> seq.nodes().stream())
                .collect(Collectors.groupingBy(IntTrieNode::getId));
                        
            nextSegs.clear();
            for (Integer x: nextSeqs.keySet()) {
                nextSegs.set(x);
            }
            unblockedClasses = ConstraintUtil.getUnblockedClasses(
                    naturalClasses, nextSegs);

            // Build the extended rule and add it as a child of the
            // current rule.
            for (NaturalClass x: unblockedClasses) {
                  // The child sits one level deeper than its parent. Its id is the natural class
                  // that was appended.
                  r_con = new ConTrieNode(x.id, q.constraintNode.depth + 1);
                  r_con.pred = q_con;
                  
                  // The child's matches are the following nodes whose segment belongs to class x.
                  r_seqs =
                      nextSeqs.keySet()
                      .stream()
                      .filter(i -> x.segs_[i])
                      .flatMap(i -> nextSeqs.get(i).stream())
                      .collect(Collectors.toList());

                  // Support is the integer sum of the matched nodes' total counts. For example,
                  // nodes with counts 3 and 4 give 7.
                  r_con.supportSum =
                          r_seqs.stream()
                          .mapToInt(IntTrieNode::getTotalCount)
                          .reduce(0, (i,j) -> i+j);
                  // Links the child under its parent as soon as it is built. addConstraints links
                  // it again through pred.
                  q.constraintNode.putNode(r_con);
                  
                  r = new ConstraintEnumerationState(
                          r_con, r_seqs, q.length+1);
                  R.push(r);

                  // Prints a progress dot after every 100000 states pushed.
                  if (R.size() % 100000 == 0) {
                      System.out.print(". ");
                  }
                  scopeIndex.adjustOrPutValue(
                          ConstraintUtil.scopeSize(projection, r_con), 1, 1);
            }

        }

        // Swap the queues
        S = Q;
        Q = R;
        R = S;
        R.clear();
    }


    /** Prune the current constraints to limit model complexity. */
    public void pruneConstraints() {
        // A null pruner keeps every constraint. Any non-null pruner ends the process.
        if (pruner == null) return;
        
        System.out.println("Error: pruning not yet supported.");
        System.exit(1);
        
    }


    /** Adds any surviving constraints to the output trie. */
    public void addConstraints() {
        
        ConTrieNode q_con = null;
        // Q holds only the constraints built in the latest pass.
        for (ConstraintEnumerationState q: Q) {
            q_con = q.constraintNode;
            q_con.pred.putNode(q_con);
            ++nUnprunedConstraints;
            // A leaf must name a natural class. The id -1 belongs only to the root.
            if (q_con.id < 0) {
                System.out.println("Bad natural class at end of constraint: " +
                        q_con + "\t" + q_con.id);
                System.exit(1);
            }
        }
    }


}
