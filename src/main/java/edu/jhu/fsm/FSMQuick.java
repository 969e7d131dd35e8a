package edu.jhu.fsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import edu.jhu.util.IntSet;

/**
 * Array form of a machine whose states are 0..N-1 (after renameStates), for the best-path code:
 * new arcs by state (null row for a state without arcs), the states in topological order (start
 * state first) and grouped by distance from the start state, and the final states. Each distinct
 * weight is kept once in weightMap (first-seen order, id = position; null weights become the
 * semiring's one) and the arcs hold those very instances.
 */
public class FSMQuick {

	public Transition[][] transitions;
	public int[] topologicalOrder;
	public int[][] stateDepth;
	public IntSet finals = new IntSet();
	public LinkedHashMap<Weight, Weight> weightMap = new LinkedHashMap<Weight, Weight>();

	public FSMQuick(FSM M, Semiring sr) {
		topologicalOrder = TopologicalSort.apply(M).toArray();
		int N = 0;
		for(int q : topologicalOrder) N = Math.max(N, q + 1);
		for(int q : M.initials.toArray()) N = Math.max(N, q + 1);
		finals.addAll(M.finals);

		transitions = new Transition[N][];
		for(int q : topologicalOrder) {
			Transitions T = M.transitions.get(q);
			if(T == null) continue;
			transitions[q] = new Transition[T.size()];
			for(int i = 0; i < T.size(); i++) {
				Transition t = T.get(i);
				Weight w = (t.weight == null) ? sr.one() : t.weight;
				Weight u = weightMap.get(w);
				if(u == null) {
					u = w.copy();
					u.id = weightMap.size();
					weightMap.put(u, u);
				}
				transitions[q][i] = new Transition(t.src, t.input, t.output, u, t.dest);
			}
		}

		// breadth-first distance from the initial states
		ArrayList<int[]> depths = new ArrayList<int[]>();
		IntSet seen = new IntSet();
		int[] level = FSM.sorted(M.initials.toArray());
		seen.addAll(level);
		while(level.length > 0) {
			depths.add(level);
			IntSet nextLevel = new IntSet();
			for(int q : level)
				if(transitions[q] != null) for(Transition t : transitions[q]) if(seen.add(t.dest)) nextLevel.add(t.dest);
			level = FSM.sorted(nextLevel.toArray());
		}
		stateDepth = depths.toArray(new int[depths.size()][]);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("topological order: ").append(Arrays.toString(topologicalOrder)).append("\n");
		sb.append("final states: ").append(Arrays.toString(FSM.sorted(finals.toArray()))).append("\n");
		sb.append("states by depth: ").append(Arrays.deepToString(stateDepth)).append("\n");
		sb.append("distinct weights: ").append(weightMap.size()).append("\n");
		for(Transition[] T : transitions)
			if(T != null) for(Transition t : T) sb.append(t).append("\n");
		return sb.toString();
	}
}
