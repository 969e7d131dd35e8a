/*
 * Writes a six-symbol feature table to a temporary directory and builds six constraints, some on
 * the full projection and some on a vowel projection. It checks that compiling them into a
 * MaxentModel's eval machine gives every word the violation counts that Constraint.evaluate gives,
 * whether the soft constraints are added one by one or as a batch. It also checks that a hard
 * constraint drops exactly the words that violate it. words() enumerates every accepted word of
 * the acyclic eval machine together with its summed weight vector, using depth-first search.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.features.Alphabet;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.FSMUtil;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.Transitions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConstraintCompilationTest {

	static Alphabet alph;
	static Projection P0, vowels;
	static Constraint[] cons;

	@BeforeAll
	static void setUp(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("features.txt");
		// A tab-separated table with the features syll, nas and wb as columns and one row per
		// symbol: <#, #>, a, A, n, t.
		Files.writeString(f, "\tsyll\tnas\twb\n<#\t-\t-\t+\n#>\t-\t-\t+\na\t+\t-\t-\nA\t+\t+\t-\nn\t-\t+\t-\nt\t-\t-\t-\n");
		alph = FeatureMatrixReader.apply(f.toString());
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		P0 = new Projection(alph, false);
		// The vowel projection is restricted to the segments of the class {a, A}.
		vowels = new Projection(alph, false, "vowels", cls(P0, "a A").segs);
		Maxent.projections = new Projection[] {P0, vowels};
		cons = new Constraint[] {
			con(P0, "a A"), con(P0, "A n", "a A"), con(P0, "<# #> n t", "A", "<# #> a t"),
			con(vowels, "A"), con(vowels, "A", "a"), con(vowels, "a A", "A", "a A")};
	}

	// the class of the projection with exactly these segments
	static NaturalClass cls(Projection proj, String segs) {
		BitSet x = new BitSet();
		// The class is looked up by its exact segment set, as a BitSet of symbol ids.
		for (String s : segs.split(" ")) x.set(alph.syms.get(s));
		NaturalClass nc = proj.naturalClasses.get(x);
		// Fails when the projection has no class with exactly these segments.
		assertNotNull(nc, segs);
		return nc;
	}

	static Constraint con(Projection proj, String... classes) {
		NaturalClass[] pattern = new NaturalClass[classes.length];
		for (int i = 0; i < classes.length; i++) pattern[i] = cls(proj, classes[i]);
		return new Constraint(proj, pattern);
	}

	static MaxentModel model() {
		MaxentModel m = new MaxentModel();
		m.alphabet = alph;
		// Each call gives a fresh acceptor of 0 to 4 segments between the boundaries.
		m.eval = new FSM[] {FSMUtil.boundedTrellisAcceptor(alph.syms, 1, 5)};
		return m;
	}

	// every word of the acyclic machine M with the sum of the weight vectors along its path
	static HashMap<List<Integer>, int[]> words(FSM M) {
		HashMap<List<Integer>, int[]> out = new HashMap<List<Integer>, int[]>();
		// The search starts from the single initial state.
		assertEquals(1, M.initials.size());
		words(M, M.initials.toArray()[0], new ArrayList<Integer>(), new int[0], out);
		return out;
	}

	static void words(FSM M, int q, ArrayList<Integer> w, int[] v, HashMap<List<Integer>, int[]> out) {
		// put returns the previous value, so a second path spelling the same word fails.
		if (M.finals.contains(q)) assertNull(out.put(new ArrayList<Integer>(w), v), "two paths for " + w);
		Transitions T = M.transitions.get(q);
		// A state without arcs ends the branch.
		if (T == null) return;
		for (Transition t : T) {
			int[] v2 = v;
			// A null weight adds nothing to the vector.
			if (t.weight != null) {
				int[] x = ((LexicographicWeight) t.weight).value;
				// copyOf pads with zeros up to the longer length and yields a new array, so
				// sibling branches keep their own v.
				v2 = Arrays.copyOf(v, Math.max(v.length, x.length));
				for (int i = 0; i < x.length; i++) v2[i] += x[i];
			}
			// w is shared: the label is appended before recursing and removed afterwards.
			w.add(t.input);
			words(M, t.dest, w, v2, out);
			w.remove(w.size() - 1);
		}
	}

	static int[] toArray(List<Integer> w) { return w.stream().mapToInt(Integer::intValue).toArray(); }

	// eval's violation vector of each word lists Constraint.evaluate of each constraint in order
	static void assertEvalAgrees(MaxentModel m) {
		HashMap<List<Integer>, int[]> ws = words(m.eval[0]);
		// 1 + 4 + 16 + 64 + 256 = 341.
		assertEquals(341, ws.size());	// 4 segments, 0 to 4 of them
		for (List<Integer> w : ws.keySet()) {
			int[] expected = new int[cons.length];
			// The expected vector holds evaluate's count for each constraint, in the order of
			// cons.
			for (int i = 0; i < cons.length; i++) expected[i] = cons[i].evaluate(toArray(w));
			assertArrayEquals(expected, ws.get(w), alph.decodeString(toArray(w), false));
		}
	}

	@Test
	void softConstraintsOneByOneGiveEachWordItsViolations() {
		MaxentModel m = model();
		for (Constraint C : cons) m.addSoftConstraint(C, false);
		assertEvalAgrees(m);
	}

	@Test
	void softConstraintsInBatchGiveEachWordItsViolations() {
		MaxentModel m = model();
		m.addSoftConstraint(cons, null);
		assertEvalAgrees(m);
	}

	@Test
	void hardConstraintRemovesExactlyTheViolatingWords() {
		for (Constraint C : new Constraint[] {cons[2], cons[4]}) {
			MaxentModel m = model();
			HashMap<List<Integer>, int[]> before = words(m.eval[0]);
			m.addHardConstraint(C);
			HashMap<List<Integer>, int[]> after = words(m.eval[0]);
			for (List<Integer> w : before.keySet())
				assertEquals(C.evaluate(toArray(w)) == 0, after.containsKey(w), C + " " + alph.decodeString(toArray(w), false));
			// Adding a hard constraint must not introduce any new word.
			assertTrue(before.keySet().containsAll(after.keySet()));
		}
	}
}
