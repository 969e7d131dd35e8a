/*
 * Measures how constraints interact by comparing expected constraint values under several
 * weightings. It first uses all-zero weights, then trains on all unclamped constraints. It then
 * retrains with each unclamped constraint left out, and with each pair left out. Each run prints a
 * labeled row of expectations as it finishes, and all rows are printed again at the end.
 */
package edu.jhu.maxent;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Runs a series of submodel selections computing the marginal effects of 
 * individual constraints on each other.
 */
public class ExpectedValueAnalysis {
    static MaxentSubmodel   submodel    = null;
    /**
     * One trainer and one submodel slot are shared by every run, so apply() and getExpected()
     * overwrite each other's submodel.
     */
    static MaxentTrainer    trainer     = new MaxentTrainer();

    
    public static void apply(MaxentModel model, boolean[] unclamped) {        
        LinkedList<String> results = new LinkedList<String>();
        String result = null;
        
        // Get the (null) model's expectation over the full grammar
        int nConstraints = model.constraintList.size();
        // A fresh double array is all zeros, so every constraint weight is zero for the null row.
        double[] lambdaNull = new double[nConstraints];
        model.setWeights(lambdaNull);
        // Copying fixes this row before later training runs change the model's expectations.
        double[] expectedNull = Arrays.copyOf(model.getExpected(), nConstraints);
        result = "(null)\t" + Arrays.toString(expectedNull);
        System.out.println(result);
        results.add(result);

        // Get the full model's expectation over the full grammar
        boolean[] subset = new boolean[nConstraints];
        // The subset starts as the unclamped mask, so clamped constraints never enter any
        // submodel.
        System.arraycopy(unclamped, 0, subset, 0, nConstraints);
        submodel = new MaxentSubmodel(model, subset);
        trainer.apply(submodel);
        double[] expectedAll = Arrays.copyOf(model.getExpected(), nConstraints);
        result = "(unclamped)\t" + Arrays.toString(expectedAll);
        System.out.println(result);
        results.add(result);

        // Run the single-constraint ablation series
        double[] expectedi = null;
        // Each unclamped constraint i gets one run with only i removed; clamped indices are
        // skipped.
        for (int i=0; i < nConstraints; ++i) {
            if (!unclamped[i]) continue;

            System.arraycopy(unclamped, 0, subset, 0, nConstraints);
            subset[i] = false;
            expectedi = getExpected(model, subset);
            result = "(" + i + ")\t" + Arrays.toString(expectedi);
            System.out.println(result);
            results.add(result);
        }
        
        // Doubleton ablation series
        double[] expectedij = null;
        // Only j > i is visited, so each unordered pair of unclamped constraints is tried once;
        // for example, 3 unclamped constraints give 3 pair runs.
        for (int i=0; i < nConstraints; ++i) {
            if (! unclamped[i]) continue;
            for (int j=i+1; j < nConstraints; ++j) {
                if (! unclamped[j]) continue;

                System.arraycopy(unclamped, 0, subset, 0, nConstraints);
                subset[i] = false; subset[j] = false;
                expectedij = getExpected(model,  subset);
                result = "(" + i + ";" + j + ")\t" + Arrays.toString(expectedij);
                System.out.println(result);
                results.add(result);
            }
        }
        
        // Print aggregate results
        for (String resulti: results) {
            System.out.println(resulti);
        }
    }
    
    /**
     * Trains a submodel on the given subset and returns a copy of the full model's expectations,
     * one entry per constraint.
     */
    public static double[] getExpected(MaxentModel model, boolean[] subset) {
        submodel = new MaxentSubmodel(model, subset);
        trainer.apply(submodel);
        return Arrays.copyOf(model.getExpected(), subset.length);
    }
}
