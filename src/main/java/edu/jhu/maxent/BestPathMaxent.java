/*
 * Contract for path-sum engines: init once per machine, then call either apply method with lambda;
 * setLogProb scores one violation vector.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.FSMQuick;
import edu.jhu.fsm.SparseLexicographicWeight;

public abstract class BestPathMaxent {

	public abstract void init(FSMQuick M, int nConstraints_);

	public abstract Object applyExpectationSemiring(FSMQuick M, double[] lambda);

	public abstract Object applyLogSemiring(FSMQuick M, double[] lambda);
		
	public abstract double setLogProb(SparseLexicographicWeight w, double[] lambda);	
}
