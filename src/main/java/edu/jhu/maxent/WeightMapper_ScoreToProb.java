/*
 * Turns a real score into the probability exp(-score); for example, a score of 0 gives 1. The
 * program exits rather than return a zero, NaN or infinite probability.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.Weight;

import java.util.function.Function;

public class WeightMapper_ScoreToProb implements Function<Weight, Weight> {

    public WeightMapper_ScoreToProb() {
    }

    public Weight apply(Weight w) {
	double v = Math.exp(-( ((RealWeight)w).doubleValue() ));
	// A score that is too large underflows to 0, a negative score that is too large overflows to
	// infinity, and a NaN score gives NaN.
	if (v==0.0 || Double.isNaN(v) || Double.isInfinite(v)) {
	    System.out.println("Error in WeightMapper_ScoreToProb: " + w + " -> " + v);
	    System.exit(1);
	}
	return new RealWeight(v);
    }    
}
