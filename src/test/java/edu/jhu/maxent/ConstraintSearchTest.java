/*
 * Loads the nasal-harmony example, with the training words as corpus and the test words as sample,
 * into Maxent's static fields. Before each test it builds one projection that allows constraints
 * of length up to 2. It then checks the gain search, the regularized gain evaluator, two
 * constraint evaluators and the scope pruner. Because the state lives in static Maxent fields,
 * setUp resets the model, scale, gamma, l1 and l2 before every test.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.features.Alphabet;
import edu.jhu.features.CorpusReader;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The gain search and the constraint evaluators on the example corpus, with the test words as sample. */
class ConstraintSearchTest {

	static final String D = "maxent_examples/nasal_harmony/";

	Projection proj;

	@BeforeEach
	void setUp() throws Exception {
		Alphabet alph = FeatureMatrixReader.apply(D + "features.txt");
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		Maxent.corpus = CorpusReader.apply(D + "train.txt", alph, true);
		Maxent.corpus.compile();
		Maxent.sample = CorpusReader.apply(D + "test.txt", alph, true);
		Maxent.sample.compile();
		proj = new Projection(alph, false);
		proj.maxConLength = 2;
		proj.setCorpus(Maxent.corpus);
		proj.setSample(Maxent.sample);
		Maxent.projections = new Projection[] {proj};
		Maxent.model = new MaxentModel();
		Maxent.scale = 1.0;
		// The chained assignment sets all three to zero.
		Maxent.gamma = Maxent.l1 = Maxent.l2 = 0.0;
	}

	@Test
	void searchReadsOnlyPruneFlagsItSet() {
		RegularizedGainEvaluator eval = new RegularizedGainEvaluator(-1);
		proj.conTrie = new ConstraintEnumerator().apply(proj, 2, null);
		GainBasedConstraintSearch search = new GainBasedConstraintSearch(proj, eval, 1.0);
		Maxent.gamma = 10.0;		// flags most extensions of the shared trie
		// This run writes prune flags into the shared trie.
		search.apply(1, 2, true);
		Maxent.gamma = 0.0;
		// A run that does not read flags must choose the same constraint on the flagged trie as a
		// fresh search on an unflagged trie.
		Constraint C = search.apply(1, 2, false);
		// A newly enumerated trie carries no flags.
		proj.conTrie = new ConstraintEnumerator().apply(proj, 2, null);
		assertEquals(new GainBasedConstraintSearch(proj, eval, 1.0).apply(1, 2, false), C);
	}

	@Test
	void gainEvaluatorUsesGivenRateAndPenalties() {
		RegularizedGainEvaluator eval = new RegularizedGainEvaluator(-1);
		Constraint C = new Constraint(proj, "*[+syll][+wb]");
		double bound = eval.bound(C);
		eval.apply(C);
		// apply must leave the bound for the same constraint unchanged.
		assertEquals(bound, eval.bound(C));

		// a penalty lowers the gain at least by its value at the weight chosen
		double[] g = {0.8, 0.2};
		double gain = eval.apply(g, 1, 0.05);
		Maxent.l1 = 1e-4;
		assertTrue(eval.apply(g, 1, 0.05) <= gain - Maxent.l1);
		Maxent.l1 = 0.0;
		Maxent.l2 = 1e-4;
		double gainL2 = eval.apply(g, 1, 0.05);
		// The weight chosen is the negated result of maximizeObjectiveFunction after the last
		// apply; the L2 penalty must cost at least l2 * w^2.
		double w = -eval.maximizeObjectiveFunction();
		assertTrue(w > 0 && gainL2 <= gain - Maxent.l2 * w * w);
	}

	@Test
	void evaluatorsScoreMatchesAsTheirConstraints() {
		for(String s : new String[] {"*[+syll][+wb]", "*[+nas]"}) {
			Constraint C = new Constraint(proj, s);
			// The match lists are taken from the corpus and sample indexers and copied into
			// ArrayLists.
			ArrayList<IntTrieNode> data = new ArrayList<>(C.matches(proj.corpusIndexer));
			ArrayList<IntTrieNode> sample = new ArrayList<>(C.matches(proj.sampleIndexer));
			for(ConstraintEvaluator eval : new ConstraintEvaluator[] {new ObservedMinusExpectedConstraintEvaluator(), new ObservedOverExpectedConstraintEvaluator()})
				assertEquals(eval.apply(C), eval.apply(proj, data, sample), 1e-9, s + " " + eval.getClass().getSimpleName());
		}
	}

	// a group of over 1000 nodes [0][i]; [0][1] lies strictly inside [0][2]
	@Test
	void scopePrunerBlocksInLargeGroupsAsInSmallOnes() {
		// One root node plus 1002 siblings with ids 1 to 1002, all sharing the same pred.
		int n = 1003;
		boolean[][] reln = new boolean[n][n];
		// Only ids 1 and 2 are related; they are L.get(0) and L.get(1).
		reln[1][2] = true;
		ConTrieNode first = new ConTrieNode(0, 1);
		List<ConTrieNode> L = new ArrayList<ConTrieNode>();
		for(int id = 1; id < n; id++) {
			ConTrieNode node = new ConTrieNode(id, 2);
			node.pred = first;
			L.add(node);
		}
		ConTrieNode inner = L.get(0), outer = L.get(1);
		ScopeContainmentConstraintPruner pruner = new ScopeContainmentConstraintPruner(null, reln);
		outer.anyComplement = true;
		// Copies are passed, so L stays as built whatever prune does with its argument.
		pruner.prune(new ArrayList<ConTrieNode>(L));
		assertFalse(inner.blocked);
		outer.anyComplement = false;
		pruner.prune(new ArrayList<ConTrieNode>(L));
		// Once anyComplement is cleared, inner is blocked and outer is not.
		assertTrue(inner.blocked);
		assertFalse(outer.blocked);
	}
}
