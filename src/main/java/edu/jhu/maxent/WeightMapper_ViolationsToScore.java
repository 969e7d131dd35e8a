/*
 * Scores a lexicographic violation-count weight as the dot product of lambda with its counts,
 * scaled by scalar. A null weight scores 0. The program exits when the sum is NaN or infinite.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.Weight;

import java.util.function.Function;

public class WeightMapper_ViolationsToScore implements Function<Weight, Weight> {

    double[] lambda = null;
    double scalar   = 1;
    int N           = 0;

    public WeightMapper_ViolationsToScore(double[] lambda) {
	this.lambda = lambda;
	this.scalar = 1;
	N = lambda==null ? 0 : lambda.length;
    }

    public WeightMapper_ViolationsToScore(double[] lambda, double scalar) {
	this.lambda = lambda;
	this.scalar = scalar;
	// N follows the length of lambda and is 0 when lambda is null.
	N = lambda==null ? 0 : lambda.length;
    }

    public Weight apply(Weight w) {
	if (w==null)
	    return new RealWeight(0.0);
	int[] v = ((LexicographicWeight)w).value();
	double score = 0;
	// For example, lambda {0.5, 1} and counts {4, 3} give 2 + 3 = 5, and a scalar of 2 makes that
	// 10.
	for (int i=N-1; i>=0; i--)
	    score += lambda[i]*v[i];
	// This test applies to the sum before it is multiplied by scalar.
	if (Double.isNaN(score) || Double.isInfinite(score)) {
	    System.out.println("Error in WeightMapper_ViolationsToScore: " + w + " -> " + score);
	    System.exit(1);
	}
	return new RealWeight(scalar*score);
    }    
}
