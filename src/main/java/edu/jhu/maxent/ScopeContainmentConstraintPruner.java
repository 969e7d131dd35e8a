package edu.jhu.maxent;

import com.google.common.collect.HashMultimap;

import edu.jhu.features.NaturalClass;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Blocks constraint nodes whose scope is contained in another node's scope by setting their
 * blocked flag. It never removes nodes from the list.
 */
public class ScopeContainmentConstraintPruner implements ConstraintPruner {

	// 
	// instance fields
	// 
	
	NaturalClass[] naturalClasses = null;
	/**
	 * Indexed by natural class id on both axes. compareScopes reads [Z2][Z1] to set Z1superset.
	 */
	boolean[][] naturalClassReln = null;

	public int verbosity = 0;
	
	//
	// constructor
	//
	
	public ScopeContainmentConstraintPruner(NaturalClass[] naturalClasses, boolean[][] naturalClassReln) {
		this.naturalClasses = naturalClasses;
		this.naturalClassReln = naturalClassReln;
	}
	
	@Override
	public void prune(List<ConTrieNode> L) {
				
		// if not root/unigram set && large group
		final int depth = L.get(0).depth;
		// L must be non-empty. Groups of 1000 or more nodes below depth 1 use the bucketed
		// recursion; all other groups use the quadratic pass.
		if((depth != 1) && (L.size() >= 1000)){
			// simple recursive pairwise pruning
			pruneRec(L);
		} else {
			pruneBasic(L);
		}					
	}
	
	public void pruneBasic(List<ConTrieNode> L) {
		
		if(L.size() == 1){
			return;
		}
		
		// sort into order of increasing scope size
		HashMultimap<Double,ConTrieNode> mu = HashMultimap.create();
		for(ConTrieNode node : L){
			mu.put(scopeSize(node), node);
		}
		L.clear();
		List<Double> sizeKeys = new LinkedList<Double>(mu.keySet()); // convert other Collections
		Collections.sort(sizeKeys);
		for(Double key : sizeKeys){
			L.addAll(mu.get(key));
		}
		
		// Prune
		// for i = 1:(|L|-1)
		//		for j = (i+1):|L|
		//			if nat_class_z1(i).isSubsetOf(nat_class_z2(j))
		//				natclasspruned(i) = true
		//			elseif nat_class_z2(j).isSubsetOf(nat_class_z1(i))
		//				natclasspruned(j) = true
		
		ConTrieNode nodei = null;
		ConTrieNode nodej = null;
		int comp = 0;
		final int len = L.size();
		// A blocked node i still blocks others; only blocked nodes j are skipped. A result of -1
		// means Z1 is the superset, which blocks j unless i has a complement.
		for(int i = 0; i < len-1; i++){
			nodei = L.get(i);
			for(int j = i+1; j < len; j++){
				nodej = L.get(j);
				if(nodej.blocked){
					continue;
				}
				// return 1,0,or -1 of scope comparison
				comp = compareScopes(nodei,nodej); 
				if((comp == -1) && !nodei.anyComplement){
					nodej.blocked = true;
				}
				if((comp == 1) && !nodej.anyComplement){
					nodei.blocked = true;
				}				
			}
		}				
	}

	public void pruneRec(List<ConTrieNode> L) {
		
		// Push into buckets
		HashMultimap<Integer,ConTrieNode> mu = HashMultimap.create();
		for(ConTrieNode x : L){
			if(x.blocked){
				continue;
			}
			// Blocked nodes never enter a bucket. Nodes are grouped by the id from getPred(1).
			mu.put(x.getPred(1).id, x);
		}
		
		List<Integer> keyList = new ArrayList<Integer>(mu.keySet());
		final int len = keyList.size(); 
		// Simple test 
		for(int i = 0; i < len; i++){
			int x = keyList.get(i);
			for(int j = i+1; j < len; j++){
				int y = keyList.get(j);
				// Example:  [-son] vs. [+voi +ant]
				//              [-son] [+voi]
				//                        [+ant]
				// Example:  [+plos +strid] vs. [+son] 
				//              X              E  it's not just the natural classes themselves, we need to look down at all possible pairwise containment relationships
				//                             X
				// 
				if(x != y && this.naturalClassReln[x][y]){
					// A cross-bucket containment recurses with strictSubset set to true.
					pruneRec(mu.get(x),mu.get(y),2,true); // d = 2
				}
				if(x != y && this.naturalClassReln[y][x]){
					pruneRec(mu.get(y),mu.get(x),2,true); // d = 2
				}
			}
			// The same bucket recurses with strictSubset set to false, so only a strict
			// containment at some deeper position blocks a node.
			pruneRec(mu.get(x),mu.get(x),2,false); // d = 2
		}
	}
		
	public void pruneRec(Set<ConTrieNode> X, Set<ConTrieNode> Y, int d, boolean strictSubset){
		if(X == null || X.isEmpty() || Y == null || Y.isEmpty()){
			return;
		}
		
		// Finest (terminal) level reached
		if(d > X.iterator().next().depth){
			// As in pruneBasic, only a containing node without a complement blocks.
			if(strictSubset && Y.stream().anyMatch(y -> !y.anyComplement)){
				for(ConTrieNode x : X){
					x.blocked = true;
				}
			}
			return;
		}
		
		// group by predk
		HashMultimap<Integer,ConTrieNode> muX = HashMultimap.create();		
		boolean anyUnblockedX = false;
		for(ConTrieNode x : X){
			if(x.blocked){
				continue;
			}
			muX.put(x.getPred(d).id, x);
			anyUnblockedX = true;
		}
		if(!anyUnblockedX){
			return;
		}
		HashMultimap<Integer,ConTrieNode> muY = HashMultimap.create();
		boolean anyUnblockedY = false;
		for(ConTrieNode y : Y){
			if(y.blocked){
				continue;
			}
			muY.put(y.getPred(d).id, y);
			anyUnblockedY = true;
		}	
		if(!anyUnblockedY){
			return;
		}
		
		// Simple test
		for(int x : muX.keySet()){
			for(int y : muY.keySet()){
				if(x != y && this.naturalClassReln[x][y]){
					pruneRec(muX.get(x),muY.get(y),d+1,true);
				}
			}
			if(muY.containsKey(x)){
				// Equal ids at this position carry the strictness found so far.
				pruneRec(muX.get(x),muY.get(x),d+1,strictSubset);
			}
		}				
	}
	
	//
	// utility methods
	//
	
	IntTrieNode Z1_ = null;
	IntTrieNode Z2_ = null;
	
	public int compareScopes(final ConTrieNode Z1, final ConTrieNode Z2, final int d){
		int Z1superset = 0;
		int Z2superset = 0;
		Z1_ = Z1;
		Z2_ = Z2;
		
		// This walks from the last position back to position d-1 through pred. A side becomes -1
		// for good at the first differing position without containment, and the loop stops once
		// both sides are -1. Equal ids leave both flags as they are, so identical paths return 0.
		// If both flags are 1, Z1superset wins and -1 is returned.
		for(int i = (Z1.depth-1); i >= d-1; i--){
			if((Z1superset != -1) && (Z1_.id != Z2_.id)){
				Z1superset = (this.naturalClassReln[Z2_.id][Z1_.id] ? 1 : -1); // Z1superset = naturalClassReln[Z2_(i).id,Z1_(i).id]
			}
			if((Z2superset != -1) && (Z1_.id != Z2_.id)){
				Z2superset = (this.naturalClassReln[Z1_.id][Z2_.id] ? 1 : -1); // Z2superset = naturalClassReln[Z1_(i).id,Z2_(i).id]
			}
			if((Z1superset == -1) && (Z2superset == -1)){
				break;
			}
			Z1_ = Z1_.pred;
			Z2_ = Z2_.pred;
		}
		if(Z1superset == 1){
			return -1;
		} else if(Z2superset == 1){
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int compareScopes(final ConTrieNode Z1, final ConTrieNode Z2){
		return compareScopes(Z1, Z2, 1);
	}
	
	/**
	 * The scope size is the product of the class sizes along the pred chain. For example, sizes 3
	 * and 4 at depth 2 give 12.
	 */
	public double scopeSize(ConTrieNode nodei){
		double scopeSize = 1.0;
		for(int i = nodei.depth-1; i >= 0; i--){		
			scopeSize *= this.naturalClasses[nodei.id].size;
			nodei = (ConTrieNode)nodei.pred;
		}
		return scopeSize;
	}
	
}
