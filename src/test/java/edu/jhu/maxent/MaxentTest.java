/*
 * Drives the learner through Maxent.apply with command-line options on the example data. run()
 * captures standard output in output, and rows() reads the tab-separated grammar and tableau files
 * written to the temporary directory. The features, a sample size of 2000 and both output paths
 * always come first, ahead of each test's own options. Because Maxent keeps its state in static
 * fields, later assertions read the model, corpus and sample left by the most recent run.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs of the learner through Maxent.apply on the example data, checked by what they write. */
public class MaxentTest {

	static final String EX = "maxent_examples/nasal_harmony/";

	@TempDir
	Path dir;

	/**
	 * Set by every run, even one that throws, since it is assigned in finally.
	 */
	String output;

	// runs the learner on the example features with small samples; returns whether it ran
	boolean run(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-features", EX + "features.txt", "-maxSampleSize", "2000",
				"-out", dir.resolve("grammar.txt").toString(), "-tableau", dir.resolve("tableau.txt").toString()));
		all.addAll(Arrays.asList(args));
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// apply's boolean result tells whether the run went through.
			return Maxent.apply(all.toArray(new String[0]));
		} finally {
			System.setOut(stdout);
			output = buffer.toString();
		}
	}

	// rows of a tab-separated output file, header left out
	List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for(String line : Files.readAllLines(dir.resolve(file))) rows.add(line.split("\t"));
		// The first line is the header, so the returned view starts at the second row.
		return rows.subList(1, rows.size());
	}

	/**
	 * Thousands separators are removed first, so "1,234.5" gives 1234.5.
	 */
	static double number(String s) { return Double.parseDouble(s.replace(",", "")); }

	Path write(String name, String... lines) throws Exception {
		// Each string becomes one line of the file; with no lines the file is empty.
		return Files.write(dir.resolve(name), Arrays.asList(lines));
	}

	// a grammar without weights, so that it is trained without sampling
	String unweightedGrammar() throws Exception {
		// A "constraint" header line followed by three constraints.
		return write("unweighted.txt", "constraint", "*[+nas][+syll,-nas]", "*[-nas][+syll,+nas]", "*[+syll][+syll]").toString();
	}

	@Test
	void learningRunLowersDataPlogWithEachConstraint() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-maxConstraints", "3"));
		List<String[]> grammar = rows("grammar.txt");
		// Three learned constraints plus the first row, *[].
		assertEquals(4, grammar.size());
		assertEquals("*[]", grammar.get(0)[1]);
		for(int i = 1; i < grammar.size(); i++)
			assertTrue(number(grammar.get(i)[5]) < number(grammar.get(i - 1)[5]), "plog falls at row " + i);
	}

	@Test
	void tierRunAddsConstraintOnTier() throws Exception {
		// two-syllable words whose vowels agree in nasality across the consonant: only the vowel
		// tier sees the two vowels together with constraints of length 2
		List<String> words = new ArrayList<String>();
		for(String c1 : "p t k s".split(" "))
			for(String c2 : "p t k s".split(" "))
				for(String[] vowels : new String[][] {{"a", "i"}, {"a~", "i~"}})
					for(String v1 : vowels)
						for(String v2 : vowels) words.add(c1 + " " + v1 + " " + c2 + " " + v2);
		Files.write(dir.resolve("cvcv.txt"), words);
		assertTrue(run("-train", dir.resolve("cvcv.txt").toString(), "-tiers", "[+syll]", "-maxConLength", "2", "-maxConstraints", "10"));
		// Column 0 names the projection of each grammar row.
		assertTrue(rows("grammar.txt").stream().anyMatch(row -> row[0].equals("[+syll]")));
	}

	@Test
	void eachSearchSpaceFindsConstraint() throws Exception {
		for(String search : new String[] {"enumerator", "extending", "scope"}) {
			assertTrue(run("-train", EX + "train.txt", "-search", search, "-maxConstraints", "1"));
			// One constraint per run, plus the *[] row.
			assertEquals(2, rows("grammar.txt").size(), search);
		}
	}

	@Test
	void heldoutAndTestOutputsAreFilled() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-heldout", EX + "test.txt", "-test", EX + "test.txt", "-maxConstraints", "2"));
		// Column 7 must be positive on every row when held-out data is given.
		for(String[] row : rows("grammar.txt")) assertTrue(number(row[7]) > 0);
		List<String[]> tableau = rows("tableau.txt");
		assertEquals(Files.readAllLines(Path.of(EX + "test.txt")).size(), tableau.size());
		// One tableau row per test word, and column 2 must be negative for every row.
		for(String[] row : tableau) assertTrue(number(row[2]) < 0);
	}

	@Test
	void grammarReadBackGivesSameLogProbabilities() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-test", EX + "test.txt", "-maxConstraints", "3"));
		List<String[]> first = rows("tableau.txt");
		// Moving the file keeps the second run's output from overwriting the grammar it reads.
		Files.move(dir.resolve("grammar.txt"), dir.resolve("learned.txt"));
		assertTrue(run("-train", EX + "train.txt", "-test", EX + "test.txt", "-maxConstraints", "0",
				"-grammar", dir.resolve("learned.txt").toString()));
		List<String[]> second = rows("tableau.txt");
		// the grammar file holds weights to three decimals
		for(int i = 0; i < first.size(); i++) assertEquals(number(first.get(i)[2]), number(second.get(i)[2]), 0.02);
	}

	@Test
	void filterRemovesItsWordsFromSample() throws Exception {
		// the example filter allows no two consonants in a row
		assertTrue(run("-train", EX + "train.txt", "-filter", EX + "filter.txt", "-maxConstraints", "1"));
		// A non-empty sample keeps the loop below from passing trivially.
		assertTrue(Maxent.sample.size > 0);
		for(int[] x : Maxent.sample.rawData)
			for(int i = 1; i < x.length; i++)
				assertFalse(Maxent.alphabet.features[x[i - 1]][0] == -1 && Maxent.alphabet.features[x[i]][0] == -1);
	}

	@Test
	void wrongOptionsAndFilesAreReported() throws Exception {
		// A bad option, an unreadable file or a non-numeric value each makes apply return false
		// and print a message.
		assertFalse(run("-train", EX + "train.txt", "-bogus", "1"));
		assertTrue(output.contains("unknown option -bogus") && output.contains("usage"));
		assertFalse(run("-train", "no/such/file.txt"));
		assertTrue(output.contains("cannot read no/such/file.txt"));
		assertFalse(run("-train", EX + "train.txt", "-maxConstraints", "many"));
		assertTrue(output.contains("bad value many"));
	}

	@Test
	void regularizersChangeTrainedWeights() throws Exception {
		String grammar = unweightedGrammar();
		assertTrue(run("-train", EX + "train.txt", "-grammar", grammar, "-maxConstraints", "0"));
		// A copy is needed because every later run replaces the model.
		double[] none = Arrays.copyOf(Maxent.model.lambda, 4);
		for(String reg : new String[] {"l1", "l2", "we", "composite"}) {
			assertTrue(run("-train", EX + "train.txt", "-grammar", grammar, "-maxConstraints", "0", "-regularizer", reg, "-l1", "1", "-l2", "1"));
			// Each regularizer, with both coefficients set to 1, must change the trained weights.
			assertFalse(Arrays.equals(none, Maxent.model.lambda), reg);
		}
		// the L2 prior pulls the weights toward mu
		assertTrue(run("-train", EX + "train.txt", "-grammar", grammar, "-maxConstraints", "0", "-regularizer", "l2", "-mu", "3"));
		L2Regularizer prior = new L2Regularizer(3, 1);
		assertTrue(prior.logValue(Maxent.model.lambda) < prior.logValue(none));
		// the weight-elimination gradient is the derivative of its value
		WeightEliminationRegularizer we = new WeightEliminationRegularizer(1, 2);
		double h = 1e-6;
		// A central difference at 1.5 with h = 1e-6 approximates the derivative to within about
		// h^2.
		assertEquals((we.logValue(new double[] {1.5 + h}) - we.logValue(new double[] {1.5 - h})) / (2 * h), we.grad1(new double[] {1.5})[0], 1e-6);
	}

	@Test
	void crossValidationPrintsCoefficientInRange() throws Exception {
		List<String> words = Files.readAllLines(Path.of(EX + "train.txt"));
		Files.createDirectory(dir.resolve("folds"));
		for(int k = 0; k < 2; k++) {
			List<String> train = new ArrayList<String>(), test = new ArrayList<String>();
			// Fold 0 tests on the even-indexed words and fold 1 on the odd ones; each trains on
			// the rest.
			for(int i = 0; i < words.size(); i++) (i % 2 == k ? test : train).add(words.get(i));
			Files.write(dir.resolve("folds/train" + k), train);
			Files.write(dir.resolve("folds/test" + k), test);
		}
		assertTrue(run("-train", EX + "train.txt", "-grammar", unweightedGrammar(), "-maxConstraints", "0", "-folds", dir.resolve("folds").toString()));
		// The first number printed after "plog at " is the chosen coefficient.
		Matcher m = Pattern.compile("plog at (\\S+) ").matcher(output);
		assertTrue(m.find());
		double coefficient = Double.parseDouble(m.group(1));
		assertTrue(coefficient >= 0.0001 && coefficient <= 10000);
		// a file whose name gives no fold stops the tuning
		write("folds/notes");
		Exception e = assertThrows(RuntimeException.class, () -> run("-train", EX + "train.txt", "-grammar", unweightedGrammar(), "-maxConstraints", "0", "-folds", dir.resolve("folds").toString()));
		// The run must throw, with a message starting "cannot read the folds".
		assertTrue(e.getMessage().startsWith("cannot read the folds"));
	}

	@Test
	void expectedValueAnalysisPrintsItsLines() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-grammar", unweightedGrammar(), "-maxConstraints", "0", "-expectedValueAnalysis", "true"));
		for(String line : new String[] {"(null)\t[", "(unclamped)\t[", "(0)\t[", "(3)\t[", "(2;3)\t["})
			assertTrue(output.contains(line), line);
	}

	@Test
	void listSearchAddsLowestObservedOverExpectedFirst() throws Exception {
		// no two consonants in a row are seen, and far more are expected than word-initial nasal
		// vowels; vowels are seen about as often as expected, so *[+syll] never passes the floor
		String candidates = write("candidates.txt", "constraint", "*[+wb][+syll,+nas]", "*[+syll]", "*[-syll][-syll]").toString();
		// Up to five constraints are allowed, but only two are added.
		assertTrue(run("-train", EX + "train.txt", "-candidates", candidates, "-maxConstraints", "5"));
		List<String[]> grammar = rows("grammar.txt");
		assertEquals(3, grammar.size());
		// *[-syll][-syll] is added before *[+wb][+syll,+nas].
		assertEquals("*[-syll][-syll]", grammar.get(1)[1]);
		assertEquals("*[+wb][+syll,+nas]", grammar.get(2)[1]);
	}

	@Test
	void randomSearchPrintsItsClimbs() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-randomSearch", "true", "-maxConstraints", "1"));
		assertTrue(output.contains("= = = = ="));
		// Looks for a line of the form "*[...] -> number".
		assertTrue(Pattern.compile("(?m)^\\*\\[[^\\t]*\\] -> -?[0-9.]+$").matcher(output).find());
	}

	@Test
	void lengthMatchingFollowsCorpusLengths() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-matchLengthDistrib", "true", "-maxConstraints", "2"));
		MaxentModel model = Maxent.model;
		for(int len = Maxent.minWordLength; len <= Maxent.maxWordLength; len++) {
			// lengthDistrib is indexed by length - 1, while evalProb is indexed from
			// minWordLength.
			Integer count = Maxent.corpus.lengthDistrib.get(len - 1);
			// A length never seen in the corpus must get share 0.
			double share = (count == null) ? 0 : count / Maxent.corpus.total_data_freq;
			assertEquals(share, model.evalProb[len - Maxent.minWordLength], 1e-12);
		}
		// each word's probability is its length's share times its probability within the length
		for(int[] x : Maxent.corpus.rawData) assertTrue(model.logProb(x) <= Math.log(model.evalProb[model.length(x) - 1]) + 1e-9);
		assertTrue(Double.isFinite(model.getDataPlog()));
	}

	@Test
	void covarianceMatrixHoldsSampleCovariances() throws Exception {
		assertTrue(run("-train", EX + "train.txt", "-grammar", unweightedGrammar(), "-maxConstraints", "0", "-covMatrix", "true"));
		List<double[]> cov = new ArrayList<double[]>();
		for(String line : output.split("\n"))
			if(line.matches("\\[-?[0-9].*\\]")) cov.add(Arrays.stream(line.substring(1, line.length() - 1).split(", ")).mapToDouble(Double::parseDouble).toArray());
		// Four rows, one per constraint of the model.
		assertEquals(4, cov.size());
		for(int i = 0; i < 4; i++) {
			// the variance of the violations over the sample's tokens
			double mean = 0, square = 0;
			for(int k = 0; k < Maxent.sample.data_size; k++) {
				double v = Maxent.model.violations(Maxent.sample.rawData.get(k), Maxent.model.constraintList.get(i));
				// Each word counts by its frequency over the total, so mean is E[v] and square is
				// E[v^2].
				mean += Maxent.sample.data_freq[k] * v / Maxent.sample.total_data_freq;
				square += Maxent.sample.data_freq[k] * v * v / Maxent.sample.total_data_freq;
			}
			// The diagonal holds the variance E[v^2] - E[v]^2, and the matrix must be symmetric.
			assertEquals(square - mean * mean, cov.get(i)[i], 1e-9);
			for(int j = 0; j < 4; j++) assertEquals(cov.get(i)[j], cov.get(j)[i], 1e-9);
		}
	}
}
