package edu.jhu.maxent;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/** Searches the constraint space for the constraint with the highest gain. */

public class GainBasedConstraintSearch
{
	Projection projection = null;
	ConstraintIterator iter = null;
	ConstraintEvaluator eval = null;
	LinkedList<Constraint> bestConstraints = new LinkedList<Constraint>();
	Constraint bestConstraint = null;
	double bestGain = 0;
	double gain = 0;
	double bestScopeSize = 0; // for distinguishing constraints that gain the same gain
	double scopeSize = 0;
	int bestSize = 0;
	int size = 0;
	
	double minGain = 1;
	int minLen = 0;
	int maxLen = 0;
	
	int nPrunedOnline = 0; // number of extensions flagged for pruning during a search
	
	public GainBasedConstraintSearch(Projection projection, ConstraintEvaluator eval, double minGain)
	{
		this.projection = projection;
		this.eval = eval;
		this.minGain = minGain;
		resetIterator();
	}
	
	public void resetIterator()
	{
		if(projection.conTrie != null)
		{
			// Uses the precomputed constraint trie when the projection has one, otherwise the
			// default iterator.
			iter = new TrieBasedConstraintIterator(
					projection.conTrie, projection.corpusIndexer, projection.sampleIndexer, 
					projection.naturalClasses.naturalClasses, projection.maxConLength);
		}
		else { iter = new DefaultConstraintIterator(projection,projection.maxConLength); }
	}
	
	public Constraint apply(int maxLen){ return apply(1, maxLen, true); }
	public Constraint apply(int maxLen, boolean prune){ return apply(1, maxLen, prune); }
	public Constraint apply(int minLen, int maxLen){ return apply(minLen, maxLen, true); }

	public Constraint apply(int minLen, int maxLen, boolean prune)
	{
		this.minLen = minLen;
		this.maxLen = maxLen;
		bestConstraints.clear();
		bestConstraint = null;
		bestGain = 0;
		nPrunedOnline = 0;
		
		iter.init(maxLen);

		while(true)
		{
			// get the next constraint
			iter.next();
			if(iter.constraintNode == null){ break; }
			// Nodes shorter than minLen are skipped before pruning runs, so their children's
			// prune_flag is not set in this search.
			if(iter.constraintNode.depth < minLen){ continue; }
		
			// this is the place where nodes should be pruned, in constraint-space
			if(prune)
			{
				pruneImmediateExtensions(iter.constraintNode, iter.segsObserve, iter.segsSample);
			}
			
			// The flag was set when this node's parent was visited in this search; it stays on the
			// trie node between calls, so it is read only when pruning ran on the parent.
			if(prune && iter.constraintNode.depth > minLen && iter.constraintNode.prune_flag){ continue; }

			gain = eval.apply(projection, iter.segsObserve, iter.segsSample);
			// skip unless gain reaches both minGain and the best gain so far
			if(!(gain >= minGain && gain >= bestGain)){ continue; }

			Constraint C = new Constraint(projection, nodeToPattern(iter.constraintNode));
			
			// skip constraints already in the model
			if(Maxent.model.constraintList.contains(C)){ continue; }

	    	// A strictly higher gain discards the earlier ties.
	    	if(gain > bestGain)
	    	{
	    		bestConstraints.clear();
	    		bestConstraint = C;
	    		bestGain = gain; 
	    	}
	    	bestConstraints.add(C);
		}
		
		if(bestConstraint == null)
		{
			return null;
		}
		else if(bestConstraints.size() > 1)
		{
			// among equally good constraints, prefer the shortest, then the one with the largest scope size
			bestSize = maxLen;
			bestScopeSize = 0;
			for(Constraint C : bestConstraints)
			{
				size = C.length;
		    	scopeSize = ConstraintUtil.scopeSize(projection,C);

		    	// a smaller constraint wins outright
		    	if(size < bestSize)
		    	{
		    		bestSize = size;
		    		bestScopeSize = scopeSize;
		    		bestConstraint = C;
		    	}
		    	// if a constraint of equivalent size, use the one with a larger scope size
		    	else if(size == bestSize && scopeSize > bestScopeSize)
		    	{
		    		bestSize = size;
		    		bestScopeSize = scopeSize;
		    		bestConstraint = C;
		    	}
			}
		}
		else
		{
			bestConstraint = bestConstraints.get(0);
		}
		bestConstraints.clear();

		Constraint C = bestConstraint;
		System.out.println("\tbest constraint: " + C + " gain="+bestGain);
		System.out.println("\t"+C.toRegExp(true));
		System.out.println("\t(# constraints pruned by (O-E)>=0 : "+nPrunedOnline+")"); 

		if(bestGain < minGain)
		{
			return null;
		}
		else { return C; }
	}
	

	double getBestGain() { return bestGain; }
	
  /** Creates a contiguous array which is used to make a constraint. */
  NaturalClass[] nodeToPattern(IntTrieNode node)
  {
    NaturalClass[] pattern = new NaturalClass[node.depth];

    // Walks from the node back to the root, so pattern[0] is the class nearest the root.
    for(int i = node.depth-1; i >= 0; i--)
    {
      pattern[i] = projection.naturalClasses.naturalClasses[node.id];
      node = node.pred;
    } 

    return pattern;
  }
  
  static double[] O = null;
  static double[] E = null;

  // flags each immediate extension whose observed count, scaled by (1+gamma), exceeds its expected count
  void pruneImmediateExtensions(IntTrieNode constraintNode, ArrayList<IntTrieNode> segsObserve, ArrayList<IntTrieNode> segsSample)
  {
	  // A node without children, or already at maxLen, has no extensions to flag.
	  if(constraintNode.nodes().size() == 0 || constraintNode.depth >= maxLen){ return; }
	  
	  if(O == null){ O = new double[projection.getAlphabet().nSegments]; }
	  else{ Arrays.fill(O,0); }
	  if(E == null){ E = new double[projection.getAlphabet().nSegments]; }
	  else{ Arrays.fill(E,0); }

	  for(IntTrieNode nodei : segsObserve)
	  {
		  for(IntTrieNode nodej : nodei.nodes())
		  {
			  O[nodej.id] += nodej.total_count; // as a double to avoid overflow problems
		  }
	  }
	  for(IntTrieNode nodei : segsSample)
	  {
		  for(IntTrieNode nodej : nodei.nodes())
		  {
			  E[nodej.id] += nodej.total_count; // as a double to avoid overflow
		  }
	  }

	  // rescale sample counts to the size of the corpus
	  for(int i = E.length - 1; i >= 0; i--)
	  {
		  // Scales sample counts to corpus size. For a sample total of 2000 and a corpus total of
		  // 1000, E=40 becomes 20.
		  E[i] /= projection.sample.total_data_freq;
		  E[i] *= projection.corpus.total_data_freq;
	  }

	  NaturalClass NC = null;
	  double O_ = 0;
	  double E_ = 0;
	  int nextNodeId = 0;

	  for(IntTrieNode nextConstraintNode : constraintNode.nodes())
	  {
		  nextNodeId = nextConstraintNode.id;

		  if(nextNodeId < 0)
		  {
			  System.out.println("Bad constraint node: " + nextConstraintNode);
			  System.out.println("extension of constraint:");
			  Constraint C = new Constraint(projection,nodeToPattern(constraintNode));
			  System.out.println(C);
			  System.out.println(constraintNode);
			  System.out.println(constraintNode.nodes());
			  System.exit(1);
		  }
		  NC = projection.naturalClasses.naturalClasses[nextNodeId];
		  O_ = 0; E_ = 0;
		  for(int i = NC.segs.nextSetBit(0); i != -1; i = NC.segs.nextSetBit(i+1))
		  {
			  O_ += O[i];
			  E_ += E[i];
		  }

		  // With gamma 0.1, O_=10 and E_=10.5, 11 > 10.5, so the extension is flagged. Extensions
		  // that pass are reset to false explicitly.
		  if(((1.0 + Maxent.gamma)*O_) > E_)
		  {
			  nextConstraintNode.prune_flag = true;
			  nPrunedOnline++;
		  }
		  else
		  {
			  nextConstraintNode.prune_flag = false;
		  }
	  }
  }
}
