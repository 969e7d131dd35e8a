package edu.jhu.fsm;

/**
 * A pair of states (of a product machine), equal by value.
 */
public class StatePair {

	public int q1, q2;

	public StatePair(int q1, int q2) {
		this.q1 = q1;
		this.q2 = q2;
	}

	public boolean equals(Object o) {
		if(!(o instanceof StatePair)) return false;
		StatePair p = (StatePair) o;
		return p.q1 == q1 && p.q2 == q2;
	}

	public int hashCode() { return 31 * q1 + q2; }

	public String toString() { return "(" + q1 + "," + q2 + ")"; }
}
