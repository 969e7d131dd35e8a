package edu.jhu.fsm;

/**
 * Combines the weights of an intersection of a constraint machine (machine 1) with eval (machine
 * 2): eval's violation vector followed by the constraint's, so the vector grows in constraint
 * order. A null weight is an empty vector; two nulls give null.
 */
public class WeightFactory_MIntersect extends WeightFactory {

	public Weight apply(Weight w1, Weight w2) {
		if (w1 == null && w2 == null) return null;
		int[] v1 = (w1 == null ? new int[0] : ((LexicographicWeight) w1).value);
		int[] v2 = (w2 == null ? new int[0] : ((LexicographicWeight) w2).value);
		int[] v = new int[v2.length + v1.length];
		System.arraycopy(v2, 0, v, 0, v2.length);
		System.arraycopy(v1, 0, v, v2.length, v1.length);
		return new LexicographicWeight(v);
	}
}
