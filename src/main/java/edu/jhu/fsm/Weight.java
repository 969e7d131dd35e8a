package edu.jhu.fsm;

/**
 * Weight of an arc. Subclasses compare by value, so maps and sets of weights work; id is scratch
 * (FSMQuick numbers its distinct weights).
 */
public abstract class Weight {

	public int id = -1;

	public abstract Weight copy();
}
