package edu.jhu.util;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;
import java.util.Collections;

/**
 * A trie node: id is the symbol (or natural class) on the arc from pred, depth the length of its
 * path from the root. counts maps form index to occurrences of the path in that form, and
 * total_count is the frequency-weighted number of occurrences. nodeId is unique and rises in
 * creation order; nodes are ordered by it.
 */
public class IntTrieNode implements Comparable<IntTrieNode> {

	static int nextNodeId = 0;

	public int id = -1;
	public int depth = 0;
	public IntTrieNode pred = null;
	public TIntObjectHashMap<IntTrieNode> nodes = null;
	public TIntIntHashMap counts = null;
	public int total_count = 0;
	public int nodeId = nextNodeId++;
	public boolean prune_flag = false;

	public IntTrieNode(int id, int depth) {
		this.id = id;
		this.depth = depth;
	}

	public int getId() { return id; }

	public int getTotalCount() { return total_count; }

	public Collection<IntTrieNode> nodes() {
		if(nodes == null) return Collections.emptyList();
		return nodes.valueCollection();
	}

	public TIntIntHashMap counts() {
		if(counts == null) counts = new TIntIntHashMap();
		return counts;
	}

	public void putNode(IntTrieNode node) {
		if(nodes == null) nodes = new TIntObjectHashMap<IntTrieNode>();
		nodes.put(node.id, node);
	}

	// the child with the given id, created when absent
	public IntTrieNode getNode(int id) {
		IntTrieNode node = (nodes == null) ? null : nodes.get(id);
		if(node == null) {
			node = new IntTrieNode(id, depth + 1);
			node.pred = this;
			putNode(node);
		}
		return node;
	}

	// the ancestor at depth d (the node itself when d equals its depth)
	public IntTrieNode getPred(int d) {
		IntTrieNode node = this;
		while(node.depth > d) node = node.pred;
		return node;
	}

	public int compareTo(IntTrieNode node) { return Integer.compare(nodeId, node.nodeId); }

	public String toString() { return "(" + id + ", " + total_count + ")(" + depth + ")"; }
}
