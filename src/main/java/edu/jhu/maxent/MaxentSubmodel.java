/*
 * Wraps another MaxentModel so that only the weights whose flag is set in a boolean mask reach it,
 * with all other weights forced to zero. It serves as an MFWithGradient for an optimizer.
 * Gradients come from the wrapped model, computed on the masked weights. The argument count and
 * data log-probability are passed straight through from the wrapped model. The mask's length sets
 * the length of lambda, and setWeights and computeGradient read w and grad only up to that length.
 */
package edu.jhu.maxent;

import java.util.Arrays;

import pal.math.MFWithGradient;
import pal.math.OrthogonalHints;

public class MaxentSubmodel extends MaxentModel implements MFWithGradient {
    MaxentModel model = null;
    boolean[] constraintSubset = null;

    public MaxentSubmodel(MaxentModel model, boolean[] constraintSubset) {
	this.model = model;
	// Copying the mask means later changes to the caller's array do not alter which weights are
	// active.
	this.constraintSubset = Arrays.copyOf(constraintSubset,constraintSubset.length);
	this.lambda = new double[constraintSubset.length];
    }

    @Override
    public void setWeights(double[] w) {
	// Example: mask {true,false,true} and w {0.5,2,1} give lambda {0.5,0,1}. The same lambda array
	// is reused and handed to the wrapped model on every call.
	for ( int i=lambda.length-1; i>=0; i-- ) {
	    if ( constraintSubset[i] ) {
		lambda[i] = w[i];
	    }
	    else {
		lambda[i] = 0;
	    }
	}
	model.setWeights(lambda);
    }

    @Override
    public double getDataPlog() {
	return model.getDataPlog();
    }

    /* (non-Javadoc)
     * @see edu.jhu.maxent.MaxentModel#getNumArguments()
     */
    @Override
    public int getNumArguments() {
	return model.getNumArguments();
    }

    /* (non-Javadoc)
     * @see edu.jhu.maxent.MaxentModel#getLowerBound(int)
     */
    @Override
    public double getLowerBound(int arg) {
	return WEIGHT_LOWER_BOUND;
    }

    /* (non-Javadoc)
     * @see edu.jhu.maxent.MaxentModel#getUpperBound(int)
     */
    @Override
    public double getUpperBound(int arg) {
	return WEIGHT_UPPER_BOUND;
    }

    /* (non-Javadoc)
     * @see pal.math.MFWithGradient#getOrthogonalHints()
     */
    @Override
    public OrthogonalHints getOrthogonalHints() {
	return null;
    }

    @Override
    public double evaluate(double[] w) {
	return 0;
    }

    @Override
    public double evaluate(double[] w, double[] grad) {
	computeGradient(w,grad);
	return 0;
    }

    /* (non-Javadoc)
     * @see pal.math.MFWithGradient#computeGradient(double[], double[])
     */
    @Override
    public void computeGradient(double[] w, double[] grad) {
	// The masked weights must be installed in the wrapped model before it computes the gradient at
	// them.
	setWeights(w);
	model.computeGradient(lambda,grad);
	for ( int i=0; i<lambda.length; i++ ) {
	    if ( !constraintSubset[i] ) {
		// Masked positions get a constant 100.0, replacing whatever the wrapped model wrote there.
		grad[i] = 100.0;
	    }
	}
    }
}
