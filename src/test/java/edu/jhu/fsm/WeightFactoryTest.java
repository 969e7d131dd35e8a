/*
 * Checks two weight factories. Through repeated intersection, WeightFactory_MIntersect builds an
 * evaluation machine whose runs yield one violation count per compiled constraint, in the order
 * the constraints were added. WeightFactory_MarkList joins two mark lists into one.
 */
package edu.jhu.fsm;

import static org.junit.jupiter.api.Assertions.*;
import static edu.jhu.fsm.ConstraintCompilerTest.*;

import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class WeightFactoryTest {

	@Test
	void mIntersectAppendsEachConstraintInOrder() {
		SymbolTable syms = syms();
		FSM eval = FSMUtil.boundedTrellisAcceptor(syms, 1, 5);
		// Labels come from the second machine, and the two weights are combined by the MIntersect
		// factory.
		TransitionMatcher F = new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFactory(new WeightFactory_MIntersect());
		for (String re : new String[] {"(a)", "(b)", "(a)(b)"}) {
			FSM M = Intersect.apply(FSMUtil.boundedSigmaStarAcceptor(syms), ConstraintCompiler.markednessSoft(syms, re),
					new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFrom(2));
			// Each round intersects the compiled constraint with the current eval and determinizes
			// the result, so the counts come out in the order (a), (b), (a)(b).
			eval = SubsetDeterminization.apply(Intersect.apply(M, eval, F));
		}
		// The word has three a, one b and one a-b sequence, which gives {3, 1, 1}.
		assertArrayEquals(new int[] {3, 1, 1}, run(eval, word(syms, "<b> a b a a <e>")));
		assertArrayEquals(new int[] {0, 0, 0}, run(eval, word(syms, "<b> c <e>")));
	}

	@Test
	void markListJoinsBothListsAndSumsMarks() {
		// A null first argument yields just the second list; joining it after (0,-1) gives both
		// entries, and the marks -1 and 1 sum to 0.
		MarkListWeight w = (MarkListWeight) new WeightFactory_MarkList().apply(new MarkListWeight(0, -1),
				new WeightFactory_MarkList().apply(null, new MarkListWeight(1, 1)));
		assertEquals("[(0,-1), (1,1)]", w.toString());
		assertEquals(0, w.sumMarks());
		assertEquals(w, w.copy());
	}
}
