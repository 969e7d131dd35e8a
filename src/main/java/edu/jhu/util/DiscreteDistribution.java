package edu.jhu.util;

import cern.jet.random.engine.MersenneTwister;

/**
 * Draws an index i with probability w[i] / sum(w).
 */
public class DiscreteDistribution {

	MersenneTwister mt = null;

	public DiscreteDistribution(MersenneTwister mt) { this.mt = mt; }

	public int nextInt(double[] w) {
		double sum = 0.0;
		for(double wi : w) sum += wi;
		double u = mt.nextDouble() * sum;
		for(int i = 0; i < w.length; i++) {
			u -= w[i];
			if(u < 0.0) return i;
		}
		// rounding left u at or just above 0: take the last index with any weight
		for(int i = w.length - 1; i > 0; i--)
			if(w[i] > 0.0) return i;
		return 0;
	}
}
