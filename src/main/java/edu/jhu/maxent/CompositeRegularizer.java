/*
 * Combines several regularizers into one weighted sum: the value, first-derivative and
 * second-derivative vectors are each the coef-weighted sum of the parts' results. The two-argument
 * gradient methods zero and fill a caller buffer instead of allocating.
 */
package edu.jhu.maxent;

import java.util.Arrays;

public class CompositeRegularizer implements Regularizer {
	
	Regularizer[] reg = null;
	double[] coef = null;
	/**
	 * Taken from reg, so coef must have at least as many entries.
	 */
	int N = 0;
	
	public CompositeRegularizer(Regularizer[] reg, double[] coef) {
		this.reg = reg;
		this.coef = coef;
		N = reg.length;
	}
	
	public double logValue(double[] w) {
		double logVal = 0.0;
		for(int i=0; i<N; i++) logVal += coef[i] * reg[i].logValue(w);
		return logVal;
	}
	
	public double[] grad1(double[] w) {
		int M = w.length;
		double[] grad1 = new double[M];
		double[] grad1i = null;
		for(int i=0; i<N; i++) {
			grad1i = reg[i].grad1(w);
			// Each part's gradient must be at least as long as w; e.g. coefficients {1, 0.5} with
			// part gradients {2} and {4} give {4}.
			for(int j=0; j<M; j++) grad1[j] += coef[i] * grad1i[j];
		}
		return grad1;
	}
	
	public double[] grad1(double[] w, double[] grad1) {
		// Zeroed first because the loop accumulates into it.
		Arrays.fill(grad1, 0.0);
		int M = w.length;
		double[] grad1i = null;
		for(int i=0; i<N; i++) {
			grad1i = reg[i].grad1(w);
			for(int j=0; j<M; j++) grad1[j] += coef[i] * grad1i[j];
		}
		return grad1;
	}

	public double[] grad2(double[] w) {
		int M = w.length;
		double[] grad2 = new double[M];
		double[] grad2i = null;
		for(int i=0; i<N; i++) {
			grad2i = reg[i].grad2(w);
			for(int j=0; j<M; j++) grad2[j] += coef[i] * grad2i[j];
		}
		return grad2;
	}

	public double[] grad2(double[] w, double[] grad2) {
		Arrays.fill(grad2, 0.0);		
		int M = w.length;
		double[] grad2i = null;
		for(int i=0; i<N; i++) {
			grad2i = reg[i].grad2(w);
			for(int j=0; j<M; j++) grad2[j] += coef[i] * grad2i[j];
		}
		return grad2;
	}	
}
