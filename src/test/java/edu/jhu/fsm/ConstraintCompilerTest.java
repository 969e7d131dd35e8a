/*
 * Compiles constraint expressions into FSMs and walks words through them. A soft machine puts
 * weights on its arcs, whose first component summed over the path counts matches. A hard machine
 * rejects any word that has a match.
 */
package edu.jhu.fsm;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class ConstraintCompilerTest {

	// a b c are ids 0 1 2, <b> <e> are 3 4
	static SymbolTable syms() {
		SymbolTable syms = new SymbolTable();
		for (String x : new String[] {"a", "b", "c"}) syms.add(x);
		syms.setWordBegin("<b>");
		syms.setWordEnd("<e>");
		return syms;
	}

	static int[] word(SymbolTable syms, String s) {
		String[] x = s.split(" ");
		int[] w = new int[x.length];
		// SymbolTable.get returns -1 for an unknown name, which then matches no arc.
		for (int i = 0; i < x.length; i++) w[i] = syms.get(x[i]);
		return w;
	}

	// runs a word through a deterministic machine with one initial state: null if rejected, else
	// the sum of the LexicographicWeights along the path (null weights add nothing)
	static int[] run(FSM M, int[] w) {
		assertEquals(1, M.initials.size());
		int q = M.initials.toArray()[0];
		int[] sum = new int[0];
		for (int x : w) {
			Transition next = null;
			Transitions T = M.transitions.get(q);
			// Collecting every arc with this input, and failing on a second one, also checks that
			// the machine is deterministic.
			if (T != null) for (Transition t : T) if (t.input == x) {
				assertNull(next, "two arcs on one label");
				next = t;
			}
			if (next == null) return null;
			if (next.weight != null) {
				int[] v = ((LexicographicWeight) next.weight).value;
				// Padding with zeros lets weights of different lengths add component by component.
				if (sum.length < v.length) sum = java.util.Arrays.copyOf(sum, v.length);
				for (int i = 0; i < v.length; i++) sum[i] += v[i];
			}
			q = next.dest;
		}
		return M.finals.contains(q) ? sum : null;
	}

	static int count(FSM M, SymbolTable syms, String w) {
		int[] v = run(M, word(syms, w));
		assertNotNull(v, w);
		return v.length == 0 ? 0 : v[0];
	}

	@Test
	void softCountsMatchesByNameAndById() {
		SymbolTable syms = syms();
		// Classes may be given by names or by ids, so both spellings compile the same constraint.
		for (String re : new String[] {"(a|b)(c)", "(0|1)(2)"}) {
			FSM M = ConstraintCompiler.markednessSoft(syms, re);
			// a c and b c each match; the final c c does not, as c is outside (a|b).
			assertEquals(2, count(M, syms, "<b> a c b c c <e>"), re);
			assertEquals(0, count(M, syms, "<b> c a b <e>"), re);
		}
		// overlapping matches each count
		assertEquals(2, count(ConstraintCompiler.markednessSoft(syms, "(a)(a)"), syms, "<b> a a a <e>"));
	}

	@Test
	void starredTierExpressionSkipsMaskedSymbols() {
		// tier without b: b may stand between the classes
		SymbolTable syms = syms();
		FSM soft = ConstraintCompiler.markednessSoft(syms, "(0|2)(1)*(2)");
		assertEquals(1, count(soft, syms, "<b> a b b c <e>"));
		// c b c and c c each match; in the next word no c follows the b's.
		assertEquals(2, count(soft, syms, "<b> c b c c <e>"));
		assertEquals(0, count(soft, syms, "<b> c b b <e>"));
		FSM hard = ConstraintCompiler.markednessHard(syms, "(0|2)(1)*(2)");
		assertNull(run(hard, word(syms, "<b> a b b c <e>")));
		// After c b comes a, not c, and the trailing b has no c after it.
		assertNotNull(run(hard, word(syms, "<b> c b a b <e>")));
	}

	@Test
	void hardAcceptsExactlyTheWordsWithoutMatch() {
		SymbolTable syms = syms();
		FSM M = ConstraintCompiler.markednessHard(syms, "(a)(b|c)");
		assertNotNull(run(M, word(syms, "<b> b a a <e>")));
		// The empty word holds no match, so it is accepted.
		assertNotNull(run(M, word(syms, "<b> <e>")));
		assertNull(run(M, word(syms, "<b> b a c <e>")));
		assertNull(run(M, word(syms, "<b> a b a <e>")));
	}

	@Test
	void unknownSymbolIsNamed() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ConstraintCompiler.markednessSoft(syms(), "(a|zz)"));
		assertTrue(e.getMessage().contains("zz"));
	}
}
