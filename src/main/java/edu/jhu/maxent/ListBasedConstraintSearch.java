/*
 * Scores each constraint in a private copy of a candidate list with a ConstraintEvaluator and
 * returns the one the evaluator ranks best, printing one table row per candidate. Every candidate
 * is rebound to this search's projection before it is scored.
 */
package edu.jhu.maxent;

import edu.jhu.features.Projection;

import java.util.LinkedList;

/**
 * ListBasedConstraintSearch finds the specific constraint in L with the best gain according to the evaluator.
 */
public class ListBasedConstraintSearch {

	Projection          proj        = null;
	ConstraintEvaluator evaluator   = null;
	LinkedList<Constraint> L        = new LinkedList<Constraint>();
	Constraint          bestConstraint = null;
	double              bestValue   = 0.0;

	ListBasedConstraintSearch(Projection proj, ConstraintEvaluator evaluator, LinkedList<Constraint> L) {
		this.proj      = proj;
		this.evaluator = evaluator;
		this.L.clear();
		this.L.addAll(L);
		System.out.println(L);
	}

	public Constraint apply() {

		if (L.isEmpty()) return null;

		System.out.println("Searching for a new constraint ...");
		System.out.println("constraint\tobserved\texpected\tgain");
		double value;
		bestConstraint = null;
		// Starting from the evaluator's floor means a candidate wins only if compare returns -1
		// against the current best. Ties keep the earlier candidate, and null is returned if none
		// qualifies.
		bestValue      = evaluator.floor();

		for (Constraint C : L) {

			C.proj = proj;

			double observed = C.evaluate(proj.corpus, proj.corpusIndexer) * Maxent.scale;
			// Observed and expected are only printed. The sample count is divided by sample size
			// and multiplied by corpus size, so both columns are on the corpus scale.
			double expected = C.evaluate(proj.sample, proj.sampleIndexer) / proj.sample.size * this.proj.corpus.size * Maxent.scale;
			value = evaluator.apply(C);

			if (evaluator.compare(value, bestValue) == -1) {
				bestConstraint = C;
				bestValue      = value;
			}

			System.out.println( C + "\t" + observed + "\t" + expected + "\t" + value );
		}

		return bestConstraint;
	}

	/**
	 * Drops C from this search's copy so later apply calls skip it; the list passed to the
	 * constructor is not changed.
	 */
	public boolean remove(Constraint C) {
		return this.L.remove(C);
	}

}
