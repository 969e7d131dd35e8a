package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;
import edu.jhu.fsm.ContextConstraintCompiler;
import edu.jhu.fsm.FSM;

/**
 * A constraint on natural class A in the context C _ D, compilable to an FSM.
 */
public class ContextConstraint {

    /** The containing projection. */
    Projection proj = null;
    
    /** The target natural class of the constraint. */
    NaturalClass A = null;
    
    /**
     * C is the left context and D the right context, as in C _ D. Either one may be null.
     */
    NaturalClass C = null;
    NaturalClass D = null;
    
    /** Mark type; printed as '+' when 1, otherwise as '*'. */
    int mark = 0;
    
    /** Constraint id */
    int id = -1;

    /**
     * The id counter is static and shared by all instances, so ids rise in creation order from 0.
     * Nothing here resets it.
     */
    static int ID = 0;
    
    /** Constructor: assigns the next constraint id. */
    public ContextConstraint(Projection proj, NaturalClass A, NaturalClass C, NaturalClass D, int mark) {
        this.proj = proj;
        this.A    = A;
        this.C    = C;
        this.D    = D;
        this.mark = mark;
        id = ID++;
    }

    /** Builds the natural classes from strings; C and D may be null
     * for a constraint without context. */
    public ContextConstraint(Projection proj, String A, String C, String D, int mark) {
        this.proj = proj;
        this.A    = NaturalClassUtil.fromString(proj, A);
        this.C    = (C != null) ? NaturalClassUtil.fromString(proj, C) : null;
        this.D    = (D != null) ? NaturalClassUtil.fromString(proj, D) : null;
        this.mark = mark;
        id = ID++;
    }

    /** <b>Compiles</b> the constraint to an FST. */
    public FSM compile() {
        return ContextConstraintCompiler.compile(proj, A, C, D, id, mark);
    }
        
    public String toString() {
        StringBuffer val = new StringBuffer();
        // Any mark other than 1 prints as '*'.
        val.append((mark == 1) ? "+" : "*");
        val.append(NaturalClassUtil.toString(proj, A));
        // The slash and underscore appear only when some context exists. For mark 0 with only C
        // set, the output is '*', then A, '/', C and '_'.
        if (C != null || D != null) {
            val.append("/");
            if (C != null)
                val.append(NaturalClassUtil.toString(proj, C));
            val.append("_");
            if (D != null)
                val.append(NaturalClassUtil.toString(proj, D));
        }
        return val.toString();
    }

}
