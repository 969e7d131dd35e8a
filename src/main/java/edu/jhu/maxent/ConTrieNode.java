/*
 * Integer-trie node extended with support, scope and blocking flags; counters start at -1, and
 * toString prints id, both support values, scope size and depth.
 */
package edu.jhu.maxent;

import edu.jhu.util.IntTrieNode;

public class ConTrieNode extends IntTrieNode {

    public int supportSum = -1;
    public int supportSize = -1;
    public double scopeSize = -1.0;
    public boolean blocked = false;
    public boolean deadBranch = false;
	public boolean anyComplement = false;

    public ConTrieNode(int id, int depth) { super(id, depth); }

    @Override
    public String toString() {
        return "(" + id + ", "  + supportSum + ", " + supportSize + ", " + scopeSize + ")" + "(" + depth + ")"; 
    }    
}
