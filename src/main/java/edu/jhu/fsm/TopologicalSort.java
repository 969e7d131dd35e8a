package edu.jhu.fsm;

import gnu.trove.list.array.TIntArrayList;

import edu.jhu.util.IntSet;

/**
 * Orders the states of an acyclic machine so that every arc goes forward: reverse postorder of a
 * depth-first search whose last roots are the initial states, so the start state comes first.
 * (On a cyclic machine the order is that of the search, not topological.)
 */
public class TopologicalSort {

	public static TIntArrayList apply(FSM M) {
		// roots: every other state in increasing order, then the initial states
		IntSet all = M.states();
		all.removeAll(M.initials);
		int[] others = FSM.sorted(all.toArray()), initials = FSM.sorted(M.initials.toArray());
		int[] roots = new int[others.length + initials.length];
		System.arraycopy(others, 0, roots, 0, others.length);
		for(int i = 0; i < initials.length; i++) roots[others.length + i] = initials[initials.length - 1 - i];

		IntSet visited = new IntSet();
		TIntArrayList post = new TIntArrayList();
		TIntArrayList stack = new TIntArrayList(), next = new TIntArrayList(); // state, index of its next arc
		for(int r : roots) {
			if(!visited.add(r)) continue;
			stack.add(r);
			next.add(0);
			while(!stack.isEmpty()) {
				int top = stack.size() - 1, q = stack.get(top), i = next.get(top);
				Transitions T = M.transitions.get(q);
				if(T != null && i < T.size()) {
					next.set(top, i + 1);
					int dest = T.get(i).dest;
					if(visited.add(dest)) {
						stack.add(dest);
						next.add(0);
					}
				} else {
					post.add(q);
					stack.removeAt(top);
					next.removeAt(top);
				}
			}
		}
		post.reverse();
		return post;
	}
}
