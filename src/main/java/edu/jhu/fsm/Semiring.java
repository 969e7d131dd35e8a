package edu.jhu.fsm;

/**
 * A semiring over weights: zero, one, plus (oplus) and times (otimes).
 */
public abstract class Semiring {

	public abstract Weight zero();

	public abstract Weight one();

	public abstract Weight oplus(Weight a, Weight b);

	public abstract Weight otimes(Weight a, Weight b);
}
