package edu.jhu.fsm;

import edu.jhu.util.SymbolTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Compiles a regular expression R over the symbols of a table into a deterministic acceptor that
 * reads every word and tracks the matches of R: the NFA of (any symbol)* R is subset-constructed,
 * so a state holds an accepting NFA state exactly when a match of R ends at the last symbol read.
 * Syntax: tokens (a symbol id if it parses as an int, else a symbol name), `(...)`, `|`, postfix
 * `*`, concatenation by juxtaposition.
 */
public class ConstraintCompiler {

	// soft constraint: accepts every word; each arc carries LexicographicWeight [k] with k = 1 when a
	// match of R ends on that arc and 0 otherwise. For the fixed-length patterns the learner
	// compiles (classes, on a tier with masked symbols between them) at most one match ends at a
	// position, so k is the number of matches ending there and a path's sum is the word's violations.
	public static FSM markednessSoft(SymbolTable syms, String regex) {
		return compile(syms, regex, false);
	}

	// hard constraint: accepts exactly the words with no match of R (null weights)
	public static FSM markednessHard(SymbolTable syms, String regex) {
		return compile(syms, regex, true);
	}

	static FSM compile(SymbolTable syms, String regex, boolean hard) {
		Nfa A = new Nfa();
		// state 0: the (any symbol)* loop before R
		int loop = A.newState();
		int[] R = new Parser(regex, syms, A).parse();
		A.eps(loop, R[0]);
		int accept = R[1];

		int n = syms.size();
		FSM M = new FSM(syms);
		HashMap<BitSet, Integer> states = new HashMap<BitSet, Integer>();
		ArrayDeque<BitSet> queue = new ArrayDeque<BitSet>();
		BitSet start = new BitSet();
		start.set(loop);
		A.closure(start);
		// a subset reached by reading only symbols on no arc of R: closure of the loop state
		BitSet base = (BitSet) start.clone();
		states.put(start, 0);
		queue.add(start);
		M.addInitialState(0);

		while (!queue.isEmpty()) {
			BitSet S = queue.removeFirst();
			int q = states.get(S);
			if (!hard || !S.get(accept)) M.addFinalState(q);
			// symbol -> states reached from S by one arc of R
			HashMap<Integer, BitSet> moves = new HashMap<Integer, BitSet>();
			for (int p = S.nextSetBit(0); p >= 0; p = S.nextSetBit(p + 1))
				for (int[] arc : A.arcs.get(p)) {
					BitSet T = moves.get(arc[0]);
					if (T == null) moves.put(arc[0], T = (BitSet) base.clone());
					T.set(arc[1]);
				}
			for (int s = 0; s < n; s++) {
				BitSet T = moves.get(s);
				if (T == null) T = base;
				else A.closure(T);
				boolean match = T.get(accept);
				if (hard && match) continue;	// the word now holds a match: drop the arc
				Integer dest = states.get(T);
				if (dest == null) {
					dest = states.size();
					states.put(T, dest);
					queue.add(T);
				}
				M.addTransition(new Transition(q, s, hard ? null : new LexicographicWeight(new int[] {match ? 1 : 0}), dest));
			}
		}
		return M;
	}

	// Thompson NFA: per state, symbol arcs {symbol, dest} and epsilon arcs
	static class Nfa {
		ArrayList<ArrayList<int[]>> arcs = new ArrayList<ArrayList<int[]>>();
		ArrayList<ArrayList<Integer>> epsArcs = new ArrayList<ArrayList<Integer>>();

		int newState() {
			arcs.add(new ArrayList<int[]>());
			epsArcs.add(new ArrayList<Integer>());
			return arcs.size() - 1;
		}

		void eps(int src, int dest) { epsArcs.get(src).add(dest); }

		void arc(int src, int sym, int dest) { arcs.get(src).add(new int[] {sym, dest}); }

		// adds to S every state reachable from it by epsilon arcs
		void closure(BitSet S) {
			ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
			for (int p = S.nextSetBit(0); p >= 0; p = S.nextSetBit(p + 1)) stack.push(p);
			while (!stack.isEmpty())
				for (int r : epsArcs.get(stack.pop()))
					if (!S.get(r)) {
						S.set(r);
						stack.push(r);
					}
		}
	}

	// recursive-descent parser building NFA fragments {start, end}
	static class Parser {
		String s;
		int pos = 0;
		SymbolTable syms;
		Nfa A;

		Parser(String s, SymbolTable syms, Nfa A) {
			this.s = s;
			this.syms = syms;
			this.A = A;
		}

		int[] parse() {
			int[] f = alternation();
			skipSpaces();
			if (pos < s.length()) throw new IllegalArgumentException("unexpected '" + s.charAt(pos) + "' at " + pos + " in " + s);
			return f;
		}

		void skipSpaces() {
			while (pos < s.length() && s.charAt(pos) == ' ') pos++;
		}

		// concatenation ('|' concatenation)*
		int[] alternation() {
			int[] f = concatenation();
			skipSpaces();
			if (pos >= s.length() || s.charAt(pos) != '|') return f;
			int start = A.newState(), end = A.newState();
			A.eps(start, f[0]);
			A.eps(f[1], end);
			while (pos < s.length() && s.charAt(pos) == '|') {
				pos++;
				int[] g = concatenation();
				A.eps(start, g[0]);
				A.eps(g[1], end);
				skipSpaces();
			}
			return new int[] {start, end};
		}

		// starred atoms in sequence, up to ')' or '|' or the end (none = the empty string)
		int[] concatenation() {
			int start = A.newState();
			int end = start;
			while (true) {
				skipSpaces();
				if (pos >= s.length() || s.charAt(pos) == ')' || s.charAt(pos) == '|') break;
				int[] f = atom();
				skipSpaces();
				while (pos < s.length() && s.charAt(pos) == '*') {
					pos++;
					int hub = A.newState();
					A.eps(hub, f[0]);
					A.eps(f[1], hub);
					f = new int[] {hub, hub};
					skipSpaces();
				}
				A.eps(end, f[0]);
				end = f[1];
			}
			return new int[] {start, end};
		}

		// '(' alternation ')' or a token
		int[] atom() {
			char c = s.charAt(pos);
			if (c == '(') {
				pos++;
				int[] f = alternation();
				if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("missing ')' in " + s);
				pos++;
				return f;
			}
			if (c == '*') throw new IllegalArgumentException("'*' without operand at " + pos + " in " + s);
			int begin = pos;
			while (pos < s.length() && "()|* ".indexOf(s.charAt(pos)) < 0) pos++;
			int start = A.newState(), end = A.newState();
			A.arc(start, symbol(s.substring(begin, pos)), end);
			return new int[] {start, end};
		}

		// a symbol id, or the id of a symbol name
		int symbol(String token) {
			try {
				return Integer.parseInt(token);
			}
			catch (NumberFormatException e) {
				int id = syms.get(token);
				if (id < 0) throw new IllegalArgumentException("unknown symbol in regular expression: " + token);
				return id;
			}
		}
	}
}
