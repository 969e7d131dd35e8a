package edu.jhu.fsm;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Function;

import edu.jhu.util.IntObjectIterator;
import edu.jhu.util.IntObjectMap;
import edu.jhu.util.IntSet;
import edu.jhu.util.SymbolTable;

/**
 * Weighted finite-state machine: initial and final states, and the arcs leaving each state.
 */
public class FSM {

	public SymbolTable syms;
	public IntSet initials = new IntSet(), finals = new IntSet();
	public IntObjectMap<Transitions> transitions = new IntObjectMap<Transitions>();

	public FSM(SymbolTable syms) { this.syms = syms; }

	public void addInitialState(int q) { initials.add(q); }

	public void addFinalState(int q) { finals.add(q); }

	// appends t to the arcs leaving t.src
	public void addTransition(Transition t) {
		Transitions T = transitions.get(t.src);
		if(T == null) {
			T = new Transitions();
			transitions.put(t.src, T);
		}
		T.add(t);
	}

	// copy with new Transition objects and copied weights
	public FSM copy() {
		FSM M = new FSM(syms);
		M.initials.addAll(initials);
		M.finals.addAll(finals);
		for(int q : sorted(transitions.keys()))
			for(Transition t : transitions.get(q))
				M.addTransition(new Transition(t.src, t.input, t.output, (t.weight == null) ? null : t.weight.copy(), t.dest));
		return M;
	}

	// drops states and arcs not on a path from an initial to a final state; returns this
	public FSM trim() {
		// states reachable from an initial state
		IntSet fwd = new IntSet();
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for(int q : initials.toArray()) if(fwd.add(q)) queue.add(q);
		while(!queue.isEmpty()) {
			Transitions T = transitions.get(queue.poll());
			if(T != null) for(Transition t : T) if(fwd.add(t.dest)) queue.add(t.dest);
		}
		// states reaching a final state, over the reversed arcs
		IntObjectMap<IntSet> preds = new IntObjectMap<IntSet>();
		IntObjectIterator<Transitions> iter = transitions.iterator();
		while(iter.hasNext()) {
			iter.next();
			for(Transition t : iter.value()) {
				IntSet P = preds.get(t.dest);
				if(P == null) preds.put(t.dest, P = new IntSet());
				P.add(t.src);
			}
		}
		IntSet bwd = new IntSet();
		for(int q : finals.toArray()) if(bwd.add(q)) queue.add(q);
		while(!queue.isEmpty()) {
			IntSet P = preds.get(queue.poll());
			if(P != null) for(int p : P.toArray()) if(bwd.add(p)) queue.add(p);
		}
		fwd.retainAll(bwd);
		initials.retainAll(fwd);
		finals.retainAll(fwd);
		iter = transitions.iterator();
		while(iter.hasNext()) {
			int q = iter.next();
			if(!fwd.contains(q)) {
				iter.remove();
				continue;
			}
			Transitions T = iter.value();
			T.removeIf(t -> !fwd.contains(t.dest));
			if(T.isEmpty()) iter.remove();
		}
		return this;
	}

	// renumbers the states 0..N-1 in breadth-first order from the initial states (initials first); returns N
	public int renameStates() {
		IntObjectMap<Integer> id = new IntObjectMap<Integer>();
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for(int q : sorted(initials.toArray())) {
			id.put(q, id.size());
			queue.add(q);
		}
		while(!queue.isEmpty()) {
			Transitions T = transitions.get(queue.poll());
			if(T != null) for(Transition t : T) if(!id.containsKey(t.dest)) {
				id.put(t.dest, id.size());
				queue.add(t.dest);
			}
		}
		// states not reachable from an initial state
		for(int q : sorted(states().toArray())) if(!id.containsKey(q)) id.put(q, id.size());

		IntObjectMap<Transitions> transitions2 = new IntObjectMap<Transitions>();
		for(int q : transitions.keys()) {
			Transitions T = transitions.get(q);
			for(Transition t : T) {
				t.src = id.get(t.src);
				t.dest = id.get(t.dest);
			}
			transitions2.put(id.get(q), T);
		}
		transitions = transitions2;
		initials = rename(initials, id);
		finals = rename(finals, id);
		return id.size();
	}

	// every state: initial, final, or on an arc
	IntSet states() {
		IntSet S = new IntSet();
		S.addAll(initials);
		S.addAll(finals);
		for(int q : transitions.keys()) {
			S.add(q);
			for(Transition t : transitions.get(q)) S.add(t.dest);
		}
		return S;
	}

	static IntSet rename(IntSet S, IntObjectMap<Integer> id) {
		IntSet S2 = new IntSet();
		for(int q : S.toArray()) S2.add(id.get(q));
		return S2;
	}

	static int[] sorted(int[] a) {
		Arrays.sort(a);
		return a;
	}

	// reverses every arc and swaps the initial and final states, in place
	public void reverse() {
		IntObjectMap<Transitions> old = transitions;
		transitions = new IntObjectMap<Transitions>();
		for(int q : sorted(old.keys()))
			for(Transition t : old.get(q)) {
				int src = t.src;
				t.src = t.dest;
				t.dest = src;
				addTransition(t);
			}
		IntSet S = initials;
		initials = finals;
		finals = S;
	}

	// replaces the weight of every arc by f of it, in place
	public void mapWeights(Function<Weight, Weight> f) {
		IntObjectIterator<Transitions> iter = transitions.iterator();
		while(iter.hasNext()) {
			iter.next();
			for(Transition t : iter.value()) t.weight = f.apply(t.weight);
		}
	}

	public int getNumberOfTransitions() {
		int n = 0;
		IntObjectIterator<Transitions> iter = transitions.iterator();
		while(iter.hasNext()) {
			iter.next();
			n += iter.value().size();
		}
		return n;
	}

	// symbol name of a label, or the id itself when syms lacks it
	String label(int x) {
		return (syms != null && x >= 0 && x < syms.size()) ? syms.get(x) : Integer.toString(x);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("initial states: ").append(Arrays.toString(sorted(initials.toArray()))).append("\n");
		sb.append("final states: ").append(Arrays.toString(sorted(finals.toArray()))).append("\n");
		for(int q : sorted(transitions.keys()))
			for(Transition t : transitions.get(q))
				sb.append(t.src).append(" -> ").append(t.dest).append(" ").append(label(t.input)).append(":").append(label(t.output)).append(" / ").append(t.weight).append("\n");
		return sb.toString();
	}
}
