package edu.jhu.maxent;

import java.util.List;

/** Default implementation of the constraint pruning interface:
 *  does nothing to the input.
 */
public class DummyConstraintPruner implements ConstraintPruner {
    public void prune(List<ConTrieNode> L) {}
    /**
     * Returning 0 means no two scopes are ever treated as comparable.
     */
    public int compareScopes(ConTrieNode Z1, ConTrieNode Z2) { return 0; }
}
