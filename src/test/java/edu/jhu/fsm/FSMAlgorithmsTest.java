/*
 * Checks intersection, subset determinization, topological sorting, weight pushing and the
 * FSMQuick form on small hand-built machines. machine() builds each input, and the results are
 * read back through arcs() or accepts(). arcs flattens a machine into sorted arc strings, so
 * comparisons do not depend on state numbering order or arc insertion order. accepts simulates a
 * possibly nondeterministic machine over sets of states, so a determinized machine can be compared
 * word by word with its source.
 */
package edu.jhu.fsm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.jhu.util.IntSet;
import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class FSMAlgorithmsTest {

	static RealWeight rw(double x) { return new RealWeight(x); }

	// the arcs of M as sorted "src in:out/w dest" strings
	static List<String> arcs(FSM M) {
		List<String> s = new ArrayList<String>();
		// Walks every state that has outgoing arcs and renders each arc with Transition.toString.
		for(int q : M.transitions.keys()) for(Transition t : M.transitions.get(q)) s.add(t.toString());
		// Sorting removes any dependence on the hash order of states and on the order in which
		// arcs were added.
		Collections.sort(s);
		return s;
	}

	/**
	 * Builds one initial and one final state, then adds the arcs in the order given.
	 */
	static FSM machine(int initial, int fin, Transition... T) {
		FSM M = new FSM(new SymbolTable());
		M.addInitialState(initial);
		M.addFinalState(fin);
		for(Transition t : T) M.addTransition(t);
		return M;
	}

	@Test
	void intersectMatchesLabelsAndTakesEachPartFromTheChosenMachine() {
		// Arcs are (src, input, output, weight, dest), so M1 has 0 1:5/1 1 and 0 2:5/2 1, and M2
		// has 0 1:6/3 1 and 0 1:5/4 1.
		FSM M1 = machine(0, 1, new Transition(0, 1, 5, rw(1), 1), new Transition(0, 2, 5, rw(2), 1));
		FSM M2 = machine(0, 1, new Transition(0, 1, 6, rw(3), 1), new Transition(0, 1, 5, rw(4), 1));

		// Matching on input alone pairs M1's input-1 arc with both of M2's arcs, while input 2
		// finds no partner; taking labels and weight from M2 yields M2's two arcs.
		FSM I = Intersect.apply(M1, M2, new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFrom(2));
		assertEquals(List.of("0 1:5/4.0 1", "0 1:6/3.0 1"), arcs(I));
		assertArrayEquals(new int[] {0}, I.initials.toArray());
		assertArrayEquals(new int[] {1}, I.finals.toArray());

		// Here only 1:5 pairs with 1:5, and the weight 1.0 in the result is M1's.
		assertEquals(List.of("0 1:5/1.0 1"), arcs(Intersect.apply(M1, M2, new TransitionMatcher().match(12))));

		WeightFactory sum = new WeightFactory() {
			public Weight apply(Weight w1, Weight w2) { return rw(10 * ((RealWeight) w1).value + ((RealWeight) w2).value); }
		};
		// The factory gives 10*w1 + w2, so M1's weight 1 with M2's 3 and 4 gives 13 and 14; both
		// results read 1:5 even where M2's arc was 1:6.
		assertEquals(List.of("0 1:5/13.0 1", "0 1:5/14.0 1"), arcs(Intersect.apply(M1, M2, new TransitionMatcher().match(1).weightFactory(sum))));
	}

	// does M accept w (simulation over sets of states)?
	static boolean accepts(FSM M, int[] w) {
		// S starts as the set of initial states, and each symbol replaces it with the destinations
		// of arcs carrying that input.
		IntSet S = new IntSet();
		S.addAll(M.initials);
		for(int x : w) {
			IntSet S2 = new IntSet();
			// States without outgoing arcs contribute nothing, so a path that dies empties S.
			for(int q : S.toArray()) if(M.transitions.containsKey(q)) for(Transition t : M.transitions.get(q)) if(t.input == x) S2.add(t.dest);
			S = S2;
		}
		// The word is accepted when any state left after the last symbol is final.
		for(int q : S.toArray()) if(M.finals.contains(q)) return true;
		return false;
	}

	@Test
	void determinizationKeepsTheLanguage() {
		// (a|b)* a b over a = 0, b = 1
		FSM N = machine(0, 2, new Transition(0, 0, null, 0), new Transition(0, 1, null, 0), new Transition(0, 0, null, 1), new Transition(1, 1, null, 2));
		// Arcs here are (src, input, weight, dest).
		FSM D = SubsetDeterminization.apply(N);
		assertEquals(1, D.initials.size());
		for(int q : D.transitions.keys()) {
			IntSet labels = new IntSet();
			// IntSet.add returns false on a repeated label, so two arcs from one state with the
			// same input fail.
			for(Transition t : D.transitions.get(q)) assertTrue(labels.add(t.input), "two arcs with one label");
		}
		// Covers all 63 binary words of length 0 to 5 (1+2+4+8+16+32).
		for(int n = 0; n <= 5; n++)
			for(int bits = 0; bits < (1 << n); bits++) {
				int[] w = new int[n];
				// Bit i of bits gives symbol i; for n = 3 and bits = 5 the word is {1, 0, 1}.
				for(int i = 0; i < n; i++) w[i] = (bits >> i) & 1;
				assertEquals(accepts(N, w), accepts(D, w));
			}
	}

	@Test
	void topologicalOrderStartsAtTheStartStateAndGoesForward() {
		// 7 reaches the machine but is not initial
		FSM M = machine(5, 0, new Transition(2, 0, null, 0), new Transition(5, 0, null, 2), new Transition(5, 1, null, 0), new Transition(7, 0, null, 2));
		// With start 5 first, 7 before 2 and 2 before 0, the only order passing the checks is 5,
		// 7, 2, 0.
		int[] order = TopologicalSort.apply(M).toArray();
		assertEquals(4, order.length);
		assertEquals(5, order[0]);
		List<Integer> pos = new ArrayList<Integer>();
		for(int q : order) pos.add(q);
		// Every arc's source must come before its destination in the returned order.
		for(int q : M.transitions.keys()) for(Transition t : M.transitions.get(q)) assertTrue(pos.indexOf(t.src) < pos.indexOf(t.dest), t.toString());
	}

	@Test
	void weightPushLeavesOutgoingProbabilitiesSummingToOne() {
		// a loop at 1, and a dead end 3 that pushing trims away
		FSM M = machine(0, 2, new Transition(0, 0, rw(0.5), 1), new Transition(0, 1, rw(2.0), 2), new Transition(1, 0, rw(1.0), 1),
				new Transition(1, 1, rw(0.1), 2), new Transition(1, 2, rw(0.0), 3));
		// The weights are read as negative log probabilities under the log semiring.
		WeightPush.apply(M, new LogSemiring(), 1e-12);
		// State 3 is not final, so the arc 1 -> 3 leads nowhere and must be gone after pushing.
		assertFalse(M.transitions.containsKey(3) || arcs(M).contains("1 2:-1/0.0 3"));
		for(int q : new int[] {0, 1}) {
			double sum = 0;
			// exp(-w) turns each pushed log weight back into a probability, and each surviving
			// state's outgoing probabilities must sum to 1.
			for(Transition t : M.transitions.get(q)) sum += Math.exp(-((RealWeight) t.weight).value);
			assertEquals(1.0, sum, 1e-9, "state " + q);
		}
	}

	@Test
	void fsmQuickArcsShareItsWeightMapInstancesAndIds() {
		// equal weights in different instances, a null weight (the semiring's one), a diamond
		FSM M = machine(0, 3, new Transition(0, 0, new LexicographicWeight(new int[] {1, 0}), 1), new Transition(0, 1, null, 2),
				new Transition(1, 0, new LexicographicWeight(new int[] {1, 0}), 3), new Transition(2, 0, new LexicographicWeight(new int[] {0, 0}), 3));
		FSMQuick Q = new FSMQuick(M, new LexicographicSemiring(2));
		// The map keeps two entries, {1, 0} and one more, so equal weights collapse to one key.
		assertEquals(2, Q.weightMap.size());
		List<Weight> keys = new ArrayList<Weight>(Q.weightMap.keySet());
		for(Transition[] T : Q.transitions) if(T != null) for(Transition t : T) {
			// Every arc carries the stored instance, and its id is that instance's position among
			// the map's keys.
			assertSame(Q.weightMap.get(t.weight), t.weight);
			assertEquals(keys.indexOf(t.weight), t.weight.id);
		}
		// States are grouped by distance from the start: 0, then 1 and 2, then 3.
		assertEquals("[[0], [1, 2], [3]]", java.util.Arrays.deepToString(Q.stateDepth));
		Q.transitions[0][0].weight = null;
		// Clearing a weight in Q leaves M's arc untouched, so Q holds its own Transition objects.
		assertNotNull(M.transitions.get(0).get(0).weight);
	}
}
