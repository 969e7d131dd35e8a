/*
 * Computes, for an acyclic machine whose transitions carry sparse violation vectors, the expected
 * violation count of each constraint under log-linear weights lambda, and the negative log of the
 * total path mass. init must run first: it caches the machine's topological order, depth layers,
 * final states and transitions, gives each distinct weight an id, and allocates arrays that are
 * reused on later calls. applyExpectationSemiring scores each vector, runs a scaled
 * forward-backward pass over the depth layers, normalizes transition posteriors within each depth,
 * and sums them per vector into constraint expectations. applyLogSemiring runs only a backward
 * pass in negated log space. Both return objects held in fields that the next call overwrites.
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

public class TrellisBestPathMaxent extends BestPathMaxent {

	final static double NEG_INF = Double.NEGATIVE_INFINITY;
	final static double POS_INF = Double.POSITIVE_INFINITY;

	/**
	 * Indexed by the id that init writes into each weight; logp, neglogp and gammaSum share this
	 * index, and transitions reach their entry through t.weight.id.
	 */
	SparseLexicographicWeight[] violationVectors = null;
	double[] logp = null;	
	double[] neglogp = null;
	
	double[] gammaSum = null;
	double[] logalpha = null;
	double[] logbeta = null;
	double[] expectations = null;

	double[] logalpha_init = null;
	double[] logbeta_init = null;
	double[] gammaSum_init = null;
	double[] expectations_init = null;
	
	int[] topologicalOrder = null;
	/**
	 * stateDepth[d] lists the states at depth d; the per-layer scaling and normalization below
	 * rely on transitions leaving layer d landing in layer d+1.
	 */
	int[][] stateDepth = null;
	int[] finalStates = null;
	int q0 = -1;
	int nStates = 0;
	int nConstraints = 0;
	int nViolationVectors = 0;

	Transition[][] transitions = null;
	
	// semiring values
	ExpectationSemiringWeight expectationSemiringValue = new ExpectationSemiringWeight(0.0, new double[0]);
	RealWeight logSemiringValue= new RealWeight(0.0);
	
	int verbosity = 0;

	@Override
	public void init(FSMQuick M, int nConstraints_) {
		
		// this initialization keeps several large double[] arrays in
		//   memory and reuses them across calls
		
		topologicalOrder = M.topologicalOrder;
		stateDepth = M.stateDepth;
		q0 = topologicalOrder[0];
		finalStates = M.finals.toArray();
		nStates = topologicalOrder.length;
		nConstraints = nConstraints_;
		
		logalpha = new double[nStates];
		logbeta = new double[nStates];
		expectations = new double[nConstraints];
		
		// debugging stuff
		if ( verbosity > 8 ) {
			System.out.println(M);
			System.out.println(Arrays.toString(topologicalOrder));
		}

		// Each distinct weight key gets a consecutive id from 0 to nViolationVectors-1, stored on
		// the weight object itself so transitions can index the per-vector arrays directly.
		nViolationVectors = M.weightMap.keySet().size();
		violationVectors = new SparseLexicographicWeight[nViolationVectors];
		
		int id = 0;
		for ( Weight w : M.weightMap.keySet() ) {
			violationVectors[id] = new SparseLexicographicWeight((LexicographicWeight) w);
			w.id = id;
			id++;
		}
		
		logp = new double[nViolationVectors];
		neglogp = new double[nViolationVectors];
		
		gammaSum = new double[nViolationVectors];

		// Template arrays are copied over the working arrays at the start of each pass instead of
		// reallocating; NEG_INF is log 0, meaning no mass has arrived yet.
		logalpha_init = new double[nStates];
		Arrays.fill(logalpha_init, NEG_INF);
		
		logbeta_init = new double[nStates];
		Arrays.fill(logbeta_init, NEG_INF);

		gammaSum_init = new double[nViolationVectors];

		expectations_init = new double[nConstraints];
		
		transitions = M.transitions;			
				
	}
	
	@Override
	public Object applyExpectationSemiring(FSMQuick M, double[] lambda) {
		Transition[] transitions_q = null;
    Transition t = null;
    int t_src = -1;
    int t_dest = -1;

    // precompute the multinomial probs of each violationVector		
		for ( int i = violationVectors.length-1; i >= 0; i-- ) {
			// Unnormalized log score of each vector: minus the lambda-weighted sum of its
			// violations, computed by setLogProb.
			logp[i] = setLogProb(violationVectors[i], lambda);					
		}
		
		if ( verbosity > 5 )
			System.out.println("logp = " + Arrays.toString(logp));
		
		if ( verbosity > 5 ) {
			for ( int i = 0; i < violationVectors.length; i++ )
				System.out.println("violationVector: " + violationVectors[i] + " -> " + logp[i]);
		}
			

    // forward pass
		System.arraycopy(logalpha_init, 0, logalpha, 0, nStates);

		// DP initialization
		logalpha[q0] = 0.0;

		// Forward pass, layer by layer: each transition adds exp(alpha[q] + logp) to its
		// destination's alpha, kept in log space through logSumExp.
		for ( int depth = 0; depth < stateDepth.length; depth++ ) {				
			double scale = Double.NaN;
      for ( int q : stateDepth[depth] ) {					
      	transitions_q = transitions[q];
				if ( transitions_q != null ) {
					for ( int j = transitions_q.length - 1; j >= 0; j-- ) {
						t = transitions_q[j];
						t_dest = t.dest;
						logalpha[t_dest] = MathUtil.logSumExp(logalpha[q]+logp[t.weight.id],logalpha[t_dest]);
					}
				}			
			}
      
      // scale alphas to avoid underflow
      if ( depth+1 < stateDepth.length ) {
      	scale = Double.NaN;
	      // The scale is the largest log alpha in the next layer, so after subtraction that state
	      // sits at 0; for example -1000 and -1002 become 0 and -2. These shifts are never undone,
	      // which is harmless because posteriors are later normalized within each depth, where one
	      // constant per layer cancels.
	      for ( int q : stateDepth[depth+1] ) {
	      	if ( Double.isNaN(scale) || logalpha[q] > scale )
	      		scale = logalpha[q];
	      }
	      
	      if ( verbosity > 5 )
	      	System.out.println("alpha scale at depth " + (depth+1)+ " = " + scale);
	      
	      if ( verbosity > 5 )
	      	System.out.print("scaled alphas: ");
	      for ( int q : stateDepth[depth+1] ) {
	      	logalpha[q] -= scale;
	      	if ( verbosity > 5 )
	      		System.out.print(logalpha[q]+", ");
	      }
	      if ( verbosity > 5 )
	      	System.out.println();
      }
		}
		
		if ( verbosity > 6 )
			System.out.println("logalpha = " + Arrays.toString(logalpha));
		
    // backward pass

		System.arraycopy(logbeta_init, 0, logbeta, 0, nStates);

		// Final states start with beta = log 1; every other state starts at log 0.
		for ( int qf : finalStates ) {
			logbeta[qf] = 0.0;
		}
		
		// Backward pass from the deepest layer: a state's beta gathers logp + beta(dest) over its
		// outgoing transitions, so successors must already be complete.
		for ( int depth = stateDepth.length-1; depth >= 0; depth-- ) {
      for ( int q : stateDepth[depth] ) {					
      	transitions_q = transitions[q];					
				if ( transitions_q != null ) {
					for ( int j = transitions_q.length - 1; j >= 0; j-- ) {					
						t = transitions_q[j];
						t_dest = t.dest;
						logbeta[q] = MathUtil.logSumExp(logbeta[q], logp[t.weight.id]+logbeta[t_dest]);
					}
				}			
      }

      // scale betas to avoid underflow
      double scale = Double.NaN;
      // The same max shift as the forward pass, applied to the layer just finished.
      for ( int q : stateDepth[depth] ) {
      	if ( Double.isNaN(scale) || logbeta[q] > scale )
      		scale = logbeta[q];
      }
      
      if ( verbosity > 5 )
      	System.out.println("beta scale at depth " + depth + " = " + scale);
      
      if ( verbosity > 5 )
      	System.out.print("scaled betas: ");
      for ( int q : stateDepth[depth] ) {
      	logbeta[q] -= scale;
      	if ( verbosity > 5 )
      		System.out.print(logbeta[q]+", ");
      }
      if ( verbosity > 5 )
      	System.out.println();      
		}
		
		if ( verbosity > 6 )
			System.out.println("logbeta = " + Arrays.toString(logbeta));
		
    // set gammaSum  (sum over all paths with composite move c)

		System.arraycopy(gammaSum_init, 0, gammaSum, 0, nViolationVectors);
		
		// t.prob first holds the log of the unnormalized posterior alpha + score + beta; logZ
		// totals these over the layer.
		for ( int depth = 0; depth < stateDepth.length; depth++ ) {				
			double logZ = NEG_INF;
      for ( int q : stateDepth[depth] ) {
      	transitions_q = transitions[q];					
				if ( transitions_q != null ) {
					for ( int j = transitions_q.length - 1; j >= 0; j-- ) {
						t = transitions_q[j];
						t.prob = logalpha[q] + logp[t.weight.id] + logbeta[t.dest];
						logZ = MathUtil.logSumExp(logZ,t.prob);
					}
				 }
      }
      
      if ( verbosity > 5 )
      	System.out.println("logZ at depth " + depth + " = " + logZ);
      
      for ( int q : stateDepth[depth] ) {
      	transitions_q = transitions[q];					
				if ( transitions_q != null ) {
					for ( int j = transitions_q.length - 1; j >= 0; j-- ) {
						t = transitions_q[j];
						// Exponentiating after subtracting logZ makes the transition probabilities
						// in one layer sum to 1; for example two transitions with equal log scores
						// each get 0.5. gammaSum then totals, over all layers, how often each
						// vector is expected on a path.
						t.prob = Math.exp(t.prob-logZ);
						gammaSum[t.weight.id] += t.prob;
						if ( verbosity > 5 )
							System.out.println(t);
					}
				 }
			}

		}
		
		if ( verbosity > 5 ) {
			System.out.println("transition probabilities at each depth:");
			for ( int depth = 0; depth < stateDepth.length; depth++ ) {
				System.out.println("depth" + depth);
				for ( int q : stateDepth[depth] ) {				
	      	transitions_q = transitions[q];					
					if ( transitions_q != null ) {
						for ( int j = transitions_q.length - 1; j >= 0; j-- ) {
							t = transitions_q[j];
							System.out.print(t.prob+", ");
						}
					 }
				}
				System.out.println();
			}
		}
		
		if ( verbosity > 5 )
			System.out.println("gammaSum = " + Arrays.toString(gammaSum));
		
		
		// compute expectations
		System.arraycopy(expectations_init, 0, expectations, 0, nConstraints);
    SparseLexicographicWeight w_i = null;
    double gammaSum_i = 0.0;
    
		// Each constraint k gets gammaSum times the count of k in every vector; for example
		// gammaSum 0.5 and a count of 2 add 1.0.
		for( int i = violationVectors.length-1; i >= 0; i-- ) {
			gammaSum_i = gammaSum[i];
			w_i = violationVectors[i];
			for( int j = w_i.len - 1; j >= 0; j-- ) {
				int k = w_i.indxs[j];
				expectations[k] += gammaSum_i*w_i.vals[j];
				// The recursive call at verbosity 10 prints the full trace, and because verbosity
				// is then no longer below 10 it does not recurse again; the JVM then exits.
				if ( Double.isNaN(expectations[k]) ) {
					// reruns once with a full trace before exiting
					if ( verbosity < 10 ) {
						verbosity = 10;
						applyExpectationSemiring(M,lambda);
					}
					System.exit(1);
				}
			}
		}

		// p is 1 because expectations are already normalized, so pv / p gives them unchanged.
		expectationSemiringValue.p = 1.0;
		expectationSemiringValue.pv = expectations;
		
		if ( verbosity > 6 ) {
			System.out.println("expectationSemiringValue = " 
					+ expectationSemiringValue + " @ " + Arrays.toString(lambda));

			double E[] = Arrays.copyOf(expectationSemiringValue.pv, lambda.length);
			for ( int i = 0; i < lambda.length; i++ )
				E[i] /= expectationSemiringValue.p;
			System.out.println("E = " + Arrays.toString(E) + " @ " + Arrays.toString(lambda));
		}
		
  	return expectationSemiringValue;
}

	/**
	 * Backward pass in the negated log semiring, without layer scaling: logbeta holds -log of the
	 * summed path mass from each state to a final state.
	 */
	@Override
	public Object applyLogSemiring(FSMQuick M, double[] lambda) {
		Transition[] transitions_q = null;
    Transition t = null;
    int t_src = -1;
    int t_dest = -1;
    
		// precompute the multinomial probs of each violationVector
		
		for ( int i = violationVectors.length-1; i >= 0; i-- ) {
			neglogp[i] = -setLogProb(violationVectors[i], lambda);										
		}

		// compute backward pass
		
		Arrays.fill(logbeta,POS_INF);

		for ( int qf : finalStates )
			logbeta[qf] = 0.0;

		// Reverse topological order guarantees every destination's value is final before its
		// sources combine it.
		for ( int i = nStates - 1; i >= 0; i-- ) {
			int q = topologicalOrder[i];
			transitions_q = transitions[q];
			if ( transitions_q != null ) {
				for ( int j = transitions_q.length - 1; j >= 0; j-- ) {					
					t = transitions_q[j];
					t_src = t.src;
					t_dest = t.dest;
					// The first contribution is stored directly; later ones merge as -log(exp(-a)
					// + exp(-b)). For example, two paths of cost 1 give 1 - ln 2, about 0.307.
					if ( logbeta[t_src] == POS_INF ) 
						logbeta[t_src] = neglogp[t.weight.id] + logbeta[t_dest];
					else
						logbeta[t_src] =
							-MathUtil.logSumExp(-logbeta[t_src],
									-(neglogp[t.weight.id] + logbeta[t_dest]));
				}
			}
		}

		// debugging stuff

		if ( verbosity > 5 )
			System.out.println("-log(beta): " + Arrays.toString(logbeta));
		
		// store start state energy
		
		int q0 = topologicalOrder[0]; 
		// The start state's value is the negative log of the total mass over all paths.
		logSemiringValue.value = logbeta[q0];

  	return logSemiringValue;
	}

	/**
	 * Returns minus the sum over nonzero entries of count times lambda at that constraint; a
	 * vector with null vals is treated as having no violations and scores 0. Example: count 2 at
	 * index 1 with lambda[1] = 0.5 gives -1.0.
	 */
	@Override
	// returns the log prob of weight w1, given the multinomial defined by lambda
	public double setLogProb(SparseLexicographicWeight w1, double[] lambda) {
		if ( null == w1.vals )
			return 0.0;

		int v_i = 0;
		double logp = 0;
		double neglambda_i = 0.0;		
		for( int i = w1.len - 1; i >= 0; i-- ) {
			v_i = w1.vals[i];		
			neglambda_i = -lambda[w1.indxs[i]];
			// small counts are summed out instead of multiplied
			if ( v_i == 1 ) {
				logp += neglambda_i;
			}			
			else if ( v_i == 2 )			
				logp += neglambda_i + neglambda_i;
			else if ( v_i == 3 )			
				logp += neglambda_i + neglambda_i + neglambda_i;
			else
				logp += v_i*neglambda_i;
		}
		return logp;
	}

	/**
	 * Builds a four-state chain with two parallel transitions per step carrying two-component
	 * vectors, runs both passes with lambda zero, and repeats the expectation with DagBestPath for
	 * comparison. With lambda zero every one of the 8 paths scores 1, so the printed log semiring
	 * weight is 8.
	 */
	public static void main(String[] args) throws Exception {		
		SymbolTable syms = new SymbolTable();
		FSM M = new FSM(syms);

		int q0 = 0;
		M.addInitialState(q0);		

		int q1 = 1;
		int q2 = 2;
		int qf = 3;

		M.addFinalState(qf);

		LexicographicWeight w00 = new LexicographicWeight(new int[]{0,0});
		LexicographicWeight w01 = new LexicographicWeight(new int[]{0,1});
		LexicographicWeight w10 = new LexicographicWeight(new int[]{1,0});
		LexicographicWeight w11 = new LexicographicWeight(new int[]{1,1});

		int epsilon = -1;
		M.addTransition(new Transition(q0,0,epsilon,w00,q1));
		M.addTransition(new Transition(q0,1,epsilon,w01,q1));
		M.addTransition(new Transition(q1,0,epsilon,w10,q2));
		M.addTransition(new Transition(q1,1,epsilon,w11,q2));
		M.addTransition(new Transition(q2,0,epsilon,w01,qf));
		M.addTransition(new Transition(q2,1,epsilon,w01,qf));

		System.out.println("M:\n" + M);

		FSMQuick Mquick = new FSMQuick(M, new LexicographicSemiring(2));

		// Replaces each transition weight in the compiled machine with its sparse form, the type
		// setLogProb and the expectation loop read.
		for ( int q : Mquick.topologicalOrder ) {
			if ( Mquick.transitions[q] != null ) {
				for ( Transition t : Mquick.transitions[q] ) {					
					t.weight = new SparseLexicographicWeight((LexicographicWeight) t.weight);
				}
			}
		}

		System.out.println("Mquick:\n" + Mquick);

		TrellisBestPathMaxent TBP = new TrellisBestPathMaxent();
		TBP.init(Mquick,2);

		double[] lambda = new double[] {0,0};

		ExpectationSemiringWeight esw = (ExpectationSemiringWeight) TBP.applyExpectationSemiring(Mquick,lambda);
		System.out.println("logp = " + Arrays.toString(TBP.logp));
		System.out.println("expectation semiring weight = " + esw);

		double[] expect = esw.pv;
		for ( int i = 0; i < expect.length; i++ )
			expect[i] /= esw.p;
		System.out.println("expected counts = " + Arrays.toString(expect));

		RealWeight rw = (RealWeight) TBP.applyLogSemiring(Mquick,lambda);
		System.out.println("neglogp = " + Arrays.toString(TBP.neglogp));
		System.out.println("log semiring weight = " + Math.exp(-rw.value));
		
		// do the same thing with DagBestPath
		IntObjectIterator<Transitions> transIter = M.transitions.iterator();
		while ( transIter.hasNext() ) {
			transIter.next();
			for ( Transition t : transIter.value() ) {
				t.weight = new ExpectationSemiringWeight(lambda,((LexicographicWeight) t.weight).value);
			}
		}

		ExpectationSemiringWeight esw2 = (ExpectationSemiringWeight) DagBestPath.apply(M,new ExpectationSemiring(2));
		
		double[] expect2 = esw2.pv;
		for ( int i = 0; i < expect2.length; i++ )
			expect2[i] /= esw2.p;
		
		System.out.println("expectation semiring weight from DagBestPath = " + esw2);  
		System.out.println("expected counts = " + Arrays.toString(expect2));
		
	}

}
