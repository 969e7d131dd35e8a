package edu.jhu.maxent;

import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;

/**
 * Returns (observed - expected) counts for a given constraint
 * @see ConstraintEvaluator#apply(Constraint C)
 */
public class ObservedMinusExpectedConstraintEvaluator extends ConstraintEvaluator {
    Projection proj = null;
    double FLOOR = -1.0;
    public double observedLessThanExpectedCount = 0.0;
    public double evaluatedConstraintCount = 0.0;

    @Override
    public double floor() {
        return FLOOR;
    }

    @Override
    public double apply(Constraint C) {
        double observed = C.evaluate(C.proj.corpus, C.proj.corpusIndexer) * Maxent.scale;
        double expected = C.evaluate(C.proj.sample, C.proj.sampleIndexer) * Maxent.scale;
        // Rescales the sample count to corpus size so the two counts are comparable. For example,
        // 4 in a sample of 200 with a corpus of 1000 becomes 20.
        expected = (expected / C.proj.sample.size) * C.proj.corpus.size;
        evaluatedConstraintCount++;
        // Both counters build up across calls on this instance and are never reset here.
        if (observed < expected)
            observedLessThanExpectedCount++;
        return (observed - expected);
    }

    /**
     * Returns observations-expectations for a given constraint, given the constraint's observation frequency and expectation frequency.
     */
    @Override
    public double apply(Constraint C, double observedPerForm, double expectedPerForm) {
        // Multiplies per-form frequencies by corpus size, so both values are counts at corpus
        // scale.
        double observed = observedPerForm * C.proj.corpus.size * Maxent.scale;
        double expected = expectedPerForm * C.proj.corpus.size * Maxent.scale;
        return (observed - expected);
    }
	
    /**
     * Returns observations-expectations for a given set of observations and expectations
     */
    @Override
    public double apply(Projection proj, ArrayList<IntTrieNode> dataMatches, ArrayList<IntTrieNode> sampleMatches) {
        // Both per-form rates are scaled to corpus size. Maxent.scale is not applied here.
        double observed = Constraint.observedPerForm(proj.corpus, dataMatches) * proj.corpus.size;
        double expected = Constraint.observedPerForm(proj.sample, sampleMatches) * proj.corpus.size;
        return (observed - expected);		
    }

    @Override
    public double bound(Constraint C) {
        // Treats observed as zero, so the result is minus the scaled expected count.
        double observed = 0;
        double expected = C.evaluate(C.proj.sample,C.proj.sampleIndexer)*Maxent.scale;
        expected = (expected/C.proj.sample.size)*C.proj.corpus.size;
        return (observed - expected);
    }
	
    @Override
    public int compare(double a, double b) {
	// A larger difference compares as greater.
	if ( a < b )
	    return -1;
	if ( a > b )
	    return 1;
	return 0;
    }
}
