/*
 * Reads small corpora from a temporary directory against a four-segment matrix. It checks the
 * counts that Corpus.compile fills in, and that projection-indexed constraint evaluation equals a
 * frequency-weighted sum of per-form evaluations. It also checks that an unknown segment fails
 * with its name and line.
 */
package edu.jhu.features;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.maxent.Constraint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorpusTest {

	@TempDir
	Path dir;

	// a matrix whose header has no cell for the symbol column; the boundaries are not rows
	Alphabet alphabet() throws Exception {
		Path file = dir.resolve("features.txt");
		Files.writeString(file, "syll\tnas\thi\ni\t+\t-\t+\na\t+\t-\t-\nm\t-\t+\t0\np\t-\t-\t0\n");
		Alphabet alph = FeatureMatrixReader.apply(file.toString());
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
		return alph;
	}

	Corpus read(Alphabet alph, String text) throws Exception {
		Path file = dir.resolve("corpus.txt");
		Files.writeString(file, text);
		return CorpusReader.apply(file.toString(), alph, true);
	}

	@Test
	void compileCountsTokensAndForms() throws Exception {
		Alphabet alph = alphabet();
		// Five tokens and one blank line: "m a i" comes with 3 and again with the default 1. That
		// gives 4 distinct forms, data_freq[0] = 4 and a total of 3+1+1+2+1 = 8. Forms keep
		// first-appearance order, so "i p a m" is index 3.
		Corpus c = read(alph, "m a i\t3\np i a\na m\n\ni p a m\t2\nm a i\n");
		c.compile();
		assertEquals(4, c.data_size);
		assertEquals(8, c.size);
		assertEquals(8.0, c.total_data_freq);
		// The second argument chooses whether decoding drops the boundary symbols.
		assertEquals("<# m a i #>", alph.decodeString(c.rawData.get(0), false));
		assertEquals("m a i", alph.decodeString(c.rawData.get(0), true));
		assertEquals(4, c.data_freq[0]);
		assertEquals(4, c.data.get("<# m a i #>").value);
		assertSame(c.rawData.get(3), c.endata.get("<# i p a m #>"));
		// Lengths count segments without boundaries, weighted by frequency: length 3 has 4 + 1,
		// length 2 has 1, length 4 has 2.
		assertEquals(Map.of(3, 5, 2, 1, 4, 2), c.lengthDistrib);
	}

	@Test
	void trieCountsEqualDirectCounts() throws Exception {
		Alphabet alph = alphabet();
		Corpus c = read(alph, "m a i\t3\np i a\na m a a\ni p a m\t2\nm i p i m a\n");
		c.compile();
		Projection proj = new Projection(alph, false);
		Projection tier = new Projection(alph, false, "[+syll]", NaturalClassUtil.fromString(proj, "[+syll]").segs);
		for(Projection p : new Projection[] {proj, tier}) {
			p.setCorpus(c);
			NaturalClass[] ncs = p.naturalClasses.naturalClasses;
			// Every one-, two- and three-class pattern over the projection's classes is checked,
			// so the indexed count must agree for all of them.
			for(NaturalClass a : ncs) for(NaturalClass b : ncs) for(NaturalClass d : ncs) {
				for(NaturalClass[] pattern : new NaturalClass[][] {{a}, {a, b}, {a, b, d}}) {
					Constraint C = new Constraint(p, pattern);
					double direct = 0;
					for(int k = 0; k < c.data_size; k++) direct += c.data_freq[k] * C.evaluate(c.rawData.get(k));
					assertEquals(direct, C.evaluate(c, p.corpusIndexer), p.name + " " + C);
				}
			}
		}
		// on the vowel tier m and p are skipped: "p i a", "i p a m" (twice) and "m i p i m a" hold i a
		assertEquals(4.0, new Constraint(tier, "*[+hi][-hi]").evaluate(c, tier.corpusIndexer));
	}

	@Test
	void unknownSegmentIsReported() throws Exception {
		Alphabet alph = alphabet();
		Exception e = assertThrows(Exception.class, () -> read(alph, "m a\np x a\n"));
		assertTrue(e.getMessage().contains("\"x\"") && e.getMessage().contains("line 2"), e.getMessage());
	}
}
