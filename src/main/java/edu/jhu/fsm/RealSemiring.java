package edu.jhu.fsm;

/**
 * Real semiring on RealWeight: plus is +, times is x.
 */
public class RealSemiring extends Semiring {

	public Weight zero() { return new RealWeight(0.0); }

	public Weight one() { return new RealWeight(1.0); }

	public Weight oplus(Weight a, Weight b) { return new RealWeight(((RealWeight) a).value + ((RealWeight) b).value); }

	public Weight otimes(Weight a, Weight b) { return new RealWeight(((RealWeight) a).value * ((RealWeight) b).value); }
}
