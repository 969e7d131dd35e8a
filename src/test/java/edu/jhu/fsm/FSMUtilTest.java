/*
 * Checks that the bounded acceptors built by FSMUtil accept or reject words between the
 * boundaries. The checks use run and word from ConstraintCompilerTest and read a null result from
 * run as rejection.
 */
package edu.jhu.fsm;

import static org.junit.jupiter.api.Assertions.*;
import static edu.jhu.fsm.ConstraintCompilerTest.*;

import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class FSMUtilTest {

	@Test
	void trellisLengthsCountSymbolsBeforeTheEndBoundary() {
		SymbolTable syms = syms();
		// min 2, max 3: one or two segments
		FSM M = FSMUtil.boundedTrellisAcceptor(syms, 2, 3);
		// No segment at all falls below the minimum.
		assertNull(run(M, word(syms, "<b> <e>")));
		assertNotNull(run(M, word(syms, "<b> a <e>")));
		assertNotNull(run(M, word(syms, "<b> c b <e>")));
		// Three segments exceed the maximum of two.
		assertNull(run(M, word(syms, "<b> a a a <e>")));
		// A second begin symbol inside the word is rejected, and so is a word with no leading <b>.
		assertNull(run(M, word(syms, "<b> a <b> <e>")));
		assertNull(run(M, word(syms, "a b <e>")));
	}

	@Test
	void sigmaStarAcceptsAnyLengthBetweenBoundaries() {
		SymbolTable syms = syms();
		FSM M = FSMUtil.boundedSigmaStarAcceptor(syms);
		assertNotNull(run(M, word(syms, "<b> <e>")));
		assertNotNull(run(M, word(syms, "<b> a b c c b a <e>")));
		// Anything after the end boundary is rejected.
		assertNull(run(M, word(syms, "<b> a <e> b <e>")));
	}
}
