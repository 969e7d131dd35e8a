/*
 * Gaussian-prior penalty on a weight vector: the value is the summed squared distance of each
 * weight from MU, and first and second derivatives are supplied per weight. MU and SIGMA2 are set
 * by either constructor or by set, each of which also recomputes SIGMA as the square root of
 * SIGMA2. The two-argument gradient forms fill an array the caller passes in instead of allocating
 * one.
 */
package edu.jhu.maxent;

import java.util.Arrays;

/**
 * 	L2 regularization: prior is Gaussian
 * 
 */
public class L2Regularizer implements Regularizer {

	public double MU   = 0;
	public double SIGMA2 = 1;
	private double SIGMA = 1;

	public L2Regularizer() {
		MU     = 0;
		SIGMA2 = 1;
		SIGMA = Math.pow(SIGMA2, 0.5);
		System.out.println("l2 (Gaussian) regularizer: mu=" + MU + " sigma^2=" + SIGMA2);
	}

	public L2Regularizer(double mu, double sigma2) {
		MU     = mu;
		SIGMA2 = sigma2;
		SIGMA = Math.pow(SIGMA2, 0.5);
		System.out.println("l2 (Gaussian) regularizer: mu=" + MU + " sigma^2=" + SIGMA2);
	}
	
	public void set(double mu, double sigma2) {
		MU     = mu;
		SIGMA2 = sigma2;
		SIGMA = Math.pow(SIGMA2, 0.5);
		System.out.println("l2 (Gaussian) regularizer: mu=" + MU + " sigma^2=" + SIGMA2);
	}
	
    // Sum_j ((lambda_j - MU)**2)
	public double logValue(double[] w) {
		// Example with MU=0 and w={0,1,2,3,4,5}: 0+1+4+9+16+25 = 55. Negating every weight also
		// gives 55.
		double logVal = 0;
		
		for (int i = w.length-1; i >= 0; i--) {
			logVal += ((w[i]-MU) * (w[i]-MU));
		}

		return logVal;
	}
	
	
	
	// first derivative: 2*(lambda_j - MU)
	public double[] grad1(double[] w) {
		int len = w.length;
		double[] grad1 = new double[len]; 

		for (int i = len-1; i >= 0; i--) {
			// For w={0,1,2,3,4,5} and MU=0 this gives {0,2,4,6,8,10}.
			grad1[i] = 2*(w[i]-MU);
		}

		return grad1;
	}

	public double[] grad1(double[] w, double[] grad1) {
		int len = w.length;

		// The loop runs over w.length, so the output array must be at least as long as w; any
		// entries past that keep their old values.
		for (int i = len-1; i >= 0; i--) {
			grad1[i] = 2*(w[i]-MU);
		}

		return grad1;
	}


	// second derivative is 2 for every weight
	public double[] grad2(double[] w) {
		int len = w.length;
		double[] grad2 = new double[len]; 

		for (int i = len-1; i >= 0; i--) {
			grad2[i] = 2;
		}

		return grad2;
	}

	public double[] grad2(double[] w, double[] grad2) {
		// Here the length of grad2 drives the loop, because the second derivative is the constant
		// 2 whatever the weights are.
		for (int i = grad2.length-1; i >= 0; i--) {
			grad2[i] = 2;
		}

		return grad2;
	}

	public static void main(String[] args) throws Exception {
		
		L2Regularizer L2 = new L2Regularizer(0,1.);
		double[] w = new double[] {0.0, 1.0, 2.0, 3.0, 4.0, 5.0};
		System.out.println( L2.logValue(w) );
		System.out.println( Arrays.toString(L2.grad1(w)) );
		System.out.println( Arrays.toString(L2.grad2(w)) );
		
		w = new double[] {0.0, -1.0, -2.0, -3.0, -4.0, -5.0};
		System.out.println( L2.logValue(w) );
		System.out.println( Arrays.toString(L2.grad1(w)) );
		System.out.println( Arrays.toString(L2.grad2(w)) );
	}
}
