/*
 * Derives natural classes from one small matrix, written once for all tests. It checks their sets,
 * ids, names, diffs, complements and tier restriction, the round trip of constraint names, and the
 * parsing of class strings.
 */
package edu.jhu.features;

import static org.junit.jupiter.api.Assertions.*;

import edu.jhu.maxent.Constraint;
import edu.jhu.maxent.ConstraintUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NaturalClassesTest {

	@TempDir
	static Path dir;
	static Alphabet alph;

	@BeforeAll
	static void readMatrix() throws Exception {
		// header with an empty cell above the symbol column; m and p unspecified for hi
		Path file = dir.resolve("features.txt");
		Files.writeString(file, "\tsyll\tnas\thi\ni\t+\t-\t+\na\t+\t-\t-\nm\t-\t+\t0\np\t-\t-\t0\n");
		alph = FeatureMatrixReader.apply(file.toString());
		alph.syms.setWordBegin("<#");
		alph.syms.setWordEnd("#>");
	}

	// the segment names of a set, e.g. "a i p"
	static String names(BitSet segs) {
		List<String> s = new ArrayList<String>();
		for(int i = segs.nextSetBit(0); i != -1; i = segs.nextSetBit(i + 1)) s.add(alph.syms.get(i));
		// Sorting makes the string independent of id order, e.g. {i, a, p} gives "a i p".
		s.sort(null);
		return String.join(" ", s);
	}

	static BitSet segs(String... names) {
		BitSet b = new BitSet();
		for(String n : names) b.set(alph.syms.get(n));
		return b;
	}

	static Set<String> sets(Iterable<NaturalClass> classes) {
		Set<String> s = new HashSet<String>();
		for(NaturalClass nc : classes) s.add(names(nc.segs));
		return s;
	}

	@Test
	void classesOfSmallMatrix() {
		Projection proj = new Projection(alph, false);
		NaturalClass[] ncs = proj.naturalClasses.naturalClasses;
		// A set defined twice appears once: [+syll] and [+syll,-nas] both pick out a i. The length
		// check below rules out duplicate classes, which this set of strings would hide.
		assertEquals(Set.of("a i m p", "a i", "m p", "m", "a i p", "i", "a", "p"), sets(List.of(ncs)));
		assertEquals(8, ncs.length);
		for(int i = 0; i < ncs.length; i++) {
			assertEquals(i, ncs[i].id);
			assertSame(ncs[i], proj.naturalClasses.get(ncs[i].segs));
			assertFalse(ncs[i].complement);
			assertEquals(alph.syms.size(), ncs[i].segs_.length);
		}
		assertEquals("[]", ncs[0].name);
		// p is the one segment both -syll and -nas; neither feature alone picks it out.
		assertEquals("[-syll,-nas]", proj.naturalClasses.get(segs("p")).name);
		assertEquals("[+hi]", proj.naturalClasses.get(segs("i")).toString());
		// i and m agree on no feature value, so no class holds just them.
		assertNull(proj.naturalClasses.get(segs("i", "m")));

		// diffs of [+hi]: what each larger class adds
		assertEquals(Set.of("a", "a p", "a m p"),
				new HashSet<String>(proj.naturalClasses.get(segs("i")).diffs.stream().map(NaturalClassesTest::names).toList()));
		// Worked example for [+hi]: from {i}, [+syll] adds a, [-nas] adds a p and the full class
		// adds a m p. Class 0 has no larger class.
		assertTrue(ncs[0].diffs.isEmpty());
		// in a context of i and m, a class is kept when it meets the context differently from every
		// larger class: [+syll] and [+hi] (support i, as [-nas]) and [+nas] (as [-syll]) are not
		assertEquals(Set.of("a i m p", "a i p", "m p", "p", "a"),
				sets(ConstraintUtil.getUnblockedClasses(ncs, segs("i", "m"))));
	}

	@Test
	void complementsAreAddedWhenAsked() {
		NaturalClass[] ncs = new Projection(alph, true).naturalClasses.naturalClasses;
		// Eight plain classes plus three complements. The other complements would repeat a set
		// already present (that of [+nas] is a i p, the set of [-nas]) or be empty.
		assertEquals(11, ncs.length);
		Set<String> complements = new HashSet<String>();
		for(NaturalClass nc : ncs) if(nc.complement) complements.add(nc.name + " " + names(nc.segs));
		assertEquals(Set.of("[^+hi] a m p", "[^-hi] i m p", "[^-syll,-nas] a i m"), complements);
	}

	@Test
	void tierClassesUseOnlyTierSegments() {
		Projection tier = new Projection(alph, false, "[-nas]", segs("i", "a", "p"));
		// m, the only [+nas] segment, is off the tier, so only subsets of a i p remain and [-syll]
		// shrinks to p.
		assertEquals(Set.of("a i p", "a i", "p", "i", "a"), sets(List.of(tier.naturalClasses.naturalClasses)));
		assertTrue(tier.anySegmentMasked);
		assertFalse(tier.segmentMaskBoolean[alph.syms.get("m")]);
		assertFalse(tier.segmentMaskBoolean[alph.syms.wordBegin]);
	}

	@Test
	void constraintNamesReadBackToTheSameClasses() {
		Projection proj = new Projection(alph, true);
		Projection tier = new Projection(alph, true, "[+syll]", NaturalClassUtil.fromString(proj, "[+syll]").segs);
		for(Projection p : new Projection[] {proj, tier}) {
			for(NaturalClass a : p.naturalClasses.naturalClasses) {
				Constraint C1 = new Constraint(p, new NaturalClass[] {a});
				// Printing a constraint and parsing the text back must give an equal constraint,
				// for every one- and two-class constraint on both projections.
				assertEquals(C1, new Constraint(p, C1.toString()), C1.toString());
				for(NaturalClass b : p.naturalClasses.naturalClasses) {
					Constraint C2 = new Constraint(p, new NaturalClass[] {a, b});
					assertEquals(C2, new Constraint(p, C2.toString()), C2.toString());
				}
			}
		}
		// Only a is +syll, -nas and -hi, so the name is read as a's class and printed by its
		// shorter name.
		assertEquals("*[][-hi]", new Constraint(proj, "*[][-nas,-hi,+syll]").toString());
	}

	@Test
	void fromStringFormsAndFailures() {
		Projection proj = new Projection(alph, false);
		NaturalClass oralV = NaturalClassUtil.fromString(proj, "[+syll,-nas]");
		assertSame(oralV, NaturalClassUtil.fromString(proj, "+syll,-nas"));
		assertSame(oralV, NaturalClassUtil.fromString(proj, "[+syll, -nas"));
		assertSame(proj.naturalClasses.naturalClasses[0], NaturalClassUtil.fromString(proj, "["));
		assertNull(NaturalClassUtil.fromString(proj, "[+lab]"));
		assertNull(NaturalClassUtil.fromString(proj, "[+nas,+hi]"));	// no segment
		assertNull(NaturalClassUtil.fromString(proj, "[^+hi]"));		// no complements here
		// toRegExp lists segment ids and toSymRegExp their names, so i and a are ids 0 and 1.
		assertEquals("(0|1)", NaturalClassUtil.toRegExp(oralV));
		assertEquals("(i|a)", NaturalClassUtil.toSymRegExp(alph.syms, oralV));
	}
}
