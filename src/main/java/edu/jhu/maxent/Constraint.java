/*
 * Represents a pattern of natural classes on a projection and counts where it matches, either in
 * one segment sequence or across a corpus stored in a trie of segment sequences. Single forms are
 * scanned with a sliding window that skips segments the projection masks. Corpus counts come from
 * matches(), whose trie nodes carry per-form counts that the evaluation methods weight by form
 * frequency. equals, hashCode and the regular-expression output all follow the projection and
 * pattern.
 */
package edu.jhu.maxent;

import edu.jhu.features.Corpus;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;
import edu.jhu.util.IntArrayComparator;
import edu.jhu.util.IntTrie;
import edu.jhu.util.IntTrieNode;
import edu.jhu.util.SymbolTable;

import gnu.trove.iterator.TIntIntIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Constraint {

	public Projection proj = null;
	public NaturalClass[] pattern = null;
	public int length = -1;
	private int[] window = null;
	private static IntArrayComparator comparator = new IntArrayComparator();
	/**
	 * Static per-form violation buffer shared by every call of violationProbDistrib, grown to the
	 * corpus size when needed.
	 */
	private static int[] violns = null;
	
	public Constraint() { }

	public Constraint(Projection proj, NaturalClass[] pattern) { 
		this.proj = proj;
		this.pattern = pattern;
		length = (pattern == null ? 0 : pattern.length);
	}

	public Constraint(Projection proj, String s) {
		this.proj = proj;
		// Stars are dropped and the text is split on ']' before the classes are parsed against the
		// projection.
		pattern = NaturalClassUtil.fromString(proj, s.replace("*", "").split("]")); // remove the star and split
    	length = pattern.length;
	}

	// change the projection and pattern
	public void reset(Projection proj, NaturalClass[] pattern) {
		this.proj = proj;
		this.pattern = pattern;
		length = (pattern == null ? 0 : pattern.length);
	}

    // create a sliding window on x, then evaluate the number of times the pattern matches, as substring with epsilon transitions
    public int evaluate(int[] x) {
    	// The window is per instance and reused; it is only reallocated when a longer pattern
    	// needs more room.
    	if(window == null || window.length < length) window = new int[length];
    	// slide a window along x, evaluating if x matches the pattern, allowing segments to be masked
    	int windowIndex = 0;
    	int violations = 0;
    	boolean[] segmentMaskBoolean = proj.segmentMaskBoolean;
    	boolean violationFlag = false;
    	
		for(int i : x) {
    	   	// Segments the projection masks are skipped, so the pattern can match across them;
    	   	// e.g. pattern [a][b] with c masked finds one match in a c b.
    	   	if(segmentMaskBoolean == null || segmentMaskBoolean[i]) {
    	   		window[windowIndex++] = i;
    	   		// Once length segments are buffered the window is tested and then shifted left by
    	   		// one, so overlapping matches all count: [a][a] on a a a gives 2.
    	   		if(windowIndex >= length) {
    	   			violationFlag = true;
    	   			for(int j=0; j<length; j++) {
    	   				if(!pattern[j].segs.get(window[j])) {
    						violationFlag = false;
    						break;
    					}
    				}
    				if(violationFlag) violations++;
    				// shift the window over by one
    				for(int j=1; j<length; j++) window[j-1] = window[j];
    				windowIndex--;
    			}
    	   	}
    	}
    	return violations;
    }

	// frequency-weighted count of pattern matches over the segment sequences
	public double evaluate(Corpus X, IntTrie segmentSequences) {
		// A null corpus or trie yields 0.
		if(X != null && segmentSequences != null) {
			List<IntTrieNode> matches = matches(segmentSequences);
			TIntIntIterator iter = null;
			double value = 0.0;
			for(IntTrieNode node : matches) {
				iter = node.counts().iterator();
				while(iter.hasNext()) {
					iter.advance();
					// Each count entry pairs a form index with a count, and the count is
					// multiplied by that form's corpus frequency.
					value += X.data_freq[iter.key()] * iter.value();
				}
			}
			return value;
		}
		return 0.0;
	}
    
	public List<IntTrieNode> matches(IntTrie segmentSequences) { 
		List<IntTrieNode> oldNodes = new ArrayList<IntTrieNode>();
    	List<IntTrieNode> newNodes = new ArrayList<IntTrieNode>();
		List<IntTrieNode> tmpNodes = new ArrayList<IntTrieNode>();

        oldNodes.add(segmentSequences.rtNode);    	    	
        // Level i keeps the children of the previous level's nodes whose segment id is in pattern
        // class i, so only paths of exactly length steps from the root that match every class
        // remain; a zero-length pattern returns the root.
        for(int i=0; i<length; i++) {
            // After a swap newNodes holds the previous level's list, so it must be cleared; on the
            // first level it is still empty.
            if(i > 0) newNodes.clear();            
            for(IntTrieNode nodej : oldNodes) {
                for(IntTrieNode nodek : nodej.nodes()) {
                    if(pattern[i].segs_[nodek.id]) newNodes.add(nodek);
                }
            }
            // swap the two collections of nodes
            tmpNodes = oldNodes;
            oldNodes = newNodes;
            newNodes = tmpNodes;
        }
        return oldNodes;
    }

	public double observedPerForm(Corpus X, IntTrie segmentSequences) {
		return observedPerForm(X, matches(segmentSequences));
	}
	
	public static double observedPerForm(Corpus X, List<IntTrieNode> matches) {
		double totalViolns = 0.0;
        TIntIntIterator iter = null;
        IntTrieNode node = null;
        for(int i=matches.size()-1; i>=0; i--) {
            node = matches.get(i);
            if(node.counts != null) {
            	iter = node.counts.iterator();
            	for(int j=node.counts.size()-1; j>=0; j--) {
	            	iter.advance();
	            	totalViolns += (X.data_freq[iter.key()] * iter.value());
	            }
            }            
        }
		// Frequency-weighted total divided by total frequency; e.g. forms of frequency 3 and 1
		// with counts 2 and 0 give 6 / 4 = 1.5.
		return totalViolns / X.total_data_freq;
	}
	
	public void violationProbDistrib(Corpus X, IntTrie segmentSequences, double[] distrib) {
		violationProbDistrib(X, matches(segmentSequences), distrib);
	}
	
	public static int violationProbDistrib(Corpus X, List<IntTrieNode> matches, double[] distrib) {
		if(violns == null || violns.length < X.data_size) violns = new int[X.data_size];
		Arrays.fill(violns, 0);
		Arrays.fill(distrib, 0.0);
		// Every form starts with zero violations, so all frequency begins in bucket 0.
		distrib[0] = X.total_data_freq;
		
		IntTrieNode node = null;
		TIntIntIterator iter = null;
		int k = -1, v = -1, oldVioln = -1, newVioln = -1, maxVioln = 0;
		double freq_k = 0.0;

        for(int i=matches.size()-1; i>=0; i--) {
            node = matches.get(i);
            if(node.counts != null) {
            	iter = node.counts.iterator();
            	for(int j=node.counts.size()-1; j>=0; j--) {
	        		iter.advance();
	        		// change in violations for type k
	        		k = iter.key(); 
					v = iter.value();
					oldVioln = violns[k]; 
					newVioln = oldVioln + v;
					// update type violations, and probability mass using frequencies
					violns[k] = newVioln;
					freq_k = X.data_freq[k];
					// Moves form k's frequency from its old violation bucket to the new one, so a
					// form counted in several matching nodes accumulates; distrib must be longer
					// than the largest total.
					distrib[oldVioln] -= freq_k;
					distrib[newVioln] += freq_k;
					if(maxVioln < newVioln) maxVioln = newVioln;
				}
			}
		}
		// normalize to probabilities
		for(int i=maxVioln; i>=0; i--) distrib[i] /= X.total_data_freq;
		return maxVioln;
    }	
    	
	public boolean equals(Object x) {
		if(x == null) return false;
		else if(x == this) return true;
		else if(!(x instanceof Constraint)) return false;
		Constraint C = (Constraint) x;
		// Projections compare by identity, and patterns compare element by element in order.
		if(C.proj != proj) return false;
		if(!Arrays.equals(pattern, C.pattern)) return false;
		return true;
	}

	public int hashCode() {
		int hashCode = 7;
		// Summing makes the hash ignore class order, so reordered patterns share a hash though
		// equals tells them apart.
		for(int i=0; i<length; i++) hashCode += 31 * pattern[i].hashCode();
		return hashCode;
	}
	
	public String toSymRegExp() { return toRegExp(true); }
	
	public String toRegExp() { return toRegExp(false); }
	
	public String toRegExp(boolean useSymbols) {
		SymbolTable syms = proj.getAlphabet().syms;
		String masked = null;
		// When segments are masked, a starred group of the masked ones goes between consecutive
		// classes, matching how evaluate skips them; none goes after the last class.
		if(proj.anySegmentMasked) {
			masked = syms.ids.stream()
			.filter(id -> !proj.segmentMaskBoolean[id])
			.map(id -> useSymbols ? syms.get(id) : Integer.toString(id))
			.collect(Collectors.joining( "|", "(", ")*"));
		}

		StringBuffer regExp = new StringBuffer();
		for(int i=0; i<length; i++) {
			if(useSymbols) regExp.append(NaturalClassUtil.toSymRegExp(syms, pattern[i])); 
			else regExp.append(NaturalClassUtil.toRegExp(pattern[i]));
			if(i < length-1 && masked != null) regExp.append(masked);
		}
		return regExp.toString();
    }

	public String toString() {
		return NaturalClassUtil.toString(proj, pattern);
	}
	
	public Constraint copy() {
		// The new array holds the same NaturalClass objects, so only the array is independent of
		// the original.
		NaturalClass[] patternCopy = Arrays.copyOf(pattern, pattern.length);
		return new Constraint(proj, patternCopy);
	}

	public static void main(String[] args) throws Exception { }

}
