package edu.jhu.fsm;

/**
 * Combines the weight from machine 1 (w1) and machine 2 (w2) of an intersection.
 */
public abstract class WeightFactory {

	public abstract Weight apply(Weight w1, Weight w2);
}
