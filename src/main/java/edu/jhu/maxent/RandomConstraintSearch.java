/*
 * Hill-climbs over two-class constraints built from a projection's natural classes. It starts from
 * two randomly chosen classes. It then makes 100 attempts, each replacing one position with a
 * random class. A change is kept when the score does not fall and the constraint differs from the
 * current best. Every accepted constraint is printed with its score. The shared static Random is
 * unseeded, so separate runs explore different paths.
 */
package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;

import java.util.Random;

/** Performs a random search over constraint space

 * Can only be used to find features fitting on NaturalClasses --
 * otherwise need to search the full space!
 */
public class RandomConstraintSearch {
    static Random rand = new Random();
    public void apply(Projection[] projections, GainBasedConstraintSearch[] search) {
	// search is indexed in step with projections, so it must be at least as long.
	for ( int i=0; i<projections.length; i++ ) {
	    System.out.println("= = = = =");
	    apply(projections[i], search[i]);
	}
    }
    public void apply(Projection proj, GainBasedConstraintSearch search) {
	// random search for constraint with highest Exp-Obs
	int n=2;
	int m=proj.naturalClasses.naturalClasses.length;
	NaturalClass[] c_best = new NaturalClass[n];
	NaturalClass[] c_new = new NaturalClass[n];
	NaturalClass c_tmp = null;
	int k;
	for (int i=0;i<n;i++) {
	    k = rand.nextInt(m);
	    c_best[i] = proj.naturalClasses.naturalClasses[k];
	}
	Constraint C_best = new Constraint(proj,c_best);	
	// The score is a raw count difference, with no scaling for corpus or sample size.
	double eval_best = eval(C_best, proj);
	System.out.println(C_best+" -> "+eval_best);
	Constraint C_new;
	double eval_new;
	
	for (int r=0;r<100;r++) {
	    mutate(c_best,c_new,proj,n,m);
	    C_new = new Constraint(proj,c_new);
	    eval_new = eval(C_new, proj);
	    // Using >= lets the search move across ties, and the inequality check stops an identical
	    // constraint from being re-accepted and printed again.
	    if ( eval_new >= eval_best && C_new.equals(C_best)==false ) {
		System.arraycopy(c_new, 0, c_best, 0, n);
		C_best = new Constraint(proj,c_best);
		eval_best = eval_new;
		System.out.println(C_best+" -> "+eval_best);
	    }
	}
    }

    public void mutate(NaturalClass[] C_old, NaturalClass[] C_new, Projection proj, int n, int m) {
	int i = rand.nextInt(n);
	int k = rand.nextInt(m);
	// The whole old array is copied first, so exactly one position can differ, and c_best stays
	// untouched until a move is accepted.
	System.arraycopy(C_old, 0, C_new, 0, n);
	C_new[i] = proj.naturalClasses.naturalClasses[k];
    }

    public double eval(Constraint C, Projection proj) {
	double f_obs = C.evaluate(proj.corpus,proj.corpusIndexer);
	double f_exp = C.evaluate(proj.sample,proj.sampleIndexer);
	// The score is positive when the sample matches the constraint more often than the corpus
	// does.
	return f_exp - f_obs;
    }
}
