/*
 * Builds a new FSM whose states are pairs of an original state and a position, so that a path from
 * an initial to a final state must take exactly N arcs. Pairs get ids on first sight through
 * intern, which keeps its map and counter in static fields that are reset at the start of each
 * apply. The result is trimmed, renumbered, printed and returned, and apply only reads M.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.ConstraintCompiler;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.StatePair;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.Transitions;
import edu.jhu.util.IntIterator;
import edu.jhu.util.IntObjectIterator;
import edu.jhu.util.SymbolTable;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;

/**
 * Intersect an FSM with \Sigma^N, keeping only paths of exactly N arcs.
 */
public class IntersectWithSigmaN {

	static IntIterator stateIter = null;
	static IntObjectIterator<Transitions> transIter = null;
	
	static TObjectIntHashMap<StatePair> stateMap = new TObjectIntHashMap<StatePair>();
	static int id = 0;

	public static FSM apply(FSM M, int N) {

		stateMap.clear();
		id = 0;
		
		FSM M2 = new FSM(M.syms);

		// initial states pair with position 0
		for(stateIter = M.initials.iterator(); stateIter.hasNext(); ) {
			M2.addInitialState( intern( new StatePair(stateIter.next(), 0) ) );
		}

		// final states pair with position N
		for(stateIter = M.finals.iterator(); stateIter.hasNext(); ) {
			// Only position N is final, so paths shorter than N arcs never end in a final state.
			M2.addFinalState( intern( new StatePair(stateIter.next(), N) ) );
		}

		// each arc q -> q_d becomes (q, i) -> (q_d, i+1) for every position i < N
		for(transIter = M.transitions.iterator(); transIter.hasNext(); ) {
			transIter.next();
			for (Transition t : transIter.value()) {
				// For example, with N=2 an arc q->r yields (q,0)->(r,1) and (q,1)->(r,2). No arc
				// leaves position N, which keeps every path at most N arcs long.
				for (int i = 0; i < N; i++) {
					M2.addTransition(new Transition(
							intern( new StatePair(t.src,  i) ), 
							t.input, 
							t.output, 
							t.weight, 
							intern( new StatePair(t.dest, i+1) )));
				}
			}
		}

		// remove unreachable arcs
		M2.trim();
		
		M2.renameStates();
		
		System.out.println(M2);

		return M2;
	}

	/**
	 * Returns the id already given to an equal pair, or else hands out the next counter value, so
	 * ids run 0, 1, 2, ... in first-seen order.
	 */
	public static int intern(StatePair q) {
		if (stateMap.containsKey(q)) {
			return stateMap.get(q);
		}
		
		int q_id = id;
		stateMap.put(q, q_id);
		id++;
		
		return q_id;
	}

	public static void main(String[] args) throws Exception {
        SymbolTable syms = new SymbolTable();
        for (String x : Arrays.asList("<w>", "a", "b", "</w>"))
        	syms.add(x);
        syms.setWordBegin("<w>");
        syms.setWordEnd("</w>");
        
		FSM M = ConstraintCompiler.markednessSoft(syms, "(a|b)");
		
		System.out.println(IntersectWithSigmaN.apply(M, 10));
	}
}
