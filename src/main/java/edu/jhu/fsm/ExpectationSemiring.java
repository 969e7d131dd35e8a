package edu.jhu.fsm;

/**
 * Expectation semiring on vectors of length n: (p1, v1) + (p2, v2) = (p1 + p2, v1 + v2),
 * (p1, v1) x (p2, v2) = (p1 p2, p1 v2 + p2 v1).
 */
public class ExpectationSemiring extends Semiring {

	int n;

	public ExpectationSemiring(int n) { this.n = n; }

	public Weight zero() { return new ExpectationSemiringWeight(n); }

	public Weight one() { return new ExpectationSemiringWeight(1.0, new double[n]); }

	public Weight oplus(Weight a, Weight b) {
		ExpectationSemiringWeight x = (ExpectationSemiringWeight) a, y = (ExpectationSemiringWeight) b;
		double[] pv = new double[n];
		for(int i = 0; i < n; i++) pv[i] = x.pv[i] + y.pv[i];
		return new ExpectationSemiringWeight(x.p + y.p, pv);
	}

	public Weight otimes(Weight a, Weight b) {
		ExpectationSemiringWeight x = (ExpectationSemiringWeight) a, y = (ExpectationSemiringWeight) b;
		double[] pv = new double[n];
		for(int i = 0; i < n; i++) pv[i] = x.p * y.pv[i] + y.p * x.pv[i];
		return new ExpectationSemiringWeight(x.p * y.p, pv);
	}
}
