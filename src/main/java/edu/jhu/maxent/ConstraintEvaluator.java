package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;

/**
 * Scores candidate constraints by plog. compare() fixes which of two scores ranks first.
 */
public abstract class ConstraintEvaluator {
    
    
    public abstract double apply(Constraint constraint);
    
    public abstract double apply(Projection projection, ArrayList<IntTrieNode> dataMatches,
            ArrayList<IntTrieNode> sampleMatches);

    
    /**
     * Default for subclasses that do not score against sample count maps. It returns the most
     * negative finite double.
     */
    public double apply(Projection projection, ArrayList<IntTrieNode> dataMatches,
            TIntObjectHashMap<TIntIntHashMap> muSample, NaturalClass nc)
    {
        return -Double.MAX_VALUE;
    }
    
    /** <b>Returns</b> the plog of the constraint. 
     * 
     * @param constraint Candidate constraint.
     * @param f Smoothed empirical frequency of the constraint.
     * @param e Smoothed expected frequency of the constraint.
     * @return Plog of the constraint.
     */
    public abstract double apply(Constraint constraint, double f, double e);

    
    /** <b>Returns</b> an upper bound on the plog of the constraint.
     */
    public abstract double bound(Constraint constraint);
    
    
    /** <b>Returns</b> the plog value of the constraint with the
     * minimal plog (or: minimum constraint gain). */
    public abstract double floor();
    
    /**
     * <b>Returns</b> a negative or positive value based on the ordering
     * of x1 and x2.
     */
    public abstract int compare(double x1, double x2);

}
