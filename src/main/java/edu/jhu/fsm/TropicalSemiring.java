/*
 * Keeps the cheapest path: plus takes the smaller cost and times adds costs. Positive infinity is
 * zero because min(x, inf) = x.
 */
package edu.jhu.fsm;

/**
 * Tropical semiring on RealWeight: plus is min, times is +.
 */
public class TropicalSemiring extends Semiring {

	public Weight zero() { return new RealWeight(Double.POSITIVE_INFINITY); }

	public Weight one() { return new RealWeight(0.0); }

	public Weight oplus(Weight a, Weight b) { return new RealWeight(Math.min(((RealWeight) a).value, ((RealWeight) b).value)); }

	public Weight otimes(Weight a, Weight b) { return new RealWeight(((RealWeight) a).value + ((RealWeight) b).value); }
}
