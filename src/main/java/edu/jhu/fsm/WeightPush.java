package edu.jhu.fsm;

import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * Weight pushing in the log semiring, in place: trims the machine, then reweights each arc
 * w' = w + V(dest) - V(src), where V(q) is -log of the sum over paths from q to a final state, so
 * the exp(-w') of the arcs leaving each non-final state sum to 1.
 */
public class WeightPush {

	public static void apply(FSM M, LogSemiring sr, double tolerance) {
		M.trim();
		// V from the path sums of the reversed machine, started at the final states
		FSM R = M.copy();
		R.reverse();
		GenericBestPath.apply(R, sr, tolerance);
		TIntObjectHashMap<Weight> V = GenericBestPath.d;

		for(int q : M.transitions.keys())
			for(Transition t : M.transitions.get(q)) {
				double w = ((RealWeight) t.weight).value;
				t.weight = new RealWeight(w + ((RealWeight) V.get(t.dest)).value - ((RealWeight) V.get(t.src)).value);
			}
	}
}
