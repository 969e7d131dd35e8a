/*
 * Checks that the grammar compiled from three nasal-harmony context constraints accepts exactly
 * the words a hand-written rule allows. The rule says a nasal vowel must follow a nasal and an
 * oral vowel must not. The test runs the grammar's main, builds a projection over the feature
 * alphabet and compiles the constraints into an FSM. It then enumerates every three-segment word
 * between the word markers and compares the FSM's acceptance with the rule. Acceptance is decided
 * by a backtracking depth-first search over the machine's transitions.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.features.Alphabet;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.Transitions;

import java.util.BitSet;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

public class RectifiedHarmonicGrammarTest {

	static final String FEATURES = "maxent_examples/nasal_harmony/features.txt";

	@Test
	void grammarAdmitsNasalVowelsOnlyAfterNasals() throws Exception {
		RectifiedHarmonicGrammar.main(new String[0]);
		// the grammar main builds
		Alphabet alph = FeatureMatrixReader.apply(FEATURES);
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		Projection proj = new Projection(alph, false);
		LinkedList<ContextConstraint> con = new LinkedList<ContextConstraint>();
		con.add(new ContextConstraint(proj, "[+syll,+nas]", null, null, -1));
		con.add(new ContextConstraint(proj, "[+syll,+nas]", "[+nas]", null, 1));
		con.add(new ContextConstraint(proj, "[+syll,-nas]", "[+nas]", null, -1));
		FSM G = new RectifiedHarmonicGrammar().compile(con);

		BitSet nasV = NaturalClassUtil.fromString(proj, "[+syll,+nas]").segs;
		BitSet oralV = NaturalClassUtil.fromString(proj, "[+syll,-nas]").segs;
		BitSet nas = NaturalClassUtil.fromString(proj, "[+nas]").segs;
		// Boundary symbols are left out so that only real segments fill the three middle
		// positions.
		int[] segs = alph.syms.ids.stream().filter(s -> !alph.syms.isBoundary(s)).mapToInt(Integer::intValue).toArray();
		// If either vowel class were empty, the rule would never reject anything and the
		// comparison would prove little.
		assertFalse(nasV.isEmpty() || oralV.isEmpty());

		// every word <# x y z #> over the segments
		int n = segs.length;
		// k is read as a three-digit base-n number. For example, with n = 4 and k = 6, the digits
		// are 6/16 = 0, 6/4%4 = 1 and 6%4 = 2, giving segs[0] segs[1] segs[2].
		for (int k = 0; k < n * n * n; k++) {
			int[] w = {alph.syms.wordBegin, segs[k / (n * n)], segs[k / n % n], segs[k % n], alph.syms.wordEnd};
			boolean good = true;
			// Starting at 1 means every symbol after the word-begin marker is judged against its
			// left neighbour, including the end marker.
			for (int i = 1; i < w.length; i++) {
				if (nasV.get(w[i]) && !nas.get(w[i - 1])) good = false;
				if (oralV.get(w[i]) && nas.get(w[i - 1])) good = false;
			}
			assertEquals(good, accepts(G, w), alph.decodeString(w, false));
		}
	}

	// does the machine have a path for w from an initial to a final state?
	static boolean accepts(FSM M, int[] w) {
		for (int q : M.initials.toArray()) if (accepts(M, q, w, 0)) return true;
		return false;
	}

	static boolean accepts(FSM M, int q, int[] w, int i) {
		// A path counts only if all of w has been consumed and it stops in a final state.
		if (i == w.length) return M.finals.contains(q);
		Transitions T = M.transitions.get(q);
		// A state with no transition map has no moves. Otherwise every transition on the current
		// symbol is tried, so nondeterministic machines are searched fully.
		if (T != null) for (Transition t : T) if (t.input == w[i] && accepts(M, t.dest, w, i + 1)) return true;
		return false;
	}
}
