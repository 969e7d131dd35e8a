package edu.jhu.fsm;

import edu.jhu.util.SymbolTable;

/**
 * Acceptors of bounded words <b> s1 .. sn <e> over a symbol table (null weights, output -1).
 */
public class FSMUtil {

	// <b> (any symbol other than the two boundaries)* <e>: states 0 -<b>-> 1 (loop) -<e>-> 2
	public static FSM boundedSigmaStarAcceptor(SymbolTable syms) {
		FSM M = new FSM(syms);
		M.addInitialState(0);
		M.addFinalState(2);
		M.addTransition(new Transition(0, syms.wordBegin, null, 1));
		for (int s = 0; s < syms.size(); s++)
			if (!syms.isBoundary(s)) M.addTransition(new Transition(1, s, null, 1));
		M.addTransition(new Transition(1, syms.wordEnd, null, 2));
		return M;
	}

	// trellis of the words <b> s1 .. sn <e> with min <= n + 1 <= max (n + 1 = symbols before <e>);
	// state i + 1 is reached after <b> and i segments, state max + 1 is the final state
	public static FSM boundedTrellisAcceptor(SymbolTable syms, int min, int max) {
		FSM M = new FSM(syms);
		int fin = max + 1;
		M.addInitialState(0);
		M.addFinalState(fin);
		M.addTransition(new Transition(0, syms.wordBegin, null, 1));
		for (int i = 0; i < max; i++) {
			if (i + 1 < max)
				for (int s = 0; s < syms.size(); s++)
					if (!syms.isBoundary(s)) M.addTransition(new Transition(i + 1, s, null, i + 2));
			if (min <= i + 1) M.addTransition(new Transition(i + 1, syms.wordEnd, null, fin));
		}
		return M;
	}
}
