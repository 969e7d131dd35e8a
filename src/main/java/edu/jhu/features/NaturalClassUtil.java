package edu.jhu.features;

import edu.jhu.util.SymbolTable;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Natural classes as text: "[+f,-g]" (a feature bundle), "[]" (all segments), "[^+f,-g]" (the
 * complement of a bundle), and constraint patterns "*[+f][-g,+h]".
 */
public class NaturalClassUtil {

	/**
	 * The class of proj whose segments are those picked out by the bundle s: "[+f,-g]", "+f,-g" or
	 * "[+f,-g" (a piece of a constraint name split on "]"); "[]", "[" or "" is all segments, and a
	 * leading "^" takes the complement within the projection. Null when proj has no such class or
	 * a feature is unknown.
	 */
	public static NaturalClass fromString(Projection proj, String s) {
		s = s.trim();
		if(s.startsWith("[")) s = s.substring(1);
		if(s.endsWith("]")) s = s.substring(0, s.length() - 1);
		boolean complement = s.startsWith("^");
		if(complement) s = s.substring(1);

		Alphabet alphabet = proj.getAlphabet();
		BitSet segs = (BitSet) proj.segmentMask.clone();
		for(String spec : s.split(",")) {
			spec = spec.trim();
			if(spec.isEmpty()) continue;
			char value = spec.charAt(0);
			int f = alphabet.featureNames.indexOf(spec.substring(1));
			if(f < 0 || (value != '+' && value != '-')) return null;
			segs.and(NaturalClasses.featureSegs(alphabet, proj.segmentMask, f, value == '+' ? 1 : -1));
		}
		if(complement) {
			BitSet rest = (BitSet) proj.segmentMask.clone();
			rest.andNot(segs);
			segs = rest;
		}
		return proj.naturalClasses.get(segs);
	}

	public static NaturalClass[] fromString(Projection proj, String[] s) {
		NaturalClass[] pattern = new NaturalClass[s.length];
		for(int i = 0; i < s.length; i++) pattern[i] = fromString(proj, s[i]);
		return pattern;
	}

	public static String toString(Projection proj, NaturalClass nc) {
		return nc.name;
	}

	// the constraint name: "*" followed by the class names
	public static String toString(Projection proj, NaturalClass[] pattern) {
		StringBuilder s = new StringBuilder("*");
		for(NaturalClass nc : pattern) s.append(nc.name);
		return s.toString();
	}

	// "(3|5|7)": the segment ids
	public static String toRegExp(NaturalClass nc) {
		return join(nc, null);
	}

	// "(m|n|a~)": the segment names
	public static String toSymRegExp(SymbolTable syms, NaturalClass nc) {
		return join(nc, syms);
	}

	static String join(NaturalClass nc, SymbolTable syms) {
		ArrayList<String> parts = new ArrayList<String>();
		for(int s = nc.segs.nextSetBit(0); s != -1; s = nc.segs.nextSetBit(s + 1))
			parts.add(syms == null ? Integer.toString(s) : syms.get(s));
		return "(" + String.join("|", parts) + ")";
	}
}
