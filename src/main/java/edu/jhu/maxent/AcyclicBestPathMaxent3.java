/*
 * Computes, over an acyclic weighted machine whose transitions carry sparse vectors of constraint
 * violation counts, the total path weight and the unnormalized expected violation counts under a
 * log-linear model with weights lambda. init must run first: it gives each distinct weight an id
 * and sizes the reusable buffers. applyExpectationSemiring runs a backward pass in reverse
 * topological order for log beta. It then runs a forward pass for log alpha and the path mass per
 * weight, and spreads that mass over constraints. applyLogSemiring repeats only the backward pass
 * in negated log form. Both return objects held in fields that the next call overwrites.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.DagBestPath;
import edu.jhu.fsm.ExpectationSemiring;
import edu.jhu.fsm.ExpectationSemiringWeight;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.FSMQuick;
import edu.jhu.fsm.LexicographicSemiring;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.SparseLexicographicWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.Transitions;
import edu.jhu.fsm.Weight;
import edu.jhu.util.IntObjectIterator;
import edu.jhu.util.MathUtil;
import edu.jhu.util.SymbolTable;

import java.util.Arrays;

public class AcyclicBestPathMaxent3 extends BestPathMaxent {

	static final double NEG_INF = Double.NEGATIVE_INFINITY;
	static final double POS_INF = Double.POSITIVE_INFINITY;
	
	// efficient way to access the unique sparse constraint violation weight vectors
	SparseLexicographicWeight[] violationVectors = null;

	// buffers used in algorithm
	double[] logp = null, neglogp = null;
	/**
	 * Indexed by weight id: log of the summed weight of all complete paths through a transition
	 * carrying that weight, counting each such use; gammaSum holds the same values exponentiated.
	 */
	double[] loggammaSum = null, gammaSum = null;
	double[] logalpha = null, logbeta = null;
	double[] expectations = null;
	/**
	 * Reset templates copied over the working buffers at the start of each expectation call, so a
	 * call with a new lambda starts from empty sums rather than the previous results.
	 */
	double[] logalpha_init = null, logbeta_init = null, loggammaSum_init = null, expectations_init = null;
	/**
	 * Both passes take the first entry as the start state, and the order must put every
	 * transition's source before its destination.
	 */
	int[] topologicalOrder = null;
	int[] finalStates = null;
	
	int nStates = 0;
	int nConstraints = 0;
	int nViolationVectors = 0;
	Transition[][] transitions = null;	

	/**
	 * Returned by applyExpectationSemiring and reused on every call; after a call its pv points at
	 * the expectations buffer, so a caller that keeps or edits it sees the next call's values.
	 */
	ExpectationSemiringWeight expectationSemiringValue = new ExpectationSemiringWeight(0.0, new double[0]);
	RealWeight logSemiringValue = new RealWeight(0.0);

	// debugging
	static int verbosity = 0;
	
	/**
	 * Must run before either apply method; rerunning it with another machine reassigns the weight
	 * ids and reallocates every buffer.
	 */
	public void init(FSMQuick M, int nConstraints_) {
		topologicalOrder = M.topologicalOrder;
		finalStates = M.finals.toArray();

		nStates = topologicalOrder.length;
		nConstraints = nConstraints_;
		logalpha = new double[nStates];
		logbeta = new double[nStates];
		expectations = new double[nConstraints];

		if(verbosity > 8) {
			System.out.println(M);
			System.out.println(Arrays.toString(topologicalOrder));
		}
		
		// One slot per distinct weight key; ids 0 to n-1 are written onto the key objects so
		// transitions can index logp and the sums by t.weight.id.
		nViolationVectors = M.weightMap.keySet().size();

		violationVectors = new SparseLexicographicWeight[nViolationVectors];
		int id = 0;
		// get the unique weights (represented by sparse vectors of violation counts)
		for(Weight w : M.weightMap.keySet()) {
			violationVectors[id] = new SparseLexicographicWeight((LexicographicWeight) w);
			w.id = id;
			id++;
		}

		logp = new double[nViolationVectors];
		neglogp = new double[nViolationVectors];
		loggammaSum = new double[nViolationVectors];
		gammaSum = new double[nViolationVectors];

		logalpha_init = new double[nStates];
		Arrays.fill(logalpha_init, NEG_INF);
		logbeta_init = new double[nStates];
		Arrays.fill(logbeta_init, NEG_INF);
		loggammaSum_init = new double[nViolationVectors];
		Arrays.fill(loggammaSum_init, NEG_INF);
		expectations_init = new double[nConstraints];

		transitions = M.transitions;
	}

	public Object applyExpectationSemiring(FSMQuick M, double[] lambda) {
		// retrieve the log conditional prob for each transition weight
		for(int i=violationVectors.length-1; i>=0; i--)	logp[i] = setLogProb(violationVectors[i], lambda);

		if(verbosity > 5)
			System.out.println("logp");		
		if(verbosity > 8) {
			for(Weight w : M.weightMap.keySet()) System.out.println(w + " -> " + violationVectors[w.id] + " -> " + logp[w.id]);
		}

		Transition[] transitions_q = null;
		Transition t = null;
		int t_src = -1, t_dest = -1;

		// backward log(beta) calculation, beta is partial sums over paths from the state to the final state
		System.arraycopy(logbeta_init, 0, logbeta, 0, nStates);
		// A final state ends the empty suffix path, whose weight is 1, i.e. log 0; every other
		// state starts at zero mass, negative infinity.
		for(int qf : finalStates) logbeta[qf] = 0.0;

		// Reverse topological order means each destination's logbeta is complete before any source
		// reads it.
		for(int i=nStates-1; i>=0; i--) {
			int q = topologicalOrder[i];
			transitions_q = transitions[q];
			if(transitions_q != null) {
				for(int j=transitions_q.length-1; j>=0; j--) { 
					t = transitions_q[j];
					t_src = t.src;
					t_dest = t.dest;

					logbeta[t_src] = MathUtil.logSumExp(logbeta[t_src], logp[t.weight.id] + logbeta[t_dest]);
					if(verbosity > 8)
						System.out.println(t + " -> " + t.weight + " -> " + logp[t.weight.id] + " + " + logbeta[t_dest]);
					// Stops the process with a trace when the source's value is NaN or still
					// negative infinity, so a transition into a state with no path to a final
					// state ends the run if no live transition from the same source came first.
					if(Double.isNaN(logbeta[t_src]) || logbeta[t_src] == NEG_INF) { 
						System.out.println("AcyclicBestPathMaxent3: bad logbeta update");
						System.out.println(logp[t.weight.id] + " @ transition type " + t);
						System.out.println(logbeta[t_dest] + " @ dest state " + t.dest);
						System.out.println(logbeta[t_src] + " @ src state " + t.src);
						System.out.println("constraint weights: " + Arrays.toString(lambda));
						System.out.println(M);
						System.exit(1);
					}
				}
			}
		}
		
		if(verbosity > 5)
			System.out.println("logbeta");
		
		// forwards calculation of alpha and gamma*, where gamma*(t) = gamma(t) * p(t), p is state transition prob
		System.arraycopy(logalpha_init, 0, logalpha, 0, nStates);
		System.arraycopy(loggammaSum_init, 0, loggammaSum, 0, nViolationVectors);
		// The start state has alpha 1 (log 0); every other state begins at negative infinity and
		// is filled as its predecessors are visited.
		int q0 = topologicalOrder[0];
		logalpha[q0] = 0.0;

		for(int i=0; i<nStates; i++) {
			int q = topologicalOrder[i];
			transitions_q = transitions[q];
			if(transitions_q != null) {
				for(int j=transitions_q.length-1; j>=0; j--) { 
					t = transitions_q[j];
					t_src = t.src;
					t_dest = t.dest;
					double logalpha_plus_logp = logalpha[t_src] + logp[t.weight.id];
					logalpha[t_dest] = MathUtil.logSumExp(logalpha[t_dest], logalpha_plus_logp);
					// Adds alpha(src)·p(t)·beta(dest), the mass of complete paths through t, to
					// the bucket of t's weight, so transitions sharing a weight share one sum.
					loggammaSum[t.weight.id] = MathUtil.logSumExp(loggammaSum[t.weight.id], logalpha_plus_logp + logbeta[t_dest]);
				}
			}
		}

		if(verbosity > 5)
			System.out.println("logalpha");
		
		// calculate expectations
		System.arraycopy(expectations_init, 0, expectations, 0, nConstraints);
		double gammaSum_i = 0.0;
		SparseLexicographicWeight w = null;

		for(int i=violationVectors.length-1; i>=0; i--) {
			// Back to linear space; these sums are unnormalized, so the expectations are total
			// violation mass, not yet divided by the path total.
			gammaSum_i = Math.exp(loggammaSum[i]);
			gammaSum[i] = gammaSum_i;

			w = violationVectors[i];
			for(int j=w.len-1; j>=0; j--) {
				int k = w.indxs[j];
				// Each unit of path mass through weight i adds its violation count for constraint
				// k; e.g. mass 4 on a weight with 2 violations of k adds 8.
				expectations[k] += gammaSum_i * w.vals[j];
				if(Double.isNaN(expectations[k])) {
					// Raises the static verbosity for good and reruns once to print a full trace
					// before exiting.
					if(verbosity < 10) {
						verbosity = 10;
						applyExpectationSemiring(M, lambda);
					}
					System.exit(1);
				}
			}
		}

		if(verbosity > 5)
			System.out.println("gammaSum");
		
		// Beta at the start state is the total weight Z of all paths; dividing pv by it gives
		// expected counts, as main does.
		expectationSemiringValue.p = Math.exp(logbeta[q0]);
		expectationSemiringValue.pv = expectations;	
		if(verbosity > 6) {
			System.out.println("expectationSemiringValue = " + expectationSemiringValue +  " @ " + Arrays.toString(lambda));
			double[] E = Arrays.copyOf(expectationSemiringValue.pv, lambda.length);
			for(int i=0; i<lambda.length; i++) E[i] /= expectationSemiringValue.p;
			System.out.println("E = " + Arrays.toString(E) + " @ " + Arrays.toString(lambda));
		}		
		return expectationSemiringValue;
	}

	// calculate -log of the FST sum, parallel code to applyExpectationSemiring without gammaSum* and expectations
	public Object applyLogSemiring(FSMQuick M, double[] lambda) {
		// retrieve the log conditional prob for each transition weight
		for(int i=violationVectors.length-1; i>=0; i--)	neglogp[i] = -setLogProb(violationVectors[i], lambda);

		Transition[] transitions_q = null;
		Transition t = null;
		int t_src = -1, t_dest = -1;

		// backward -log(beta) calculation, beta is partial sums over paths from the state to the final state
		Arrays.fill(logbeta, POS_INF);
		for(int qf : finalStates) logbeta[qf] = 0.0;

		for(int i=nStates-1; i>=0; i--) {
			int q = topologicalOrder[i];
			transitions_q = transitions[q];
			if(transitions_q != null) {
				for(int j=transitions_q.length-1; j>=0; j--) { 
					t = transitions_q[j];
					t_src = t.src;
					t_dest = t.dest;
					// The first contribution is assigned directly instead of going through
					// logSumExp with an infinite argument.
					if(logbeta[t_src] == POS_INF) logbeta[t_src] = neglogp[t.weight.id] + logbeta[t_dest];
					else { 
						// Negate, combine with logSumExp, negate back: -log(e^-a + e^-b).
						logbeta[t_src] = -MathUtil.logSumExp(-logbeta[t_src], -(neglogp[t.weight.id] + logbeta[t_dest]));
					}
				}
			}
		}
		
		if(verbosity > 5)
			System.out.println("-log(beta): " + Arrays.toString(logbeta));

		// FST sum = -log(beta) at the start state q0
		int q0 = topologicalOrder[0];
		// Negative log of the total path weight; main recovers Z as exp of minus this value.
		logSemiringValue.value = logbeta[q0];

		return logSemiringValue;
	}

	// calculate the conditional log-prob for the vector, given (negative) lambda
	public double setLogProb(SparseLexicographicWeight w1, double[] lambda) {
		// default vector, has no constraint violations
		if(w1.vals == null) return 0.0;

		// otherwise calculate log-prob of the vector
		int v_i = 0;
		// Sums -lambda[k]*v over the nonzero entries; e.g. counts {1: 2} with lambda {0.5, 1.5}
		// give -3.0. Counts 1 to 3 are built by repeated addition, other counts by multiplication.
		double logp = 0.0;
		double neglambda_i = 0.0;
		for(int i=w1.len-1; i>=0; i--) {
			v_i = w1.vals[i];
			neglambda_i = -lambda[w1.indxs[i]];
			if(v_i == 1) logp += neglambda_i; 
			else if(v_i == 2) logp += neglambda_i + neglambda_i; 
			else if(v_i == 3) logp += neglambda_i + neglambda_i + neglambda_i;
			else logp += (neglambda_i * v_i);
		}
		return logp;
	}

	/**
	 * Builds a four-state chain with two parallel transitions per step (8 paths) over two
	 * constraints and checks this class against DagBestPath on it.
	 */
	public static void main(String[] args) throws Exception {
		FSM M = null;
		SymbolTable syms = new SymbolTable();

		M = new FSM(syms);
		int q0 = 0; M.addInitialState(q0); 
		int q1 = 1;
		int q2 = 2;
		int qf = 3; M.addFinalState(qf);

		LexicographicWeight w00 = new LexicographicWeight(new int[] {0, 0});
		LexicographicWeight w01 = new LexicographicWeight(new int[] {0, 1});
		LexicographicWeight w10 = new LexicographicWeight(new int[] {1, 0});
		LexicographicWeight w11 = new LexicographicWeight(new int[] {1, 1});

		int epsilon = -1;
		M.addTransition(new Transition(q0, 0, epsilon, w00, q1));
		M.addTransition(new Transition(q0, 1, epsilon, w01, q1));

		M.addTransition(new Transition(q1, 0, epsilon, w10, q2));
		M.addTransition(new Transition(q1, 1, epsilon, w11, q2));
		
		M.addTransition(new Transition(q2, 0, epsilon, w01, qf));
		M.addTransition(new Transition(q2, 1, epsilon, w01, qf));
		
		System.out.println("M:\n" + M);

		FSMQuick Mquick = new FSMQuick(M, new LexicographicSemiring(2));
		// Each transition weight is replaced by a sparse version of itself before init.
		for(int q : Mquick.topologicalOrder) {
			if(Mquick.transitions[q] != null) {
				for(Transition t : Mquick.transitions[q]) 
					t.weight = new SparseLexicographicWeight((LexicographicWeight) t.weight);
			}
		}
		
		System.out.println("Mquick:\n" + Mquick);
		
		AcyclicBestPathMaxent3 ABP = new AcyclicBestPathMaxent3(); 
		ABP.init(Mquick, 2);
		// With lambda all zero every transition log-prob is 0, so each path weighs 1 and p = 8.
		// Constraint 0 is violated once on every path and constraint 1 on average 0.5 + 0.5 + 1
		// times, giving expected counts [1, 2].
		double[] lambda = new double[] { 0.0, 0.0 };
		ExpectationSemiringWeight esw = (ExpectationSemiringWeight) ABP.applyExpectationSemiring(Mquick, lambda);
		System.out.println("logp = " + Arrays.toString(ABP.logp));
		System.out.println("expectation semiring weight = " + esw);
		// normalize to expectations (the sums above are unnormalized)
		double[] expect = esw.pv;
		// Dividing in place also rewrites ABP's expectations buffer, since pv aliases it.
		for(int i=0; i<expect.length; i++) expect[i] /= esw.p;
		System.out.println("expected counts = " + Arrays.toString(expect));
		RealWeight rw = (RealWeight) ABP.applyLogSemiring(Mquick, lambda);
		System.out.println("neglogp = " + Arrays.toString(ABP.neglogp));
		System.out.println("log semiring weight = " + Math.exp(-rw.value));
		// check expectations against DagBestPath
		IntObjectIterator<Transitions> transIter = M.transitions.iterator();
		while(transIter.hasNext()) {
			transIter.next();
			// Rewraps the original machine's weights as expectation-semiring weights under the
			// same lambda for the independent DagBestPath computation.
			for(Transition t : transIter.value()) t.weight = new ExpectationSemiringWeight(lambda, ((LexicographicWeight) t.weight).value );
		}
		ExpectationSemiringWeight esw2 = (ExpectationSemiringWeight) DagBestPath.apply(M, new ExpectationSemiring(2));
		// normalize to expectations (the sums above are unnormalized)
		double[] expect2 = esw2.pv;
		for(int i=0; i<expect2.length; i++) expect2[i] /= esw2.p;
		System.out.println("expectation semiring weight from DagBestPath = " + esw2);
		System.out.println("expected counts = " + Arrays.toString(expect2));
	}
}
