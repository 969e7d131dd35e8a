/*
 * Runs the demo mains with System.out captured and parses the vectors they print. It then checks
 * the static AcyclicBestPathMaxent against an AcyclicBestPathMaxent3 instance on one machine, and
 * ViolationVectorProfiler's counts on a machine two arcs deep. out() swaps System.out for a buffer
 * and restores it in a finally block even if main throws. numbers() turns the first group of every
 * matching line into a double array.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.jhu.fsm.ExpectationSemiringWeight;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.FSMQuick;
import edu.jhu.fsm.LexicographicSemiring;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.SparseLexicographicWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class BestPathMaxentTest {

	/**
	 * Unlike Runnable, this lets lambdas throw checked exceptions.
	 */
	interface Main { void run() throws Exception; }

	// what main prints
	static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// The old stream is restored even when main throws, so later output is not lost.
		try { main.run(); } finally { System.setOut(old); }
		return buf.toString();
	}

	// the numbers in the lines of s that match re, in order (first group of each)
	static List<double[]> numbers(String s, String re) {
		List<double[]> found = new ArrayList<double[]>();
		// MULTILINE lets ^ and $ anchor at each line of the captured text.
		Matcher m = Pattern.compile(re, Pattern.MULTILINE).matcher(s);
		while(m.find()) {
			// Brackets and parentheses are stripped before splitting on ", ", so "[1.0, 2.0]"
			// gives {1.0, 2.0}.
			String[] x = m.group(1).replaceAll("[\\[\\]()]", "").split(", ");
			double[] v = new double[x.length];
			for(int i = 0; i < x.length; i++) v[i] = Double.parseDouble(x[i]);
			found.add(v);
		}
		return found;
	}

	@Test
	void mainsPrintExpectedCountsOneTwoAndMassEight() throws Exception {
		for(String s : new String[] {out(() -> AcyclicBestPathMaxent3.main(null)), out(() -> TrellisBestPathMaxent.main(null))}) {
			List<double[]> counts = numbers(s, "^expected counts = (.*)$");
			assertEquals(2, counts.size()); // the class's own and DagBestPath's
			for(double[] c : counts) assertArrayEquals(new double[] {1.0, 2.0}, c, 1e-12);
			// The first printed log semiring weight must be 8.
			assertEquals(8.0, numbers(s, "^log semiring weight = (.*)$").get(0)[0], 1e-12);
		}

		// the expectation semiring value (before normalizing), exp(-log semiring value), DagBestPath's value
		String s = out(() -> AcyclicBestPathMaxent2.main(null));
		// Only lines that consist of one parenthesized tuple are collected.
		List<double[]> esw = numbers(s, "^(\\([^)]*\\))$");
		// The first line holding nothing but a number.
		double[] mass = numbers(s, "^([0-9.E-]+)$").get(0);
		double[] first = esw.get(0), dag = esw.get(esw.size() - 1);
		// The tuple's first component must equal the printed mass, and the first and last tuples
		// must be identical.
		assertEquals(first[0], mass[0], 1e-15);
		assertArrayEquals(first, dag, 1e-15);
	}

	@Test
	void staticAcyclicAgreesWithAcyclic3() {
		FSM M = new FSM(new SymbolTable());
		M.addInitialState(0);
		M.addFinalState(3);
		// Two parallel 2 -> 3 arcs give five paths from 0 to 3; each arc's input is its index.
		int[][] arcs = {{0, 1}, {0, 2}, {1, 2}, {1, 3}, {2, 3}, {2, 3}};
		int[][] v = {{1, 0, 0}, {0, 2, 0}, {1, 0, 1}, {0, 1, 1}, {3, 0, 0}, {0, 0, 0}};
		for(int i = 0; i < arcs.length; i++) M.addTransition(new Transition(arcs[i][0], i, new LexicographicWeight(v[i]), arcs[i][1]));
		FSMQuick Q = new FSMQuick(M, new LexicographicSemiring(3));
		// Q's weights are replaced by sparse copies, the form both implementations receive here.
		for(Transition[] T : Q.transitions) if(T != null) for(Transition t : T) t.weight = new SparseLexicographicWeight((LexicographicWeight) t.weight);
		double[] lambda = {0.3, 0.7, 1.1};

		AcyclicBestPathMaxent3 A3 = new AcyclicBestPathMaxent3();
		A3.init(Q, 3);
		ExpectationSemiringWeight e3 = (ExpectationSemiringWeight) A3.applyExpectationSemiring(Q, lambda);
		// pv is copied, so the comparison does not depend on whether later calls reuse that array.
		double p = e3.p, pv[] = e3.pv.clone();
		double neglog = ((RealWeight) A3.applyLogSemiring(Q, lambda)).value;

		AcyclicBestPathMaxent.init(Q, 3);
		ExpectationSemiringWeight e = (ExpectationSemiringWeight) AcyclicBestPathMaxent.applyExpectationSemiring(Q, lambda);
		assertEquals(p, e.p, 1e-12);
		assertArrayEquals(pv, e.pv, 1e-12);
		assertEquals(neglog, ((RealWeight) AcyclicBestPathMaxent.applyLogSemiring(Q, lambda)).value, 1e-12);
		// The log semiring value is the negative log of the total mass p.
		assertEquals(p, Math.exp(-neglog), 1e-12);
	}

	@Test
	void profilerCountsPathsPerTotalViolationVector() throws Exception {
		FSM M = new FSM(new SymbolTable());
		M.addInitialState(0);
		M.addFinalState(2);
		// Three arcs 0 -> 1 ({1,0}, {0,0}, {1,0}) and two arcs 1 -> 2 ({0,1}, {1,0}).
		int[][] v = {{1, 0}, {0, 0}, {1, 0}, {0, 1}, {1, 0}};
		int[] src = {0, 0, 0, 1, 1};
		for(int i = 0; i < v.length; i++) M.addTransition(new Transition(src[i], i, new LexicographicWeight(v[i]), src[i] + 1));
		String s = out(() -> ViolationVectorProfiler.apply(M, new edu.jhu.fsm.SparseLexicographicSemiring()));
		// Searching back from length - 2 skips the trailing newline, which isolates the last
		// printed line.
		String counts = s.substring(s.lastIndexOf("\n", s.length() - 2) + 1).trim();
		// 3 first arcs x 2 second arcs: {0:1}+{1:1} twice, {0:2} twice, {1:1} once, {0:1} once
		for(String c : new String[] {"{0:1, 1:1}=2.0", "{0:2}=2.0", "{1:1}=1.0", "{0:1}=1.0"}) assertTrue(counts.contains(c), counts);
		// Exactly four '=' signs mean no other vector appears; the counts add up to all six paths.
		assertEquals(4, counts.split("=").length - 1, counts);
	}
}
