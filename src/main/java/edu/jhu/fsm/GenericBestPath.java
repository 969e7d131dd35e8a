package edu.jhu.fsm;

import java.util.ArrayDeque;

import gnu.trove.map.hash.TIntObjectHashMap;

import edu.jhu.util.IntSet;

/**
 * Single-source path sums from the initial states of a possibly cyclic machine: a queue of states
 * whose value grew, each passing on what it gained since it was last taken, until no value
 * changes by more than the tolerance. A divergent cycle would never settle, so at most
 * MAX_PASSES times the number of states are taken.
 */
public class GenericBestPath {

	static final int MAX_PASSES = 1000;

	// the path sum at each state reached, left by the last call
	public static TIntObjectHashMap<Weight> d = null;

	// returns the plus of the path sums at the final states
	public static Weight apply(FSM M, Semiring sr, double tolerance) {
		d = new TIntObjectHashMap<Weight>();
		TIntObjectHashMap<Weight> r = new TIntObjectHashMap<Weight>(); // gain not yet passed on
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		IntSet queued = new IntSet();
		for(int q : FSM.sorted(M.initials.toArray())) {
			d.put(q, sr.one());
			r.put(q, sr.one());
			queue.add(q);
			queued.add(q);
		}

		long budget = (long) MAX_PASSES * (M.transitions.size() + M.finals.size() + 1);
		while(!queue.isEmpty() && budget-- > 0) {
			int q = queue.poll();
			queued.remove(q);
			Weight R = r.get(q);
			r.put(q, sr.zero());
			Transitions T = M.transitions.get(q);
			if(T == null) continue;
			for(Transition t : T) {
				Weight gain = sr.otimes(R, t.weight);
				Weight old = d.get(t.dest);
				Weight now = (old == null) ? gain : sr.oplus(old, gain);
				if(old != null && close(old, now, tolerance)) continue;
				d.put(t.dest, now);
				Weight rd = r.get(t.dest);
				r.put(t.dest, (rd == null) ? gain : sr.oplus(rd, gain));
				if(queued.add(t.dest)) queue.add(t.dest);
			}
		}

		Weight sum = sr.zero();
		for(int q : M.finals.toArray()) if(d.containsKey(q)) sum = sr.oplus(sum, d.get(q));
		return sum;
	}

	// do a and b differ by at most the tolerance (real weights) or not at all (other weights)?
	static boolean close(Weight a, Weight b, double tolerance) {
		if(a instanceof RealWeight && b instanceof RealWeight) {
			double x = ((RealWeight) a).value, y = ((RealWeight) b).value;
			return Double.compare(x, y) == 0 || Math.abs(x - y) <= tolerance;
		}
		return a.equals(b);
	}
}
