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
import edu.jhu.util.IntObjectIterator;
import edu.jhu.util.MathUtil;
import edu.jhu.util.SymbolTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/* Take as input:
 * the feature weights and a topologically sorted FSM representation of the lattice
 * (1) Obtain the normalization constant
 * (2) Obtain the expectations of the features
 */
public class AcyclicBestPathMaxent2 {

  /*
   *  vector of unique weights across the lattice
   */
  SparseLexicographicWeight[] violationVectors = null;

  // probabilities for the transitions
  double[] p = null;
  // negative-log probabilities for the transitions 
  double[] neglogp = null;
  // the sum of the posterior probabilities per weight
  double[] gammaSum = null;
  // forward and backward probability scores
  double[] alpha = null;
  /**
   * alpha[q] sums path weights from the start state to q, and beta[q] sums them from q to the
   * final state. In applyLogSemiring, alpha holds -log values instead.
   */
  double[] beta = null;

  double[] expectations = null; 
    
  int[] topologicalOrder = null;

  int numberOfStates = 0;
  int numberOfConstraints = 0;

  double[] exp_lambda = null;

  /**
   * This is aliased from init's FSM, and the apply methods ignore their M argument, so both must
   * be given the same FSM.
   */
  Transition[][] transitions = null;

  // for debugging purposes
  static int verbosity = 10;

  /**
   * The apply methods return these two objects and overwrite them on each call.
   */
  ExpectationSemiringWeight expectationSemiringValue = new ExpectationSemiringWeight(0d,new double[] { });
  RealWeight logSemiringValue = new RealWeight(0d);

  public AcyclicBestPathMaxent2() { }

  /**
   * Assigns each transition a dense violation-vector id, which mutates the Transitions of M.
   * Weights must already be SparseLexicographicWeight, and state ids must stay below the number of
   * states.
   */
  public void init(final FSMQuick M, final int numberOfConstraints_) {
    topologicalOrder = M.topologicalOrder;
    numberOfStates = topologicalOrder.length;
    numberOfConstraints = numberOfConstraints_;
    alpha = new double[numberOfStates];
    beta = new double[numberOfStates];
    exp_lambda = new double[numberOfConstraints];
    expectations = new double[numberOfConstraints];

    // With verbosity at 10, this and the alpha/beta dumps print on every call.
    if (verbosity > 0) {
      System.out.println(M);
      System.out.println(Arrays.toString(topologicalOrder));
    }

    // create unique list of violation vectors
    // upon completion, each Transition will be updated with an id for its associated violation vector
    final HashMap<SparseLexicographicWeight,Integer> violationVectorMap = new HashMap<SparseLexicographicWeight,Integer>();
    int id = 0;
    for (final int q : topologicalOrder) {
      if (M.transitions[q] != null) { 
        for (final Transition t : M.transitions[q]) {
          if (!violationVectorMap.containsKey(t.weight)) {
            violationVectorMap.put((SparseLexicographicWeight)t.weight,id); id++;
          }
          t.id = violationVectorMap.get(t.weight);
        }
      }
    }

    final int numberOfUniqueViolationVectors = violationVectorMap.keySet().size();
    violationVectors = new SparseLexicographicWeight[numberOfUniqueViolationVectors];
    for (final Map.Entry<SparseLexicographicWeight,Integer> entry : violationVectorMap.entrySet()) {
      violationVectors[entry.getValue()] = entry.getKey();
    }

    p = new double[numberOfUniqueViolationVectors];
    neglogp = new double[numberOfUniqueViolationVectors];
    gammaSum = new double[numberOfUniqueViolationVectors];

    transitions = M.transitions; // added for convenience
  }

  public Object applyExpectationSemiring(final FSMQuick M, final double[] lambda) {

    // (1) set the probabilities (weights, as our semiring between 0 and 1)
    for (int i = numberOfConstraints-1; i >= 0; i--) { exp_lambda[i] = Math.exp(-lambda[i]);  }

    // compute the probabilities for the transitions
    for (int i=violationVectors.length-1; i >= 0; i--) { p[i] = setProb(violationVectors[i], exp_lambda); }

    // (2) Obtain the backward probabilities (weights)
    Arrays.fill(beta,0d);

    {

      // base case initialization
      final int qf = topologicalOrder[numberOfStates-1];
      beta[qf] = 1d;

      // In reverse topological order every destination comes later, so beta[t.dest] is final when
      // it is read. The sum goes into beta[t.src], so each transition listed under q must have src
      // q.
      for (int i=numberOfStates-1; i >= 0; i--) {
        final int q = topologicalOrder[i];
        // backward calculation
        if (transitions[q] != null) { 
          for (final Transition t : transitions[q]) { beta[t.src] += ((p[t.id]) * beta[t.dest]); }
        }
      }
      if (verbosity > 5) { System.out.println("beta = "+Arrays.toString(beta)); }
    }


    // (3) Obtain the forward probabilities (weights), and thus obtain the transition posteriors
    Arrays.fill(alpha,0d);
    Arrays.fill(gammaSum,0d);

    {
      // base case
      final int q0 = topologicalOrder[0];
      alpha[q0] = 1d;
      for (int i=0; i < numberOfStates; i++) {
        final int q = topologicalOrder[i];
        // forward calculation
        if (transitions[q] != null) {
          for (final Transition t : transitions[q]) {
            // All predecessors of t.src were processed earlier, so alpha[t.src] is final here.
            final double alpha_times_p = alpha[t.src] * p[t.id];
            alpha[t.dest]  += alpha_times_p; 
            // alpha·p·beta is the total weight of paths through t, summed per violation vector and
            // left unnormalised.
            gammaSum[t.id] += ((alpha_times_p) * beta[t.dest]);
          }
        }
      }
      if (verbosity > 5) { System.out.println("alpha: "+Arrays.toString(alpha)); } 
    }


    // (4) Obtain the expectations
    {
      Arrays.fill(expectations,0d);
      SparseLexicographicWeight w = null;
      for (int i=violationVectors.length-1; i >= 0; i--) {
        w = violationVectors[i];
        for (int j=w.len-1; j >= 0; j--) {
          final int k = w.indxs[j];
          // expectations[k] sums gammaSum·v_k over all vectors and is still unnormalised.
          expectations[k] += (gammaSum[i] * w.vals[j]);
        }
      }
    }

    {
      final int qf = topologicalOrder[numberOfStates-1];
      // alpha[qf] is the normaliser Z and equals beta[q0] up to rounding.
      expectationSemiringValue.p = alpha[qf];
      // pv is the expectations field itself, so any caller edit to pv lasts until the next call.
      expectationSemiringValue.pv = expectations;
    }
    return expectationSemiringValue;
  } 

  public Object applyLogSemiring(final FSMQuick M, final double[] lambda) {

    // compute the negative-log probabilities for the transitions
    for (int i=violationVectors.length-1; i >= 0; i--) { neglogp[i] = setNegLogProb(violationVectors[i], lambda); }

    // Double.MAX_VALUE marks a state that has not been reached yet.
    Arrays.fill(alpha,Double.MAX_VALUE);
    {
      // base case
      final int q0 = topologicalOrder[0];
      alpha[q0] = 0d;

      for (int i=0; i < numberOfStates; i++) {
        final int q = topologicalOrder[i];
        // forward calculation
        if (transitions[q] != null) {
          for (final Transition t : transitions[q]) {
            if (alpha[t.dest] == Double.MAX_VALUE) {
              // For the first path into t.dest, take its value directly instead of combining it
              // with the marker.
              alpha[t.dest] = alpha[t.src] + neglogp[t.id];
            } else {
              // -log(e^-a + e^-b). For example, a = b = 1 gives 1 - ln 2 ≈ 0.307.
              alpha[t.dest] = -MathUtil.logSumExp(-alpha[t.dest], -(alpha[t.src] + neglogp[t.id]));
            }
          }
        }
      }

      if (verbosity > 5) { System.out.println("-log(alpha): "+Arrays.toString(alpha)); } 
    }

    {
      final int qf = topologicalOrder[numberOfStates-1];
      logSemiringValue.value = alpha[qf];

      return logSemiringValue; // holds the negative log-value, e.g. compute exp(-logSemiringValue.value)
    } 
  }



  /**
   * Computes exp(-lambda·v) as a product of exp_lambda[k]^v_k. For counts {0:1, 1:2} and lambda
   * {1.5, 2.5}, this gives exp(-6.5) ≈ 0.0015.
   */
  public double setProb(final SparseLexicographicWeight w1, final double[] exp_lambda) {

    if (w1.vals == null) {  // if the internal vals array is null, then we have an epsilon, which is the weight 1 = exp(0)
      return 1d;
    }

    double p = 1d;
    double exp_lambda_i = 0d;

    final int len = w1.len;

    for (int i=len-1; i >= 0; i--) {
      exp_lambda_i = exp_lambda[w1.indxs[i]];
      final int v_i = w1.vals[i];
      if (v_i == 1) {
        p *= exp_lambda_i;
      } else if (v_i == 2) {
        p *= (exp_lambda_i * exp_lambda_i);
      } else if (v_i == 3) {
        p *= (exp_lambda_i * exp_lambda_i * exp_lambda_i);
      } else { // values above 3 fall back to the loop
        for (int j = v_i-1; j >= 0; j--) {
          p *= exp_lambda_i;
        }
      }
    }
    return p;

  }

  /**
   * For the same lambda and nonnegative counts, this is the negative log of setProb.
   */
  public double setNegLogProb(final SparseLexicographicWeight w1, final double[] lambda) {

    double score = 0d;
    final int len = w1.len;
    for (int i=len-1; i >= 0; i--) {
      score += (lambda[w1.indxs[i]] * w1.vals[i]);
    }
    return score;
  }


  /**
   * A four-state chain with two transitions per step gives 8 paths. Both q2→qf transitions carry
   * w01 and therefore share one id.
   */
  public static void main(final String[] args) throws Exception {
    final SymbolTable syms = new SymbolTable();

    final FSM M = new FSM(syms);

    final int q0 = 0;
    M.addInitialState(q0);
    final int q1 = 1;
    final int q2 = 2;
    final int qf = 3; // final state
    M.addFinalState(qf);

    final LexicographicWeight w00 = new LexicographicWeight(new int[] { 0,0 });
    final LexicographicWeight w01 = new LexicographicWeight(new int[] { 0,1 });
    final LexicographicWeight w10 = new LexicographicWeight(new int[] { 1,0 });
    final LexicographicWeight w11 = new LexicographicWeight(new int[] { 1,1 });


    final int epsilon = -1;

    M.addTransition(new Transition(q0,0,epsilon,w00,q1));
    M.addTransition(new Transition(q0,1,epsilon,w01,q1));
    M.addTransition(new Transition(q1,0,epsilon,w10,q2));
    M.addTransition(new Transition(q1,1,epsilon,w11,q2));
    M.addTransition(new Transition(q2,0,epsilon,w01,qf));
    M.addTransition(new Transition(q2,1,epsilon,w01,qf));


    System.out.println("M:\n"+M);

    final FSMQuick Mquick = new FSMQuick(M,new LexicographicSemiring(2));


    // convert weights into sparse vector representation
    for (final int q : Mquick.topologicalOrder) {
      if (Mquick.transitions[q] != null) { 
        for (final Transition t : Mquick.transitions[q]) {
          // init casts every weight to SparseLexicographicWeight, so this conversion has to happen
          // first.
          t.weight = new SparseLexicographicWeight((LexicographicWeight) t.weight); 
        }
      } 
    }

    System.out.println("Mquick:\n"+Mquick);


    final AcyclicBestPathMaxent2 ABPM2 = new AcyclicBestPathMaxent2();
    ABPM2.init(Mquick,2);

    final double[] lambda = new double[] { 1.5d, 2.5d }; 

    // try out the ExpectationSemiring
    ExpectationSemiringWeight esw = (ExpectationSemiringWeight) ABPM2.applyExpectationSemiring(Mquick,lambda);
    System.out.println(esw);

    final double[] expect = esw.pv;
    // Dividing by p turns totals into expected counts, and this also changes ABPM2's expectations
    // array.
    for (int i=0; i < expect.length; i++) { expect[i] /= esw.p; }
    System.out.println(Arrays.toString(expect));


    // try out the LogSemiring 
    RealWeight rw = (RealWeight) ABPM2.applyLogSemiring(Mquick,lambda);
    // In exact arithmetic this equals esw.p printed above.
    System.out.println(Math.exp(-rw.value));
 
    // check answer by running DagBestPath with the ExpectationSemiring on the original FSM
    final IntObjectIterator<Transitions> transIter = M.transitions.iterator();  
    while (transIter.hasNext()) {
      transIter.next();
      // replace each transition weight by an ExpectationSemiringWeight built from lambda and its violations
      for (Transition t : transIter.value()) {
        // This overwrites M's own weights with ones built from lambda.
        t.weight = new ExpectationSemiringWeight(lambda,((LexicographicWeight)t.weight).value); 
      }
    }
    System.out.println(DagBestPath.apply(M,new ExpectationSemiring(2)));

  }

}
