package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.CartesianProductIterator;
import edu.jhu.util.IntTrieNode;

/* Iterates over all possible constraints up to a maximum length. */

public class DefaultConstraintIterator extends ConstraintIterator {

    Projection proj = null;
    NaturalClass[] naturalClasses = null;
    boolean sample = false;
    
    int maxLen = 0;
    int nNaturalClasses = 0;
    int[] naturalClassIds = null;
    
    int[] naturalClassIdSeq = null;
    boolean[][] naturalClassSeq = null;
    IntTrieNode[] nodeSeq = null;

    int depth = 0;
    
    public DefaultConstraintIterator() {}
    
    /** General constructor */
    public DefaultConstraintIterator(Projection proj, int maxLen) {
        this.proj         = proj;
        naturalClasses    = proj.naturalClasses.naturalClasses;
        this.maxLen       = maxLen;
        // Sample matches are filled as well. The no-argument constructor leaves sample false.
        this.sample       = true;
        nNaturalClasses   = naturalClasses.length;
        naturalClassIds   = new int[nNaturalClasses];
        for (int i=0; i < nNaturalClasses; ++i) {
            // Identity list of class ids, offered as the choices at every position.
            naturalClassIds[i] = i;
        }
    }
    
    
    public void init(int maxLen) {
        this.maxLen = maxLen;
        init();
    }
    
    
    public void init() {
        constraintNode     = null;
        naturalClassIdSeq   = null;
        naturalClassSeq     = null;
        nodeSeq             = null;
        iter                = null;
        // Enumeration starts with constraints of length 1.
        depth               = 1;
    }
    

    CartesianProductIterator iter = null;
    
    /** At each step forward:
     *  1. If depth > maxLen, set constraintNode to null;
     *  2. If it is a recursive call, advance and copy values;
     *     if no more values, set length++, reinit and recurse.
     *  2. If not, init and advance, and copy values.
     */
    public void next() {

        // All constraints up to the maximum length exhausted.
        if (depth > maxLen) {
            // A null constraintNode tells the caller that every length up to maxLen is exhausted.
            constraintNode = null;
            iter = null;
            return;
        }
        
        // Start a new depth
        if (iter == null) {
            iter = new CartesianProductIterator();

            // Build a chain of trie nodes
            naturalClassSeq = new boolean[depth][];
            nodeSeq         = new IntTrieNode[depth];
            for (int i=0; i < depth; ++i) {
                // Builds a fresh chain for each depth. Node i has depth i+1 and points back to
                // node i-1; ids are filled in on each step.
                nodeSeq[i] = new IntTrieNode(-1, i+1);
                if (i > 0) {
                    nodeSeq[i].pred = nodeSeq[i-1];
                }
            }
            constraintNode = nodeSeq[depth-1];
            
            // Init product iterator
            int[][] naturalClassIds = new int[depth][];
            for (int i=0; i < depth; ++i) {
                naturalClassIds[i] = this.naturalClassIds;
            }
            // Every position ranges over all class ids, so a depth of d yields nNaturalClasses^d
            // sequences. For example, 10 classes at depth 3 give 1000.
            iter.init(naturalClassIds);
        }
         
        int[] naturalClassIdSeq = iter.next();

        // Exhausted; go to the next depth
        if (naturalClassIdSeq == null) {
            ++depth;
            iter = null;
            // Moves on to the next length. Once depth exceeds maxLen, this call ends the
            // iteration.
            next();
            return;
        }
        
        // Load up the boolean arrays and immediately
        // retrieve the constraint matches.
        for (int i=0; i < depth; ++i) {
            int id = naturalClassIdSeq[i];
            // Ids are overwritten in place, so the same node chain is reused on every step.
            // Callers that keep a constraint must copy it.
            nodeSeq[i].id       = id;
            naturalClassSeq[i]  = naturalClasses[id].segs_;
        }
        
        // The match lists are refilled for the current pattern.
        proj.corpusIndexer.getNodes(segsObserve, naturalClassSeq);
        if (sample) {
            proj.sampleIndexer.getNodes(segsSample, naturalClassSeq);
        }
    }
    
}
