package edu.jhu.maxent;

/**
 * 	L1 regularization: prior is Laplace
 *
 */
public class L1Regularizer implements Regularizer {

	L1Regularizer() {
		System.out.println("l1 (Laplace) regularizer");
	}
	
	// sum of the weights
	public double logValue(double[] w) {		
		double logVal = 0;
		
		for (int i = w.length-1; i >= 0; i--) {
			logVal += (w[i]);
		}

		return logVal;
	}
	
	
	// first derivative is 1 for every weight
	public double[] grad1(double[] w) {
		int len = w.length;
		double[] grad1 = new double[len]; 

		for (int i = len-1; i >= 0; i--) {
				grad1[i] = 1;
		}

		return grad1;
	}

	/**
	 * Fills the given array in place and returns it. Its length, not w's, decides how many entries
	 * are set.
	 */
	public double[] grad1(double[] w, double[] grad1) {
		for (int i = grad1.length-1; i >= 0; i--) {
			grad1[i] = 1;
		}

		return grad1;
	}

	// second derivative is 0 for every weight
	public double[] grad2(double[] w) {
		int len = w.length;
		double[] grad2 = new double[len]; 

		for (int i = len-1; i >= 0; i--) {
			grad2[i] = 0;
		}

		return grad2;
	}

	/**
	 * Fills the given array in place, with its own length as the bound.
	 */
	public double[] grad2(double[] w, double[] grad2) {
		for (int i = grad2.length-1; i >= 0; i--) {
			grad2[i] = 0;
		}

		return grad2;
	}
}
