package edu.jhu.fsm;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import edu.jhu.util.IntSet;

/**
 * Subset construction: a deterministic machine with the same language, one state per set of
 * states reached by the same labels. Arcs with the same input and output from a set are merged;
 * the merged arc keeps the weight of the first of them.
 */
public class SubsetDeterminization {

	public static FSM apply(FSM M) {
		FSM D = new FSM(M.syms);
		HashMap<IntArrayKey, Integer> ids = new HashMap<IntArrayKey, Integer>();
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();

		int[] start = FSM.sorted(M.initials.toArray());
		if(start.length == 0) return D;
		ids.put(new IntArrayKey(start), 0);
		queue.add(start);
		D.addInitialState(0);

		while(!queue.isEmpty()) {
			int[] S = queue.poll();
			int src = ids.get(new IntArrayKey(S));
			// destination sets and first arcs by label (input, output), in first-seen order
			LinkedHashMap<Long, IntSet> dests = new LinkedHashMap<Long, IntSet>();
			HashMap<Long, Transition> first = new HashMap<Long, Transition>();
			for(int q : S) {
				if(M.finals.contains(q)) D.addFinalState(src);
				Transitions T = M.transitions.get(q);
				if(T == null) continue;
				for(Transition t : T) {
					long label = ((long) t.input << 32) | (t.output & 0xffffffffL);
					IntSet dest = dests.get(label);
					if(dest == null) {
						dests.put(label, dest = new IntSet());
						first.put(label, t);
					}
					dest.add(t.dest);
				}
			}
			for(Long label : dests.keySet()) {
				int[] S2 = FSM.sorted(dests.get(label).toArray());
				IntArrayKey key = new IntArrayKey(S2);
				Integer dest = ids.get(key);
				if(dest == null) {
					dest = ids.size();
					ids.put(key, dest);
					queue.add(S2);
				}
				Transition t = first.get(label);
				D.addTransition(new Transition(src, t.input, t.output, t.weight, dest));
			}
		}
		return D;
	}

	// a sorted set of states as a hash key
	static class IntArrayKey {
		int[] a;

		IntArrayKey(int[] a) { this.a = a; }

		public boolean equals(Object o) { return (o instanceof IntArrayKey) && Arrays.equals(((IntArrayKey) o).a, a); }

		public int hashCode() { return Arrays.hashCode(a); }
	}
}
