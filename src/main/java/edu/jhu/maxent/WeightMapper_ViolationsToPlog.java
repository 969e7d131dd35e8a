/*
 * Maps a lexicographic violation-count weight to a real value: the dot product of lambda with the
 * counts, times scalar. A null weight maps to 0.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.Weight;

import java.util.function.Function;

public class WeightMapper_ViolationsToPlog implements Function<Weight, Weight> {

    double[] lambda = null;
    double scalar   = 1;
    int N              = 0;

    public WeightMapper_ViolationsToPlog(double[] lambda) {
	this.lambda = lambda;
	this.scalar = 1;
	// A null lambda gives N = 0, so every non-null weight then maps to 0.
	N = lambda==null ? 0 : lambda.length;
    }

    public WeightMapper_ViolationsToPlog(double[] lambda, double scalar) {
	this.lambda = lambda;
	this.scalar = scalar;
	N = lambda==null ? 0 : lambda.length;
    }

    public Weight apply(Weight w) {
	if (w==null)
	    return new RealWeight(0.0);
	int[] v = ((LexicographicWeight)w).value();
	double plog = 0;
	// Only the first N counts are read, so v needs at least N entries. For example, lambda {1.5,
	// 2} and v {2, 1} give 3 + 2 = 5.
	for (int i=N-1; i>=0; i--)
	    plog += lambda[i]*v[i];
	return new RealWeight(scalar*plog);
    }    
}
