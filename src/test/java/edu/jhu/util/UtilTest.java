/*
 * Exercises utility code on small inputs. The constraint iterator must visit every natural-class
 * sequence of length one or two exactly once, and it must restart when re-initialised. The trie
 * must count n-gram occurrences per key and weighted totals. logSumExp must handle negative
 * infinity and very small values. The discrete sampler must draw indices in proportion to their
 * weights.
 */
package edu.jhu.util;

import static org.junit.jupiter.api.Assertions.*;

import cern.jet.random.engine.MersenneTwister;

import edu.jhu.features.Corpus;
import edu.jhu.features.CorpusReader;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.Alphabet;
import edu.jhu.features.Projection;
import edu.jhu.maxent.DefaultConstraintIterator;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void defaultIteratorVisitsEveryClassSequenceOnce() throws Exception {
		Alphabet alph = FeatureMatrixReader.apply("maxent_examples/nasal_harmony/features.txt");
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		Corpus corpus = CorpusReader.apply("maxent_examples/nasal_harmony/train.txt", alph, true);
		corpus.compile();
		Projection proj = new Projection(alph, false);
		proj.setCorpus(corpus);
		proj.setSample(corpus);
		int n = proj.naturalClasses.naturalClasses.length;
		DefaultConstraintIterator iter = new DefaultConstraintIterator(proj, 2);
		// an enumeration stopped early starts over after init
		iter.init(2);
		iter.next();
		iter.next();
		iter.init(2);
		HashSet<String> seen = new HashSet<String>();
		for(iter.next(); iter.constraintNode != null; iter.next()) {
			IntTrieNode node = iter.constraintNode;
			// Depth-1 nodes are keyed by their own id and depth-2 nodes by predecessor and own id,
			// so a repeated visit makes add return false.
			assertTrue(seen.add(node.depth == 1 ? "" + node.id : node.pred.id + " " + node.id));
			// the match lists hold the corpus trie nodes whose path fits the sequence
			for(IntTrieNode match : iter.segsObserve) {
				assertEquals(node.depth, match.depth);
				assertTrue(proj.naturalClasses.naturalClasses[node.id].segs_[match.id]);
			}
		}
		// n single classes plus n times n ordered pairs.
		assertEquals(n + n * n, seen.size());
	}

	@Test
	void trieCountsOccurrencesAndFrequencies() {
		IntTrie trie = new IntTrie(2);
		// The bigram 1 2 occurs twice in {1,2,1,2}, which gives counts entry 2 under key 0 and a
		// total of 2 times 3 = 6. The bigram 2 1 occurs once in each word, so its total is 3 + 5.
		trie.add(new int[] {1, 2, 1, 2}, 4, 0, 3);
		trie.add(new int[] {2, 1}, 2, 1, 5);
		IntTrieNode n12 = trie.rtNode.nodes.get(1).nodes.get(2);
		assertEquals(2, n12.counts.get(0));
		assertFalse(n12.counts.containsKey(1));
		assertEquals(6, n12.total_count);
		assertEquals(3 + 5, trie.rtNode.nodes.get(2).nodes.get(1).total_count);
		assertNull(n12.nodes);		// no deeper than maxDepth
		assertSame(trie.rtNode.nodes.get(1), n12.getPred(1));
		assertSame(trie.rtNode, n12.getPred(0));
		ArrayList<IntTrieNode> nodes = new ArrayList<IntTrieNode>();
		// The mask allows 1 or 2 first and only 1 second. Of the depth-2 nodes 1 2 and 2 1, only 2
		// 1 fits, and no depth-1 node is returned.
		trie.getNodes(nodes, new boolean[][] {{false, true, true}, {false, true, false}});
		assertEquals(1, nodes.size());
		assertEquals(1, nodes.get(0).id);
		assertEquals(2, nodes.get(0).depth);
	}

	@Test
	void logSumExpHandlesNegativeInfinity() {
		double inf = Double.NEGATIVE_INFINITY;
		assertEquals(inf, MathUtil.logSumExp(inf, inf));
		assertEquals(-3.0, MathUtil.logSumExp(inf, -3.0));
		assertEquals(-3.0, MathUtil.logSumExp(-3.0, inf));
		// exp(-1000) underflows to zero in double precision. The result must still equal -1000 +
		// log(1 + e^-1).
		assertEquals(-1000 + Math.log1p(Math.exp(-1)), MathUtil.logSumExp(-1000, -1001), 1e-9, "no underflow");
	}

	@Test
	void discreteDistributionDrawsByWeight() {
		DiscreteDistribution dist = new DiscreteDistribution(new MersenneTwister(7));
		double[] w = {1.0, 0.0, 3.0};
		int[] counts = new int[3];
		// The weights sum to 4, so index 0 should take about a quarter of the 8000 draws and index
		// 1 none. The fixed seed keeps the counts repeatable.
		for(int i = 0; i < 8000; i++) counts[dist.nextInt(w)]++;
		assertEquals(0, counts[1]);
		assertEquals(0.25, counts[0] / 8000.0, 0.02);
	}
}
