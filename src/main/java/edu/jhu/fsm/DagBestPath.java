package edu.jhu.fsm;

import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * Sum over all paths of an acyclic machine in a semiring: forward in topological order, times
 * along a path, plus across paths; returns the plus of the values at the final states.
 */
public class DagBestPath {

	public static Weight apply(FSM M, Semiring sr) {
		TIntObjectHashMap<Weight> d = new TIntObjectHashMap<Weight>();
		for(int q : M.initials.toArray()) d.put(q, sr.one());
		for(int q : TopologicalSort.apply(M).toArray()) {
			Weight dq = d.get(q);
			Transitions T = M.transitions.get(q);
			if(dq == null || T == null) continue;
			for(Transition t : T) {
				Weight w = sr.otimes(dq, t.weight);
				Weight dd = d.get(t.dest);
				d.put(t.dest, (dd == null) ? w : sr.oplus(dd, w));
			}
		}
		Weight sum = sr.zero();
		for(int q : M.finals.toArray()) if(d.containsKey(q)) sum = sr.oplus(sum, d.get(q));
		return sum;
	}
}
