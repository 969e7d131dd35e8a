/*
 * Scores a constraint by a smoothed ratio of its observed count in the corpus to its expected
 * count, where sample counts are rescaled to corpus size. Adding SMOOTH (1.0) to both sides keeps
 * the ratio finite when the expected count is zero. floor supplies 0.33 as the threshold value.
 * compare orders scores ascending. bound gives the score a constraint would get with no observed
 * occurrences.
 */
package edu.jhu.maxent;

import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;

/**
 * Returns the smoothed ratio (observed / expected) for a given constraint
 * @see ConstraintEvaluator#apply(Constraint C)
 */
public class ObservedOverExpectedConstraintEvaluator extends ConstraintEvaluator {
    public Projection proj = null;
    public double FLOOR = 0.33;
    public double SMOOTH = 1.0;

    @Override
    public double floor() {
	return FLOOR;
    }

    @Override
    public double apply(Constraint C) {
        double observed = C.evaluate(C.proj.corpus, C.proj.corpusIndexer)*Maxent.scale;
        double expected = C.evaluate(C.proj.sample, C.proj.sampleIndexer)*Maxent.scale;
        // The rescaling uses the static Maxent.sample and Maxent.corpus sizes. Example: 4 sample
        // hits, with a sample size of 1000 and a corpus size of 500, give an expected count of 2
        // (times scale).
        expected = (expected/Maxent.sample.size)*Maxent.corpus.size;	
        // Example: observed 3 and expected 2 give 4/3 ≈ 1.33, while observed 0 and expected 0 give
        // 1.
        return ( (observed + SMOOTH)/(expected + SMOOTH) );
    }

    @Override
    public double apply(Constraint C, double observedPerForm, double expectedPerForm) {
        // Both per-form rates are multiplied by the corpus size, so the two counts are on the same
        // corpus scale before the ratio is taken.
        double observed = observedPerForm*C.proj.corpus.size*Maxent.scale;
        double expected = expectedPerForm*C.proj.corpus.size*Maxent.scale;
        return ( (observed + SMOOTH)/(expected + SMOOTH) );	
    }

    @Override
    public double apply(Projection proj, ArrayList<IntTrieNode> dataMatches, ArrayList<IntTrieNode> sampleMatches) {
        double observed = Constraint.observedPerForm(proj.corpus, dataMatches)*proj.corpus.size*Maxent.scale;
        double expected = Constraint.observedPerForm(proj.sample, sampleMatches)*proj.corpus.size*Maxent.scale;
        return ( (observed + SMOOTH)/(expected + SMOOTH) );		
    }

    @Override
    public double bound(Constraint C) {
        double observed = 0;
        // With observed fixed at 0, the result is SMOOTH/(expected+SMOOTH), which falls as the
        // expected count grows.
        double expected = C.evaluate(C.proj.sample,C.proj.sampleIndexer)*Maxent.scale;
        expected = expected/Maxent.sample.size*Maxent.corpus.size;
        return ( (observed + SMOOTH)/(expected + SMOOTH) );	
    }

    @Override
    public int compare(double a, double b) {
        // NaN compares neither less nor greater, so any comparison with NaN returns 0.
        if ( a < b )
            return -1;
        if ( a > b )
            return 1;
        return 0;
    }
}
