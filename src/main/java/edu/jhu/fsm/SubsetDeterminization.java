package edu.jhu.fsm;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import edu.jhu.util.IntArrayComparator;
import edu.jhu.util.IntSet;

/**
 * Subset construction: a deterministic machine with the same language, one state per set of
 * states reached by the same labels. Arcs with the same input and output from a set are merged;
 * the merged arc keeps the weight of the first of them.
 */
public class SubsetDeterminization {

	public static FSM apply(FSM M) {
		FSM D = new FSM(M.syms);
		TreeMap<int[], Integer> ids = new TreeMap<int[], Integer>(new IntArrayComparator());	// sorted state sets
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();

		int[] start = FSM.sorted(M.initials.toArray());
		if(start.length == 0) return D;
		ids.put(start, 0);
		queue.add(start);
		D.addInitialState(0);

		while(!queue.isEmpty()) {
			int[] S = queue.poll();
			int src = ids.get(S);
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
				Integer dest = ids.get(S2);
				if(dest == null) {
					dest = ids.size();
					ids.put(S2, dest);
					queue.add(S2);
				}
				Transition t = first.get(label);
				D.addTransition(new Transition(src, t.input, t.output, t.weight, dest));
			}
		}
		return D;
	}
}
