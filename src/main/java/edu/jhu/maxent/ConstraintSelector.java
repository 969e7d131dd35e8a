/*
 * Chooses one constraint for a given iteration number.
 */
package edu.jhu.maxent;

public abstract class ConstraintSelector {
    
    public abstract Constraint select(int iter);

}
