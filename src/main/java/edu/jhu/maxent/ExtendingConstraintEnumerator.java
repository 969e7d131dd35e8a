/*
 * Enumerates constraints, which are sequences of natural-class ids, into a trie one length at a
 * time, keeping only those that the observed segment-sequence trie can tell apart. For each new
 * length, extend walks the existing constraint trie depth-first. It tracks in S which observed
 * trie nodes match each prefix, and passes every candidate extension with its support sum and size
 * to updateMu, which files it in a bucket of mu. pruneMu then splits each bucket by exact observed
 * support, lets the pruner block members, and only then attaches the survivors to their
 * predecessors. Because of this, each extend must be followed by pruneMu before the next length is
 * enumerated.
 */
package edu.jhu.maxent;

import edu.jhu.features.Alphabet;
import edu.jhu.features.NaturalClass;
import edu.jhu.util.IntTrie;
import edu.jhu.util.IntTrieNode;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExtendingConstraintEnumerator
{
	Alphabet alphabet = null;
	NaturalClass[] naturalClasses= null;
	IntTrie obsSegSeqTrie= null;
	ConstraintPruner pruner = null;
	
	/**
	 * Buckets are keyed by support sum alone, so constraints with different supports can share a
	 * bucket; pruneBucket separates them again.
	 */
	TIntObjectHashMap<ConstraintBucket> mu = null; // maps support sum to a bucket of constraint nodes
	
	IntTrie conTrie = null;
	
	public IntTrie apply(Alphabet alphabet, NaturalClass[] naturalClasses, IntTrie obsSegSeqTrie, 
			ConstraintPruner pruner, int maxLen)
	{
		this.alphabet = alphabet;
		this.naturalClasses = naturalClasses;
		this.obsSegSeqTrie = obsSegSeqTrie;
		this.pruner = pruner;

		conTrie = new IntTrie(maxLen);
		// The root has class id -1 and depth 0, so updateMu gives length-1 constraints depth 1.
		conTrie.rtNode = new ConTrieNode(-1,0);
		
		mu = new TIntObjectHashMap<ConstraintBucket>();

		this.maxLen = maxLen;
		int len;
		
		LinkedList<IntTrieNode> S0 = new LinkedList<IntTrieNode>();
		TIntHashSet Xsupport = null;
		
		// enumerate constraints of length 1
	
		System.out.println("enumerating constraints of length 1" + " ...");
		
		for(NaturalClass X0 : naturalClasses)
		{
			S0.clear();
			for(IntTrieNode s0: obsSegSeqTrie.rtNode.nodes())
			{
				// segs_ is indexed by segment id, and each root child of the observed trie stands
				// for one first segment.
				if(X0.segs_[s0.id]){ S0.add(s0); }
			}
			
			Xsupport = new TIntHashSet(); // to accomodate 18-bit node IDs
			for(IntTrieNode s0 : S0)
			{
				Xsupport.add(s0.nodeId);
			}
			// The set's hash code serves as the bucket key at length 1, where extend would
			// otherwise supply a summed key.
			int Xkey = Xsupport.hashCode();
			updateMu((ConTrieNode) conTrie.rtNode, X0.id, Xkey, Xsupport.size());
		}
		
		// Length-1 nodes become children of the root only inside pruneMu, and extend(len) starts
		// from conTrie.rtNode.nodes(), so this call must come before the loop.
		pruneMu();
				
		for(len = 2; len <= maxLen; len++)
		{
			System.out.println("enumerating constraints of length " + len + "...");
			extend(len);
			System.out.println("pruning ...");
			this.nSubbuckets = 0;
			pruneMu();
			System.out.println("nSubbuckets = " + this.nSubbuckets);
		}
		
		return conTrie;
	}

		
	LinkedList<ConTrieNode> X = null; // Xi is constraint[i].
	/**
	 * S.get(i) holds the observed trie nodes at depth i+1 whose path matches X[0..i].
	 */
	LinkedList<LinkedList<IntTrieNode>> S = null; // Si == {s : s \in obs(L_{i:len}) such that s~X_{i:len-2}
	LinkedList<LinkedList<LinkedList<IntTrieNode>>> segsToNodes = null; // for each position i, maps each segment 
	// to the observed nodes that follow S[i] with that segment
	int maxLen = 0;
	
	// enumerates the extensions of the current constraints to length len
	public void extend(int len)
	{
	    X = new LinkedList<ConTrieNode>();

	    int i;
	    
		// initialize X[i], S[i]
		S = new LinkedList<LinkedList<IntTrieNode>>();
		for(i = 0; i < len; i++)
		{
			X.add(null);
			S.add(new LinkedList<IntTrieNode>());
		}

		segsToNodes = new LinkedList<LinkedList<LinkedList<IntTrieNode>>>();
		for(i = 0; i < len; i++)
		{
			LinkedList<LinkedList<IntTrieNode>> segsToNodes_i = new LinkedList<LinkedList<IntTrieNode>>();
			segsToNodes.add(segsToNodes_i);
			for(int k = 0; k < alphabet.nSegments; k++)
			{
				segsToNodes_i.add(new LinkedList<IntTrieNode>());
			}
		}

		// initialize Xi, Si
		for(IntTrieNode X0: conTrie.rtNode.nodes())
		{
			System.out.print(". ");

			X.set(0,(ConTrieNode) X0);
			LinkedList<IntTrieNode> S0 = S.get(0);
			S0.clear();
			for(IntTrieNode s0: obsSegSeqTrie.rtNode.nodes())
			{
				// Constraint node ids index naturalClasses directly.
				if(naturalClasses[X0.id].segs_[s0.id])
				{
					S0.add(s0);
				}
			}

			extend((ConTrieNode)X0,0,len);
		}
	}
	
	int nComparisons = 0;
	int nLoops = 0;
	
	// Xi : the class at position i of a constraint of length len
	// Si : all s \in obs(L_{i+1}) such that s~X_Suffix(i-1)
	// Depth-first search.
	public void extend(ConTrieNode Xi, int i, int len)
	{
		int j = i+1;

		// Recursion descends until position len-2 and generates the extension at len-1. For len=3,
		// the call at i=0 descends to the children at position 1, and the call at i=1 generates
		// position 2. For len=2, i=0 generates immediately.
		if(j < len-1)
		{
			// group nodes of S[i] by successor
			LinkedList<LinkedList<IntTrieNode>> segsToNodesi = segsToNodes.get(i);
			// Each depth has its own segsToNodes list, so grouping here is not clobbered by deeper
			// recursive calls that still run inside the loop below.
			for(int k = 0; k < alphabet.nSegments; k++){segsToNodesi.get(k).clear();}
			LinkedList<IntTrieNode> Si = S.get(i);
			for(IntTrieNode si : Si)
			{
				for(IntTrieNode sj : si.nodes())
				{
					segsToNodesi.get(sj.id).add(sj);
				}
			}
			
			LinkedList<IntTrieNode> Sj = S.get(j);
			for(IntTrieNode Xj: Xi.nodes())
			{
				NaturalClass ncj = naturalClasses[Xj.id];
				Sj.clear();
				// The observed successors matching child class Xj are the union of the groups for
				// the segments in Xj.
				for(int k = ncj.segs.nextSetBit(0); k != -1; k = ncj.segs.nextSetBit(k+1))
				{
					Sj.addAll(segsToNodesi.get(k));
				}
				X.set(j,(ConTrieNode) Xj);
				extend((ConTrieNode)Xj,j,len);
			}
			
			return;
		}

		// Xi is the last class before the extension position
		
		if(Xi.supportSum == 0 && Xi.supportSize == 0){ return; }
		
		// collect the segments following the context, with their hash contributions and counts
		if(segsInContext == null){ segsInContext = new BitSet(alphabet.nSegments); }
		else{ segsInContext.clear(); }
		
		// These arrays are reused across calls and zeroed each time. Index k sums the nodeIds of
		// successors whose segment is k (contribs1) and counts them (contribs2).
		if(segHashContribs1 == null){ segHashContribs1 = new int[alphabet.nSegments]; }
		else{ Arrays.fill(segHashContribs1,0); }
		if(segHashContribs2 == null){ segHashContribs2 = new int[alphabet.nSegments]; }
		else{ Arrays.fill(segHashContribs2,0); }
		
		LinkedList<IntTrieNode> Si = S.get(i);
		for(IntTrieNode si : Si)
		{
			for(IntTrieNode sj : si.nodes())
			{
				// For example, successors with segment 3 and nodeIds 10 and 14 give
				// segHashContribs1[3]=24 and segHashContribs2[3]=2.
				segsInContext.set(sj.id);
				segHashContribs1[sj.id] += sj.nodeId; // hash key is the id of the terminal node
				segHashContribs2[sj.id]++;
			}
		}
		
		for(NaturalClass Yj : unblockedClasses(segsInContext))
		{  
			// at most one complemented class per constraint
			if(Xi.anyComplement && naturalClasses[Yj.id].complement)
			{
				// Xi already carries a complemented class, and Yj is one too.
				continue;
			}
			
			int supportSum = 0;
			int supportSize = 0;
			
			// Continuing the example, a class covering segments {3,5}, with
			// segHashContribs2[5]==0, gets supportSum 24 and supportSize 2.
			for(int k = Yj.segs.nextSetBit(0); k != -1; k = Yj.segs.nextSetBit(k+1))
			{
				if(segHashContribs2[k] != 0) // if there are any segments in the context s.t. s_i ~ k 
				{
					supportSum += segHashContribs1[k];
					supportSize += segHashContribs2[k];
				}
			}
			// The new node records Xi as its predecessor but is not yet a child of Xi; pruneMu
			// attaches it.
			updateMu(Xi,Yj.id,supportSum,supportSize);
		}
	}
	

	LinkedList<ConTrieNode> oldNodes = null;
	ConTrieNode tmpNode = createNode(-1,-1); // for temporary use
		
	public void updateMu(ConTrieNode Xi, int id, int supportSum, int supportSize)
	{
		// Each call builds a new node rather than drawing one from the node pool. anyComplement is
		// inherited down the path, which lets extend keep complemented classes to one per
		// constraint.
		ConTrieNode X = new ConTrieNode(id, Xi.depth + 1);
		X.supportSum = supportSum;
		X.supportSize = supportSize;
		X.pred = Xi;
		X.anyComplement = (Xi.anyComplement || naturalClasses[id].complement);
		
		// find the bucket and add to it
		ConstraintBucket bucket = mu.get(supportSum);
		if(bucket == null)
		{
			 bucket = new ConstraintBucket();
			mu.put(supportSum,bucket);
		}

		bucket.add(X);
	}
	
	public void pruneMu()
	{
		int nBuckets = mu.size();
		int nBucketsPruned = 0;
		System.out.println("nBuckets = " + nBuckets);
		int nBucketSize = 0;
		int nBucketSizePruned = 0;
		int nConstraintsAtLen = 0;
		int nPrunedAtLen = 0;
		int nDeadBranchesAtLen = 0;
		for(int supportSum : mu.keys())
		{
		  	ConstraintBucket bucket = mu.get(supportSum);
		  	nBucketSize = bucket.list.size();
		  	pruneBucket(bucket);
		  	// print pruning statistics
		  	nBucketSizePruned = bucket.list.size();
		  	nConstraintsAtLen += nBucketSizePruned;
		  	nPrunedAtLen += nBucketSize - nBucketSizePruned;
		  	// Counts processed buckets, so a progress mark is printed every 10000 buckets.
		  	nBucketsPruned++;
		  	if(nBucketsPruned % 10000 == 0)
		  	{
		  		System.out.print("+("+nConstraintsAtLen+") ");
		  	}
		}
		
		// attach the remaining constraint nodes to their predecessors and count dead branches
		for(int supportSum : mu.keys())
		{ 
			ConstraintBucket bucket = mu.get(supportSum);
			for(ConTrieNode X : bucket.list)
			{
					// Only surviving nodes become reachable in conTrie, so pruned constraints are
					// never extended at the next length.
					X.pred.putNode(X);
					// Nodes with zero support sum and size are still attached, but extend returns
					// at them without generating extensions.
					if(X.supportSum == 0 && X.supportSize == 0){ nDeadBranchesAtLen++; }
			}
		}
		
		// statistics
		System.out.println("\tmu.size()=" + mu.size());
		System.out.println("\tnConstraintsAtLen=" + nConstraintsAtLen);
		System.out.println("\tnDeadBranchesAtLen=" + nDeadBranchesAtLen);	
		System.out.println("\tnPrunedAtLen=" + nPrunedAtLen);	
	  
		// Clearing mu lets the next length start with empty buckets.
		mu.clear();
	}

	/**
	 * Keys are support lists compared by content, so constraints whose matching observed nodes are
	 * the same fall into one subbucket.
	 */
	static HashMap<LinkedList<IntTrieNode>,LinkedList<ConTrieNode>> subbuckets = new HashMap<LinkedList<IntTrieNode>,LinkedList<ConTrieNode>>();

	public void pruneBucket(ConstraintBucket bucket)
	{
		// A bucket skipped here counts as one subbucket. The single | evaluates both operands, so
		// bucket.pruned is read even when pruner is null.
		if(pruner == null | bucket.pruned || bucket.list.size() < 2){ nSubbuckets++; return; }

		LinkedList<IntTrieNode> support;
		// sort into observational equivalence classes
		// define support(X) as the list of s in obsSegs such that s~X
		subbuckets.clear();
		// special case for empty support
		if(bucket.list.get(0).supportSize == 0)
		{
			subbuckets.put(new LinkedList<IntTrieNode>(),new LinkedList<ConTrieNode>(bucket.list));
		}
		else
		{
			// group by observational classes
			for(ConTrieNode X : bucket.list)
			{
				// getSupport returns its reused list Ni, whose content changes on the next call,
				// so the key is copied before it is stored. Lookup with the shared list still
				// works because lists compare by content.
				support = getSupport(X);
				LinkedList<ConTrieNode> subbucket = subbuckets.get(support);
				if(subbucket == null)
				{ 
					support = new LinkedList<IntTrieNode>(support);
					subbucket = new LinkedList<ConTrieNode>(); 
					subbuckets.put(support,subbucket); 
				}
				subbucket.add(X);
			}
		}
		
		// send subbuckets to the pruner, which marks the members to drop as blocked
		for(Map.Entry<LinkedList<IntTrieNode>,LinkedList<ConTrieNode>> entry : subbuckets.entrySet())
		{
			LinkedList<ConTrieNode> subbucket = entry.getValue();
			nSubbuckets++;
			pruner.prune(subbucket);
			
			// check to make sure we didn't blow away the whole subbucket
			boolean anyUnpruned = false;
			for(ConTrieNode X : subbucket)
			{
				if(X.blocked == false)
				{
					anyUnpruned = true;
					break;
				}
			}
			// Each observational class must keep at least one unblocked constraint; otherwise the
			// run stops.
			if(anyUnpruned == false)
			{
				System.out.println("Error: all constraints in a subbucket have been pruned");
				System.out.println("subbucket (size="+subbucket.size()+"): "+subbucket);
				System.exit(1);
			} 
		}
		subbuckets.clear();
	
		// drop blocked constraints from the bucket
		Iterator<ConTrieNode> iter = bucket.list.iterator();
		while(iter.hasNext())
		{
			if(iter.next().blocked){ iter.remove(); }
		}
		// Marking the bucket lets a later call return early for it.
		bucket.pruned = true;
	}
	

	/**
	 * Returns the ancestor at the given depth, at most four levels up; for example, X at depth 5
	 * and depth 3 give X.pred.pred. Anything deeper exits.
	 */
	public IntTrieNode pred(IntTrieNode X, int depth)
	{
		int Xdepth = X.depth;
		if(depth == Xdepth-1){ return X.pred; }
		if(depth == Xdepth-2){ return X.pred.pred; }
		if(depth == Xdepth-3){ return X.pred.pred.pred; }
		if(depth == Xdepth-4){ return X.pred.pred.pred.pred; }
		System.out.println("pred(X,depth) not implemented for depth >= " + depth);
		System.exit(1);
		return null;
	}
	
	public LinkedList<IntTrieNode> getSupport(ConTrieNode Z)
	{
		return getSupport(nodeToArray(Z));
	}
		
	LinkedList<IntTrieNode> Ni = new LinkedList<IntTrieNode>();
	LinkedList<IntTrieNode> Nj = new LinkedList<IntTrieNode>();
	LinkedList<IntTrieNode> Nk = null;
	
	/**
	 * Walks the observed trie level by level from the root, keeping at step j the children whose
	 * segment lies in class Z_[j]. For example, Z_=[a,b] keeps depth-1 nodes in a, then their
	 * children in b.
	 */
	public LinkedList<IntTrieNode> getSupport(int[] Z_)
	{
		Ni.clear();
		Ni.add(obsSegSeqTrie.rtNode);
		Nj.clear();
		int Zlen = Z_.length;
		
		boolean[] naturalClassZj_segs = null;
		
  		for(int j = 0; j < Zlen; j++)
		{
  			naturalClassZj_segs = naturalClasses[Z_[j]].segs_;
	
			for(IntTrieNode nodei : Ni)
			{
				for(IntTrieNode nodej : nodei.nodes())
				{
					if(naturalClassZj_segs[nodej.id]){ Nj.add(nodej); }
				}
			}
			
			// Swapping through Nk reuses the two lists instead of allocating new ones at each
			// level.
			Nk = Ni;
			Ni = Nj;
			Nj = Nk;
			Nj.clear();
		}
		
		// Sorting makes equal supports produce equal lists whatever the traversal order, which the
		// subbucket keys in pruneBucket depend on.
		Collections.sort(Ni);
		
		return Ni;
	}
	
	List<NaturalClass> Qunblocked = null;
	
	// natural classes each of whose diffs intersects the segments in context
	public List<NaturalClass> unblockedClasses(BitSet segsInContext)
	{
		if(Qunblocked == null)
		{ Qunblocked = new ArrayList<NaturalClass>(naturalClasses.length); }
		else { Qunblocked.clear(); }
		for(NaturalClass nc : naturalClasses)
		{
			if(nc.diffs != null)
			{
				boolean blocked = false;
				for(BitSet diff : nc.diffs)
				{
					if(!diff.intersects(segsInContext))
					{
						blocked = true;
						break;
					}
				}
				if(!blocked){ Qunblocked.add(nc); }
			}
			else		
			{
				Qunblocked.add(nc);
			}
		}
		return Qunblocked;
	}

	IntTrieNode Ztmp = null;
	int[] Z_ = null;
	
	/**
	 * Fills the array from the deepest position back to the root through pred; ids 4, 7, 2 along
	 * the path give [4,7,2]. The cached array is overwritten by the next call and reallocated only
	 * when the depth changes.
	 */
	public int[] nodeToArray(IntTrieNode Z)
	{ 
		// use a cached array
		if(Z_ == null || Z_.length != Z.depth){ Z_ = new int[Z.depth]; }
		
		Ztmp = Z;
		for(int d = Z.depth-1; d >= 0; d--)
		{
			Z_[d] = Ztmp.id;
			Ztmp = Ztmp.pred;
		}
		
		return Z_;
	}

	/**
	 * Same as above, but writes into the caller's array when its length matches the depth.
	 */
	public int[] nodeToArray(IntTrieNode Z, int[] Z__)
	{ 
		if(Z__ == null || Z__.length != Z.depth){ Z__ = new int[Z.depth]; }
		
		Ztmp = Z;
		for(int d = Z.depth-1; d >= 0; d--)
		{
			Z__[d] = Ztmp.id;
			Ztmp = Ztmp.pred;
		}
		
		return Z__;
	}

	LinkedList<TIntHashSet> cache = new LinkedList<TIntHashSet>();
	/**
	 * Reuses and clears the first pooled set when one is available; otherwise it makes a new one.
	 */
	public TIntHashSet getFromCache()
	{
		if(cache.size() == 0){ return new TIntHashSet(); }
		TIntHashSet S = cache.removeFirst();
		S.clear();
		return S;
	}
	
	public String printConstraint(IntTrieNode Z)
	{
		return printConstraint(nodeToArray(Z));
	}
	
	/**
	 * Joins the string forms of the classes in order, without separators.
	 */
	public String printConstraint(int[] Z)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < Z.length; i++)
		{
			sb.append(naturalClasses[Z[i]]);
		}
		return sb.toString();
	}
	
	/**
	 * Scratch state for the final step of extend, reused across calls.
	 */
	BitSet segsInContext = null;
	int[] segHashContribs1 = null;
	int[] segHashContribs2 = null;
	
	/**
	 * Reset before each length in apply and counted in pruneBucket.
	 */
	int nSubbuckets = 0;
	
	LinkedList<ConTrieNode> nodeCache = null;
	
	/**
	 * A pooled node keeps its other fields from before unless reclaimNode has reset them.
	 */
	public ConTrieNode createNode(int id, int depth)
	{
		if(nodeCache == null){ nodeCache = new LinkedList<ConTrieNode>(); }
		ConTrieNode node = nodeCache.isEmpty() ? new ConTrieNode(id, depth) : nodeCache.removeFirst();
		node.id = id;
		node.depth = depth;
		return node;
	}
	
	/**
	 * Unlike reclaimNode, this adds nodes without resetting their fields.
	 */
	public void reclaimNodes(LinkedList<ConTrieNode> nodes)
	{
		if(nodeCache == null || nodeCache.size() >= 100000){ return; }
		for(ConTrieNode node : nodes){ nodeCache.add(node); }
	}
	
	public void reclaimNode(ConTrieNode node)
	{
		if(nodeCache == null || nodeCache.size() >= 100000){ return; }
		// reset node to initial state
		node.id = -1;
		node.depth = -1;
		node.supportSum = -1;
		node.supportSize = -1;
		node.pred = null;
		nodeCache.add(node);
	}

	LinkedList<LinkedList<ConTrieNode>> nodeListCache = null;
	public LinkedList<ConTrieNode> createNodeList()
	{
		if(nodeListCache == null){ nodeListCache = new LinkedList<LinkedList<ConTrieNode>>(); }
		return nodeListCache.isEmpty() ? new LinkedList<ConTrieNode>() : nodeListCache.removeFirst();
	}
	
	/**
	 * nodeListCache must already exist, which createNodeList ensures.
	 */
	public void reclaimNodeList(LinkedList<ConTrieNode> list)
	{
		// put cap on list size
		if(nodeListCache.size() < 100000)
		{
			list.clear();
			nodeListCache.add(list);
		}
	}

	
}
