/*
 * Reads the nasal_harmony example's matrix and corpora, and checks that the class names the
 * example relies on parse against the full projection.
 */
package edu.jhu.features;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ExampleDataTest {

	static String DIR = "maxent_examples/nasal_harmony/";

	// the example files read, and the classes named by RectifiedHarmonicGrammar and the filter exist
	// (grammar.txt: GrammarRoundTripTest)
	@Test
	void exampleFilesAgree() throws Exception {
		// The path is relative, so the test has to run from the directory that holds
		// maxent_examples.
		Alphabet alph = FeatureMatrixReader.apply(DIR + "features.txt");
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		Projection proj = new Projection(alph, false);
		assertTrue(CorpusReader.apply(DIR + "train.txt", alph, true).data.size() >= 60);
		assertFalse(CorpusReader.apply(DIR + "test.txt", alph, true).data.isEmpty());

		for(String c : new String[] {"[+syll,+nas]", "[+syll,-nas]", "[+nas]"})
			assertNotNull(NaturalClassUtil.fromString(proj, c), c);
		for(String line : Files.readAllLines(Paths.get(DIR + "filter.txt"))) {
			String[] row = line.split("\t");
			// Only rows of exactly four tab-separated cells carry a class, in their last cell;
			// other rows are skipped.
			if(row.length == 4) assertNotNull(NaturalClassUtil.fromString(proj, row[3]), line);
		}
	}
}
