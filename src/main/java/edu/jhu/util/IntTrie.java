package edu.jhu.util;

import java.util.ArrayList;

/**
 * Trie of integer sequences up to maxDepth long, rooted at rtNode (id -1, depth 0).
 */
public class IntTrie {

	public int maxDepth = 0;
	public IntTrieNode rtNode = new IntTrieNode(-1, 0);

	public IntTrie(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * Adds every contiguous subsequence of x[0..len) up to maxDepth long: each node on the way
	 * counts one more occurrence in form, and freq more in total_count.
	 */
	public void add(int[] x, int len, int form, int freq) {
		for(int i = 0; i < len; i++) {
			IntTrieNode node = rtNode;
			for(int j = i; j < len && j - i < maxDepth; j++) {
				node = node.getNode(x[j]);
				node.counts().adjustOrPutValue(form, 1, 1);
				node.total_count += freq;
			}
		}
	}

	/**
	 * Fills nodes with the nodes at depth classes.length whose path matches the class sequence:
	 * the symbol at position i must have classes[i][symbol] set.
	 */
	public void getNodes(ArrayList<IntTrieNode> nodes, boolean[][] classes) {
		nodes.clear();
		nodes.add(rtNode);
		ArrayList<IntTrieNode> next = new ArrayList<IntTrieNode>();
		for(boolean[] c : classes) {
			next.clear();
			for(IntTrieNode node : nodes)
				for(IntTrieNode child : node.nodes())
					if(c[child.id]) next.add(child);
			nodes.clear();
			nodes.addAll(next);
		}
	}
}
