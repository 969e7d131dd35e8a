/*
 * Counts, over all paths of an acyclic machine, each distinct total violation vector formed by
 * combining a path's transition weights with the semiring's otimes, then prints the map from
 * vector to path count. It first rewrites every transition weight in place into sparse form with
 * 26 components, then propagates per-state maps of accumulated vector to count in topological
 * order, and finally merges the maps of the final states. Progress and the result go to standard
 * output.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.FSM;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.SparseLexicographicSemiring;
import edu.jhu.fsm.SparseLexicographicWeight;
import edu.jhu.fsm.TopologicalSort;
import edu.jhu.fsm.Transition;
import edu.jhu.util.IntIterator;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.Arrays;

public class ViolationVectorProfiler {

	static IntIterator stateIter = null;

	public static void apply(FSM M, SparseLexicographicSemiring SR) {
		// dynamic programming over paths
		
		int[] topoSort = TopologicalSort.apply(M).toArray();
		int nStates = topoSort.length;

		// pack violation vectors
		
		for ( int q : topoSort ) {
			if ( M.transitions.containsKey(q) ) {
				for ( Transition t : M.transitions.get(q) ) {
					int[] x = ((LexicographicWeight) t.weight).value();
					// copyOf pads shorter vectors with zeros and truncates longer ones.
					int[] y = Arrays.copyOf(x, 26); // bad to hardcode featureNumber
					t.weight = new SparseLexicographicWeight(new LexicographicWeight(y));
				}
			}			
		}

		TIntObjectHashMap<TObjectDoubleHashMap<SparseLexicographicWeight>> map =
			new TIntObjectHashMap<TObjectDoubleHashMap<SparseLexicographicWeight>>();

		// Every state starts with an empty map from accumulated vector to path count.
		for ( int q : topoSort )
			map.put(q, new TObjectDoubleHashMap<SparseLexicographicWeight>());

		TObjectDoubleHashMap<SparseLexicographicWeight> map_q = null;
		TObjectDoubleHashMap<SparseLexicographicWeight> map_r = null;

		SparseLexicographicWeight w = null;

		for ( int i = 0; i < nStates; i++ ) {
			int q = topoSort[i];
			if ( M.transitions.containsKey(q) ) {
				map_q = map.get(q);
				System.out.print(i+"/"+nStates+"("+map_q.size()+") ");
				for ( Transition t : M.transitions.get(q) ) {					
					map_r = map.get(t.dest);
					// Any state with an empty map, not only the initial one, is treated as a path
					// start: the transition's own weight is added at the destination with count 1.
					if ( map_q.isEmpty() ) {
						w = (SparseLexicographicWeight) t.weight.copy();
						map_r.adjustOrPutValue(w,1,1);							
					} else {
						TObjectDoubleIterator<SparseLexicographicWeight> iter = map_q.iterator();
						while ( iter.hasNext() ) {
							iter.advance();							
							// Each vector reaching q is extended by the transition weight, and
							// counts add at the destination so equal totals from different paths
							// merge. For example, {a: 2} at q gives a⊗b a count of 2 more at dest.
							w = (SparseLexicographicWeight) SR.otimes(iter.key(), t.weight);
							map_r.adjustOrPutValue(w, iter.value(), iter.value());
						}						
					}
				}
				// Once its outgoing transitions have been processed, a state's map is dropped
				// unless the state is final, since final states' maps are read at the end.
				if ( !M.finals.contains(q) )
					map.remove(q);	
			}			
		}

		// Counts for the same vector reaching different final states are summed into one map.
		TObjectDoubleHashMap<SparseLexicographicWeight> map_f = new TObjectDoubleHashMap<SparseLexicographicWeight>();
		stateIter = M.finals.iterator();
		while ( stateIter.hasNext() ) {
			int q = stateIter.next();
			map_q = map.get(q);
			TObjectDoubleIterator<SparseLexicographicWeight> iter = map_q.iterator();
			while ( iter.hasNext() ) {
				iter.advance();
				map_f.adjustOrPutValue(iter.key(), iter.value(), iter.value());
			}			
		}

		System.out.println(map_f);
	}

}
