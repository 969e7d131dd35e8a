package edu.jhu.fsm;

import java.util.Arrays;

/**
 * Weight of the expectation semiring: a probability p and a vector pv (p times the values whose
 * expectation is wanted).
 */
public class ExpectationSemiringWeight extends Weight {

	public double p;
	public double[] pv;

	public ExpectationSemiringWeight(double p, double[] pv) {
		this.p = p;
		this.pv = pv;
	}

	// the zero (p = 0, pv = 0 of length n)
	public ExpectationSemiringWeight(int n) { this(0.0, new double[n]); }

	// an arc with violations v under weights lambda: p = exp(-lambda.v), pv = p v
	public ExpectationSemiringWeight(double[] lambda, int[] v) {
		double score = 0.0;
		for(int i = 0; i < v.length; i++) score += lambda[i] * v[i];
		p = Math.exp(-score);
		pv = new double[v.length];
		for(int i = 0; i < v.length; i++) pv[i] = p * v[i];
	}

	public Weight copy() {
		ExpectationSemiringWeight w = new ExpectationSemiringWeight(p, pv.clone());
		w.id = id;
		return w;
	}

	public boolean equals(Object o) {
		if(!(o instanceof ExpectationSemiringWeight)) return false;
		ExpectationSemiringWeight w = (ExpectationSemiringWeight) o;
		return Double.compare(w.p, p) == 0 && Arrays.equals(w.pv, pv);
	}

	public int hashCode() { return 31 * Double.hashCode(p) + Arrays.hashCode(pv); }

	public String toString() { return "(" + p + ", " + Arrays.toString(pv) + ")"; }
}
