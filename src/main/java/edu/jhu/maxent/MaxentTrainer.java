/*
 * Fits a MaxentModel's weights by handing the model to a PAL multivariate minimiser, with both
 * tolerances set to 1e-7. Because useGradient is true, both constructors build a
 * ConjugateGradientSearch. The no-argument constructor fixes the step at 0.25 and the function
 * limits at 500. The four-argument constructor takes these values from the caller. apply starts
 * from all-ones weights or from a copy of the given weights, optimises, and writes the result back
 * to the model.
 */
package edu.jhu.maxent;

import java.util.Arrays;

import pal.math.ConjugateDirectionSearch;
import pal.math.ConjugateGradientSearch;
import pal.math.MultivariateMinimum;

public class MaxentTrainer {
    MultivariateMinimum optimizer = null;
    double MIN = Double.MIN_VALUE;
    double TOL = 1e-7;
    boolean useGradient = true;
    boolean gradientDescent = false;

    public MaxentTrainer() {
        if (useGradient) {
            optimizer = new ConjugateGradientSearch(2);
            ((ConjugateGradientSearch) optimizer).defaultStep = 0.25;
            optimizer.maxFun = 500;
            optimizer.numFuncStops = 500;
            ((ConjugateGradientSearch) optimizer).prin = 0;
        } else {
            optimizer = new ConjugateDirectionSearch();
            ((ConjugateDirectionSearch) optimizer).step = 0.25;
            optimizer.maxFun = 500;
            optimizer.numFuncStops = 500;
            ((ConjugateDirectionSearch) optimizer).prin = 0;
        }
    }

    public MaxentTrainer(double defaultStep, int maxFun, int numFuncStops, int prin) {
	// Field initialisers run before the constructor body, so useGradient is already true here.
	if (useGradient) {
	    optimizer = new ConjugateGradientSearch(2);
	    ((ConjugateGradientSearch)optimizer).defaultStep = defaultStep;
	    optimizer.maxFun = maxFun;
	    optimizer.numFuncStops = numFuncStops;
	    ((ConjugateGradientSearch)optimizer).prin = prin;
	} else {
	    optimizer = new ConjugateDirectionSearch();
	    ((ConjugateDirectionSearch)optimizer).step = 0.25;
	    optimizer.maxFun = 500;
	    optimizer.numFuncStops = 500;
	    ((ConjugateDirectionSearch)optimizer).prin = prin;
	}
    }
	
    public void apply(MaxentModel model) {
        apply(model, null);
    }

    public void apply(MaxentModel model, double[] initialWeights) {
        double[] w = new double[model.getNumArguments()];
        if (initialWeights == null) {
            Arrays.fill(w, 1.0);
        } else {
            // Only the first getNumArguments() entries are copied, and an initialWeights array
            // shorter than that makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(initialWeights, 0, w, 0, w.length);
        }
        // The model is set to the starting point before the optimizer's first evaluation.
        model.setWeights(w);
        optimizer.optimize(model, w, TOL, TOL, null);
        // The optimizer updates w in place, and this call leaves the model holding that final
        // point, whatever weights it last evaluated.
        model.setWeights(w);
    }
}
