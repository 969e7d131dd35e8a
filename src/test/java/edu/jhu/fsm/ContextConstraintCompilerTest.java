/*
 * Builds a four-segment alphabet by hand and compiles a constraint on one target class between a
 * left and a right class. It then walks a word to see which arcs carry the mark.
 */
package edu.jhu.fsm;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.features.Alphabet;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

public class ContextConstraintCompilerTest {

	static Projection proj;

	static NaturalClass cls(int... segs) {
		BitSet x = new BitSet();
		for (int s : segs) x.set(s);
		return proj.naturalClasses.get(x);
	}

	@Test
	void marksATargetInContextOnTheArcOfTheFollowingD() {
		// a A n t (ids 0..3): syll, nas; the boundaries (4, 5) are off the projection
		Alphabet alph = new Alphabet();
		for (String s : new String[] {"a", "A", "n", "t"}) alph.syms.add(s);
		alph.nSegments = 4;
		alph.featureNames.addAll(Arrays.asList("syll", "nas"));
		// One row per segment of +1/-1 values for syll and nas, in that order.
		alph.features = new int[][] {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		proj = new Projection(alph, false);

		// vowel / n _ t, mark -1 for constraint 7
		FSM M = ContextConstraintCompiler.compile(proj, cls(0, 1), cls(2), cls(3), 7, -1);
		int[] w = {4, 2, 0, 3, 0, 2, 1, 3, 2, 0, 5};	// <# n a t a n A t n a #>
		ArrayList<String> marks = new ArrayList<String>();
		int q = M.initials.toArray()[0];
		for (int x : w) {
			Transition next = null;
			for (Transition t : M.transitions.get(q)) if (t.input == x) next = t;
			marks.add(next.weight.toString());
			q = next.dest;
		}
		assertTrue(M.finals.contains(q));
		// The targets at positions 2 and 6 sit between n and t, and each mark lands on the arc of
		// the t that follows. The a at position 9 is followed by #>, so it gets none.
		assertEquals(Arrays.asList("[]", "[]", "[]", "[(7,-1)]", "[]", "[]", "[]", "[(7,-1)]", "[]", "[]", "[]"), marks);
	}
}
