package edu.jhu.fsm;

import java.util.ArrayDeque;
import java.util.HashMap;

import edu.jhu.util.IntObjectMap;

/**
 * Intersection (product) of two machines: states are pairs of states met from the pairs of initial
 * states, numbered as met; arcs are pairs of arcs that the matcher accepts, built by the matcher.
 */
public class Intersect {

	public static FSM apply(FSM M1, FSM M2, TransitionMatcher F) {
		FSM M = new FSM(M1.syms);

		// arcs of M2 by state and input label
		IntObjectMap<IntObjectMap<Transitions>> index2 = new IntObjectMap<IntObjectMap<Transitions>>();
		for(int q : M2.transitions.keys()) {
			IntObjectMap<Transitions> byInput = new IntObjectMap<Transitions>();
			for(Transition t : M2.transitions.get(q)) {
				Transitions T = byInput.get(t.input);
				if(T == null) byInput.put(t.input, T = new Transitions());
				T.add(t);
			}
			index2.put(q, byInput);
		}

		HashMap<StatePair, Integer> ids = new HashMap<StatePair, Integer>();
		ArrayDeque<StatePair> queue = new ArrayDeque<StatePair>();
		for(int q1 : FSM.sorted(M1.initials.toArray()))
			for(int q2 : FSM.sorted(M2.initials.toArray())) {
				StatePair p = new StatePair(q1, q2);
				int id = ids.size();
				ids.put(p, id);
				queue.add(p);
				M.addInitialState(id);
			}

		while(!queue.isEmpty()) {
			StatePair p = queue.poll();
			int src = ids.get(p);
			if(M1.finals.contains(p.q1) && M2.finals.contains(p.q2)) M.addFinalState(src);
			Transitions T1 = M1.transitions.get(p.q1);
			IntObjectMap<Transitions> byInput = index2.get(p.q2);
			if(T1 == null || byInput == null) continue;
			for(Transition t1 : T1) {
				Transitions T2 = byInput.get(t1.input);
				if(T2 == null) continue;
				for(Transition t2 : T2) {
					if(!F.matches(t1, t2)) continue;
					StatePair p2 = new StatePair(t1.dest, t2.dest);
					Integer dest = ids.get(p2);
					if(dest == null) {
						dest = ids.size();
						ids.put(p2, dest);
						queue.add(p2);
					}
					M.addTransition(F.apply(src, t1, t2, dest));
				}
			}
		}
		return M;
	}
}
