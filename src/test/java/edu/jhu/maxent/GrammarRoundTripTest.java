/*
 * Reads the example grammar and checks its weights, and that each constraint sits on the base
 * projection with no null in its pattern. It then writes a model through GrammarWriter: a
 * single-class constraint first, the read constraints, then a constraint on a [+syll] tier.
 * Reading that file back must give equal constraints and weights in the same order.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.features.Alphabet;
import edu.jhu.features.CorpusReader;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrammarRoundTripTest {

	@TempDir
	Path dir;

	// the example grammar reads; a grammar written by GrammarWriter reads back to equal constraints
	@Test
	void writtenGrammarReadsBackToEqualConstraints() throws Exception {
		String D = "maxent_examples/nasal_harmony/";
		Alphabet alph = FeatureMatrixReader.apply(D + "features.txt");
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		Projection proj = new Projection(alph, false);
		// The tier projection keeps only the segments of the class [+syll].
		Projection tier = new Projection(alph, false, "[+syll]", NaturalClassUtil.fromString(proj, "[+syll]").segs);
		Maxent.projections = new Projection[] {proj, tier};
		Maxent.corpus = CorpusReader.apply(D + "train.txt", alph, true);
		Maxent.corpus.compile();

		GrammarReader.apply(D + "grammar.txt");
		// Weights come back in file order.
		assertEquals(List.of(4.0, 3.5, 3.0), GrammarReader.weights);
		for(Constraint C : GrammarReader.constraints) {
			assertSame(proj, C.proj);
			assertFalse(Arrays.asList(C.pattern).contains(null), C.toString());
		}

		MaxentModel M = new MaxentModel();
		// The constraint's pattern is the first class in the projection's class list.
		M.constraintList.add(new Constraint(proj, new NaturalClass[] {proj.naturalClasses.naturalClasses[0]}));
		M.constraintList.addAll(GrammarReader.constraints);
		M.constraintList.add(new Constraint(tier, "*[+nas][-nas]"));
		int n = M.constraintList.size();
		// One weight per constraint; the three middle ones repeat the weights read from the
		// example grammar.
		M.lambda = new double[] {0.5, 4.0, 3.5, 3.0, 1.25};
		// Every per-constraint array is sized to the constraint count before the model is written.
		M.observed = new double[n];
		M.expected = new double[n];
		M.dataPlog = new double[n];
		M.objective = new double[n];
		String file = dir.resolve("grammar.txt").toString();
		GrammarWriter.apply(file, alph, M);

		GrammarReader.apply(file);
		// List equality compares the constraints element by element with equals.
		assertEquals(M.constraintList, GrammarReader.constraints);
		assertEquals(List.of(0.5, 4.0, 3.5, 3.0, 1.25), GrammarReader.weights);
	}
}
