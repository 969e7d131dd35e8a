/*
 * Computes a weight-elimination log-prior over a weight vector and its gradient, so that it can
 * serve as a Regularizer. logValue and grad1 both derive c = sigma2²/sigma1² from the public
 * SIGMA1 and SIGMA2 fields on every call, so changing those fields after construction changes
 * every later result. Each term flattens toward -c as |w| grows, so a large weight never costs
 * more than c. A small weight costs about w²/sigma1².
 */
package edu.jhu.maxent;

import java.util.Arrays;

public class WeightEliminationRegularizer implements Regularizer {

    public double SIGMA1                  = 1.0;
    public double SIGMA2                  = 2.0;

    WeightEliminationRegularizer() {
	// The no-argument constructor keeps the field defaults, sigma1 = 1 and sigma2 = 2.
	System.out.println("Weight-elimination regularizer: sigma_1 = " + SIGMA1 + ", sigma_2 = " + SIGMA2);
    }
    WeightEliminationRegularizer(double sigma_1, double sigma_2) {
	SIGMA1 = sigma_1;
	SIGMA2 = sigma_2;
	System.out.println("Weight-elimination regularizer: sigma_1 = " + SIGMA1 + ", sigma_2 = " + SIGMA2);
    }

    /* ======================================================================
     *  Weight-elimination prior, with c = sigma_2^2 / sigma_1^2
     *  - Log Value: sum_i  [ -c * w_i^2 / (sigma_2^2 + w_i^2) ]
     *  - grad1:     -2 * c * sigma_2^2 * w_i / (sigma_2^2 + w_i^2)^2
     * ====================================================================== */

    public double logValue(double[] w) {
	double logVal = 0;
	// With sigma1 = 1 and sigma2 = 2, c = 4, so w = 2 gives the term -4·4/(4+4) = -2.
	double c = (SIGMA2*SIGMA2)/(SIGMA1*SIGMA1);
	for (int i=w.length-1; i>=0; i--)
	    logVal += -c*( (w[i]*w[i])/(SIGMA2*SIGMA2 + w[i]*w[i]) );
	return logVal;
    }

    public double[] grad1(double[] w) {
	int len = w.length;
	double[] grad1 = new double[len];
	double c = (SIGMA2*SIGMA2)/(SIGMA1*SIGMA1);
	// For that same w = 2, the gradient is -2·4·4·2/(8·8) = -1.
	for (int i=len-1; i>=0; i--)
	    grad1[i] = -2*c*SIGMA2*SIGMA2*( w[i]/((SIGMA2*SIGMA2 + w[i]*w[i])*(SIGMA2*SIGMA2 + w[i]*w[i])) );
	return grad1;
    }

    /**
     * Writes into the caller's array and returns it, so no new array is allocated; its length
     * comes from w, so grad1 must be at least that long.
     */
    public double[] grad1(double[] w, double[] grad1) {
	int len = w.length;
	double c = (SIGMA2*SIGMA2)/(SIGMA1*SIGMA1);
	for (int i=len-1; i>=0; i--)
	    grad1[i] = -2*c*SIGMA2*SIGMA2*( w[i]/((SIGMA2*SIGMA2 + w[i]*w[i])*(SIGMA2*SIGMA2 + w[i]*w[i])) );
	return grad1;
    }

    public double[] grad2(double[] w) {
	System.out.println("WeightEliminationRegularizer.grad2() not yet implemented");
	System.exit(1);
	return null;	
    }

    public double[] grad2(double[] w, double[] grad2) {
	System.out.println("WeightEliminationRegularizer.grad2() not yet implemented");
	System.exit(1);
	return null;	
    }

    public static void main(String[] args) throws Exception {
	// Prints the log-value and gradient for a sample vector, using the sigmas 1 and 2.
	double[] w = {0.5,1.0,2.0,3.0,4.0,5.0,6.0};
	WeightEliminationRegularizer WER = new WeightEliminationRegularizer(1.0, 2.0);
	System.out.println(WER.logValue(w));
	System.out.println(Arrays.toString(WER.grad1(w)));
    }

}
