/*
 * Declares a regularizer over a weight vector: its log value and its first and second gradients.
 */
package edu.jhu.maxent;

public interface Regularizer {

	//
	// required methods
	//

	double logValue(double[] w);
	
	double[] grad1(double[] w);
	
	double[] grad1(double[] w, double[] grad1);
	
	double[] grad2(double[] w);

	double[] grad2(double[] w, double[] grad2);
	
}
