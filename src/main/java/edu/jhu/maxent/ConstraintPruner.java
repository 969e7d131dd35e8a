package edu.jhu.maxent;

import java.util.List;

/** Used to prune candidate constraints. */
public interface ConstraintPruner {

    /** <b>Prunes</b> the constraints in <tt>L</tt>. */
    public void prune(List<ConTrieNode> L);


    /** The scope comparison oracle: return > 0 if candidate <tt>Z1</tt>
     * subsumes <tt>Z2</tt>; &lt; 0 if the converse; and 0 if they
     * are not comparable (i.e., neither subsumes the other).
     */
    public int compareScopes(ConTrieNode Z1, ConTrieNode Z2);

}
