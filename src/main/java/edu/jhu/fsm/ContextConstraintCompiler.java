package edu.jhu.fsm;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.SymbolTable;

import java.util.ArrayDeque;

/**
 * Compiles a context constraint A / C _ D into an acceptor of all words whose arcs carry
 * MarkListWeights: the mark (with the constraint id) for each A segment preceded by a C segment
 * and followed by a D segment (null = any context), no marks elsewhere. Symbols off the
 * projection's tier are skipped (a loop without marks). With D set, the mark goes on the arc of
 * the following D segment.
 */
public class ContextConstraintCompiler {

	// state = 1 if the last tier segment is in C, + 2 if it is an A in context C awaiting a D
	public static FSM compile(Projection proj, NaturalClass A, NaturalClass C, NaturalClass D, int id, int mark) {
		SymbolTable syms = proj.getAlphabet().syms;
		FSM M = new FSM(syms);
		boolean[] seen = new boolean[4];
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		seen[0] = true;
		queue.add(0);
		M.addInitialState(0);
		while (!queue.isEmpty()) {
			int q = queue.poll();
			boolean prevC = (q & 1) != 0, pending = (q & 2) != 0;
			M.addFinalState(q);
			for (int s = 0; s < syms.size(); s++) {
				if (!proj.segmentMask.get(s)) {
					M.addTransition(new Transition(q, s, new MarkListWeight(), q));
					continue;
				}
				boolean inContext = A.segs.get(s) && (C == null || prevC);
				boolean marked = (D == null) ? inContext : (pending && D.segs.get(s));
				int dest = (C != null && C.segs.get(s) ? 1 : 0) + (D != null && inContext ? 2 : 0);
				M.addTransition(new Transition(q, s, marked ? new MarkListWeight(id, mark) : new MarkListWeight(), dest));
				if (!seen[dest]) {
					seen[dest] = true;
					queue.add(dest);
				}
			}
		}
		return M;
	}
}
