/*
 * Runs IntersectWithSigmaN's main, then builds the same kind of machine with n = 10. A
 * breadth-first search assigns each state its depth from the initial states. Every arc must go
 * exactly one level deeper and every final state must sit at depth 10, so every accepted path has
 * exactly 10 arcs.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.fsm.ConstraintCompiler;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.Transition;
import edu.jhu.util.IntObjectIterator;
import edu.jhu.fsm.Transitions;
import edu.jhu.util.SymbolTable;

import java.util.ArrayDeque;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class IntersectWithSigmaNTest {

	@Test
	void everyPathHasExactlyNArcs() throws Exception {
		IntersectWithSigmaN.main(new String[0]);
		// the machine main builds
		SymbolTable syms = new SymbolTable();
		for (String x : new String[] {"<w>", "a", "b", "</w>"}) syms.add(x);
		syms.setWordBegin("<w>");
		syms.setWordEnd("</w>");
		// n is 10, the depth expected of every final state.
		FSM M = IntersectWithSigmaN.apply(ConstraintCompiler.markednessSoft(syms, "(a|b)"), 10);

		// depth from the initial states: every arc goes one deeper and every final state is at 10
		HashMap<Integer, Integer> depth = new HashMap<Integer, Integer>();
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for (int q : M.initials.toArray()) {
			depth.put(q, 0);
			queue.add(q);
		}
		while (!queue.isEmpty()) {
			int q = queue.poll();
			Transitions T = M.transitions.get(q);
			if (T != null) for (Transition t : T)
				if (!depth.containsKey(t.dest)) {
					depth.put(t.dest, depth.get(q) + 1);
					queue.add(t.dest);
				}
		}
		IntObjectIterator<Transitions> iter = M.transitions.iterator();
		while (iter.hasNext()) {
			int q = iter.next();
			// An arc that skips a level, or goes back, makes this check fail.
			for (Transition t : iter.value()) assertEquals(depth.get(q) + 1, depth.get(t.dest));
		}
		// A machine with no final states would pass the loop below trivially.
		assertFalse(M.finals.isEmpty());
		for (int q : M.finals.toArray()) assertEquals(10, depth.get(q));
	}
}
