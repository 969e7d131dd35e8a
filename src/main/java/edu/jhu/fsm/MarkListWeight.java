/*
 * Holds an ordered list of (constraint id, mark) pairs as an arc weight. Equality and hashing
 * follow the pairs in order, so the same marks in another order make a different weight.
 */
package edu.jhu.fsm;

import java.util.ArrayList;

/**
 * A list of (constraint id, mark) pairs put on an arc by context constraints.
 */
public class MarkListWeight extends Weight {

	public ArrayList<int[]> marks = new ArrayList<int[]>();	// {constraint id, mark}

	public MarkListWeight() { }

	public MarkListWeight(int id, int mark) { marks.add(new int[] {id, mark}); }

	public void addAll(MarkListWeight w) {
		// Appends clones of the pairs, so later changes to w's arrays do not reach this list.
		for (int[] m : w.marks) marks.add(m.clone());
	}

	// sum of the marks
	public int sumMarks() {
		int sum = 0;
		for (int[] m : marks) sum += m[1];
		return sum;
	}

	public Weight copy() {
		MarkListWeight w = new MarkListWeight();
		w.addAll(this);
		return w;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MarkListWeight)) return false;
		ArrayList<int[]> other = ((MarkListWeight) o).marks;
		if (other.size() != marks.size()) return false;
		for (int i = 0; i < marks.size(); i++)
			if (other.get(i)[0] != marks.get(i)[0] || other.get(i)[1] != marks.get(i)[1]) return false;
		return true;
	}

	public int hashCode() {
		int h = 7;
		// Mixes in the id and then the mark of each pair in list order, which agrees with the
		// pairwise, in-order test in equals.
		for (int[] m : marks) h = 31 * (31 * h + m[0]) + m[1];
		return h;
	}

	public String toString() {
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < marks.size(); i++) {
			if (i > 0) s.append(", ");
			s.append("(" + marks.get(i)[0] + "," + marks.get(i)[1] + ")");
		}
		return s.append("]").toString();
	}
}
