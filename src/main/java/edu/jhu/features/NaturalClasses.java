package edu.jhu.features;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The natural classes of a set of segments: the distinct non-empty sets picked out by bundles of
 * feature values ([+f] and [-f] restricted to the segments, and their intersections), the class
 * of all the segments first. With complements, the complement (within the segments) of each class
 * that is not itself a class is added, flagged complement.
 */
public class NaturalClasses {

	public NaturalClass[] naturalClasses = null;
	HashMap<BitSet, NaturalClass> index = new HashMap<BitSet, NaturalClass>();

	public NaturalClasses(Alphabet alphabet, BitSet segments, boolean complements) {
		int nFeatures = alphabet.featureNames.size();
		// spec 2f is [+f], spec 2f+1 is [-f]
		ArrayList<BitSet> specs = new ArrayList<BitSet>();
		for(int f = 0; f < nFeatures; f++) {
			specs.add(featureSegs(alphabet, segments, f, 1));
			specs.add(featureSegs(alphabet, segments, f, -1));
		}

		// close the all-segments class and the specs under intersection
		ArrayList<BitSet> sets = new ArrayList<BitSet>();
		HashSet<BitSet> seen = new HashSet<BitSet>();
		if(!segments.isEmpty()) {
			BitSet all = (BitSet) segments.clone();
			sets.add(all);
			seen.add(all);
		}
		for(int i = 0; i < sets.size(); i++) {
			for(BitSet spec : specs) {
				BitSet x = (BitSet) sets.get(i).clone();
				x.and(spec);
				if(!x.isEmpty() && seen.add(x)) sets.add(x);
			}
		}
		ArrayList<String> names = new ArrayList<String>();
		for(BitSet x : sets) names.add(name(alphabet, smallestBundle(x, segments, specs)));

		int nOrdinary = sets.size();
		if(complements) {
			for(int i = 0; i < nOrdinary; i++) {
				BitSet x = (BitSet) segments.clone();
				x.andNot(sets.get(i));
				if(!x.isEmpty() && seen.add(x)) {
					sets.add(x);
					names.add("[^" + names.get(i).substring(1));
				}
			}
		}

		int nSymbols = alphabet.syms.size();
		naturalClasses = new NaturalClass[sets.size()];
		for(int i = 0; i < sets.size(); i++) {
			naturalClasses[i] = new NaturalClass(i, names.get(i), sets.get(i), nSymbols, i >= nOrdinary);
			index.put(sets.get(i), naturalClasses[i]);
		}
		// diffs: Y\X for each class Y strictly containing X
		for(NaturalClass X : naturalClasses) {
			for(NaturalClass Y : naturalClasses) {
				if(Y.size <= X.size) continue;
				BitSet d = (BitSet) X.segs.clone();
				d.andNot(Y.segs);
				if(!d.isEmpty()) continue;
				d = (BitSet) Y.segs.clone();
				d.andNot(X.segs);
				X.diffs.add(d);
			}
		}
	}

	// the class with exactly the given segments, or null
	public NaturalClass get(BitSet segs) { return index.get(segs); }

	// the segments among segments whose feature f has value v
	static BitSet featureSegs(Alphabet alphabet, BitSet segments, int f, int v) {
		BitSet x = new BitSet();
		for(int s = segments.nextSetBit(0); s != -1; s = segments.nextSetBit(s + 1))
			if(alphabet.features[s][f] == v) x.set(s);
		return x;
	}

	// "[+f,-g]": the specs in feature order
	static String name(Alphabet alphabet, ArrayList<Integer> bundle) {
		bundle.sort(null);
		StringBuilder s = new StringBuilder("[");
		for(int i = 0; i < bundle.size(); i++) {
			if(i > 0) s.append(',');
			int spec = bundle.get(i);
			s.append(spec % 2 == 0 ? '+' : '-').append(alphabet.featureNames.get(spec / 2));
		}
		return s.append(']').toString();
	}

	/**
	 * A smallest list of specs whose segments meet in exactly x, by iterative deepening: each
	 * segment outside x must be ruled out by some spec that holds all of x.
	 */
	static ArrayList<Integer> smallestBundle(BitSet x, BitSet segments, ArrayList<BitSet> specs) {
		ArrayList<Integer> candidates = new ArrayList<Integer>();
		for(int i = 0; i < specs.size(); i++) {
			BitSet d = (BitSet) x.clone();
			d.andNot(specs.get(i));
			if(d.isEmpty()) candidates.add(i);
		}
		BitSet rest = (BitSet) segments.clone();
		rest.andNot(x);
		ArrayList<Integer> bundle = new ArrayList<Integer>();
		for(int k = 0; !cover(rest, candidates, specs, k, bundle); k++);
		return bundle;
	}

	static boolean cover(BitSet rest, ArrayList<Integer> candidates, ArrayList<BitSet> specs, int k, ArrayList<Integer> bundle) {
		int t = rest.nextSetBit(0);
		if(t == -1) return true;
		if(k == 0) return false;
		for(int c : candidates) {
			if(specs.get(c).get(t)) continue;
			BitSet r = (BitSet) rest.clone();
			r.and(specs.get(c));
			bundle.add(c);
			if(cover(r, candidates, specs, k - 1, bundle)) return true;
			bundle.remove(bundle.size() - 1);
		}
		return false;
	}
}
