package edu.jhu.fsm;

/**
 * Log semiring on RealWeight holding -log values: plus is -log(e^-a + e^-b), times is +.
 */
public class LogSemiring extends Semiring {

	public Weight zero() { return new RealWeight(Double.POSITIVE_INFINITY); }

	public Weight one() { return new RealWeight(0.0); }

	public Weight oplus(Weight a, Weight b) { return new RealWeight(plus(((RealWeight) a).value, ((RealWeight) b).value)); }

	public Weight otimes(Weight a, Weight b) { return new RealWeight(((RealWeight) a).value + ((RealWeight) b).value); }

	// -log(e^-a + e^-b), computed around the smaller argument
	static double plus(double a, double b) {
		if(a == Double.POSITIVE_INFINITY) return b;
		if(b == Double.POSITIVE_INFINITY) return a;
		return Math.min(a, b) - Math.log1p(Math.exp(-Math.abs(a - b)));
	}
}
