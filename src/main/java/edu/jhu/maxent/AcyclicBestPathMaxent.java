/*
 * Computes, over an acyclic weighted automaton whose transitions carry sparse constraint-violation
 * counts, the total path weight under transition weights exp(-lambda·v) and the weighted sum of
 * violation counts per constraint, either in the expectation semiring or as a negative log total.
 * init must run first: it gives each transition an id into a table of distinct violation vectors,
 * allocates per-id weight buffers and per-state accumulators, and records which constraints can
 * reach each state with a positive count. Both apply methods rewrite the shared weight tables from
 * lambda, sweep states in topological order pushing each state's value along its outgoing
 * transitions, and return the accumulator of the last state in that order. All state is static, so
 * every caller shares it.
 */
package edu.jhu.maxent;

import edu.jhu.fsm.ExpectationSemiringWeight;
import edu.jhu.fsm.FSMQuick;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.SparseLexicographicWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.util.IntArrayComparator;
import edu.jhu.util.MathUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AcyclicBestPathMaxent {

  // unique violation vectors, indexed by the id stored in each Transition
  static SparseLexicographicWeight[] violationVectors = null;
  static ExpectationSemiringWeight[] expectationSemiringTransWeights = null;
  /**
   * Holds what setWeight returns, which is the buffer passed in, so each entry is the same object
   * as the matching entry of expectationSemiringTransWeights.
   */
  static ExpectationSemiringWeight[] expectationSemiringTransWeights_tmp = null;
  static RealWeight[] realSemiringTransWeights = null;

  /**
   * Indexed by state id and allocated by init; applyExpectationSemiring resets these objects in
   * place, so init must have run on an automaton with the same states.
   */
  static ExpectationSemiringWeight[] d_expect = null;
  static RealWeight[] d_real = null;
  static double[] exp_lambda = null;

  static int[] topologicalOrder = null;
  static int numberOfStates = 0;
  static int numberOfConstraints = 0;

  /**
   * Marks a state not yet reached in the log sweep, where values are negative logs and 0 is weight
   * 1.
   */
  final static double MAX_VALUE = Double.MAX_VALUE;

  /**
   * Keyed through IntArrayComparator so states whose nonzero lists compare equal can reuse one
   * array.
   */
  static TreeMap<int[],int[]> nonzeroMap = new TreeMap<int[],int[]>(new IntArrayComparator());
  /**
   * nonzeros[q] lists, in ascending order, the constraints whose expectation component can be
   * nonzero at state q; the expectation sweep updates only these.
   */
  static int[][] nonzeros = null;

  @SuppressWarnings("unused")
  public static final void init(final FSMQuick M, final int numberOfConstraints) {
    final int numberOfStates = M.topologicalOrder.length;
    d_expect = new ExpectationSemiringWeight[numberOfStates];

    final int q0 = M.topologicalOrder[0];
    for (final int q : M.topologicalOrder) {
      // The start state gets the semiring one (1, zero vector) and every other state the zero (0,
      // zero vector).
      d_expect[q] = (q == q0) ? new ExpectationSemiringWeight(1d, new double[numberOfConstraints]) : new ExpectationSemiringWeight(0d, new double[numberOfConstraints]);
    }

    // create unique list of violation vectors
    // upon completion, each Transition will be updated with an id for its associated violation vector
    final HashMap<SparseLexicographicWeight,Integer> violationVectorMap = new HashMap<SparseLexicographicWeight,Integer>();
    // Ids follow first appearance in topological order; equal vectors, as judged by the map's
    // equals and hashCode, share one id and hence one weight buffer.
    int id = 0;
    for (final int q : M.topologicalOrder) {
      if (M.transitions[q] != null) { 
        for (final Transition t : M.transitions[q]) {
          final SparseLexicographicWeight w = (SparseLexicographicWeight)t.weight;
          if (!violationVectorMap.containsKey(w)) {
            violationVectorMap.put(w,id);
            id++;
          }
          t.id = violationVectorMap.get(w);
        }
      }
    }

    // Each id is unique and dense from 0, so each slot of the array is filled exactly once.
    violationVectors = new SparseLexicographicWeight[violationVectorMap.keySet().size()];
    for (final Map.Entry<SparseLexicographicWeight,Integer> entry : violationVectorMap.entrySet()) {
      violationVectors[entry.getValue()] = entry.getKey();
    }


    expectationSemiringTransWeights = new ExpectationSemiringWeight[violationVectors.length];
    expectationSemiringTransWeights_tmp = new ExpectationSemiringWeight[violationVectors.length];  // to store the temporary computations
    realSemiringTransWeights = new RealWeight[violationVectors.length];

    for (int i=0; i < violationVectors.length; i++) {
      expectationSemiringTransWeights[i] = new ExpectationSemiringWeight(numberOfConstraints);
      realSemiringTransWeights[i] = new RealWeight(0d);
    }

    System.out.println("\tnumber of unique violation vectors = "+violationVectors.length);

    // find which constraints can be nonzero at each state
    boolean[][] discovered = new boolean[numberOfConstraints][numberOfStates];  // constraints by states; a constraint discovered at a source is passed on to its destinations
    for (int i=0; i < numberOfConstraints; i++) { discovered[i] = new boolean[numberOfStates]; }

    // Topological order guarantees a state's flags are complete before its outgoing transitions
    // copy them on; for example a positive count for constraint 1 on q0->q1 marks q1, and q1->q2
    // then marks q2.
    for (final int q : M.topologicalOrder) {
      final Transition[] T = M.transitions[q];
      if (T != null) {
        for (final Transition t : T) {

          final SparseLexicographicWeight w = (SparseLexicographicWeight) t.weight;

          for (int i=0; i < numberOfConstraints; i++) { 
            if (discovered[i][q]) { discovered[i][t.dest] = true; }
          }
          for (int i=0; i < w.len; i++) {
            if (w.vals[i] > 0) {  // only set it discovered if the value was >0
              discovered[w.indxs[i]][t.dest] = true;
            }
          }
        }
      }
    }

    nonzeros = new int[numberOfStates][];
    nonzeroMap.clear();
    int[] nonzeros_q = new int[numberOfConstraints];
    int[] nonzeros_save = new int[numberOfConstraints];
    int index = 0;
    // Walks state ids 0..numberOfStates-1, so state ids are taken to fill that range.
    for (int q=0;q < numberOfStates; q++) {
      Arrays.fill(nonzeros_q,0);
      index = 0;
      for (int i=0; i< numberOfConstraints; i++) {
        if (discovered[i][q]) { nonzeros_q[index++] = i; }
      }
      // Trims the scratch buffer to the found count so each state keeps only its own list.
      nonzeros[q] = Arrays.copyOf(nonzeros_q,index);
      // share identical index arrays between states
      if (nonzeroMap.containsKey(nonzeros[q])) {
        nonzeros[q] = nonzeroMap.get(nonzeros[q]);
      } else {
        nonzeroMap.put(nonzeros[q],nonzeros[q]); 
      }
    }
    nonzeros_q = null;
    discovered = null;
    // The map is only needed while deduplicating; the shared arrays stay referenced from nonzeros.
    nonzeroMap.clear();
  }

  public static final Object applyExpectationSemiring(final FSMQuick M, final double[] lambda) {
    topologicalOrder = M.topologicalOrder;
    numberOfStates = topologicalOrder.length;
    numberOfConstraints = lambda.length;

    if ((exp_lambda == null) || (exp_lambda.length != numberOfConstraints)) {
      exp_lambda = new double[numberOfConstraints];
    }
    // Each transition weight is then the product of exp(-lambda_i) raised to its count, computed
    // in setWeight.
    for (int i = numberOfConstraints-1; i >= 0; i--) { exp_lambda[i] = Math.exp(-lambda[i]);  }

    // reset d_expect
    final int q0 = topologicalOrder[0];
    for (final int q : topologicalOrder) { 
      d_expect[q].p = (q == q0) ? 1d : 0d;
      Arrays.fill(d_expect[q].pv,0d);
    }

    // Rebuilds every per-id weight for the new lambda before any state is processed.
    for (int i=violationVectors.length-1; i >= 0; i--) {
      expectationSemiringTransWeights_tmp[i] = setWeight(expectationSemiringTransWeights[i], exp_lambda, violationVectors[i]);
    }

    ExpectationSemiringWeight d_src = null;
    double d_src_p = 0d;
    double[] d_src_pv = null;
    ExpectationSemiringWeight d_dest = null;
    double[] d_dest_pv = null;
    ExpectationSemiringWeight w = new ExpectationSemiringWeight(0d,new double[numberOfConstraints]);
    double w_p = 0d;
    double[] w_pv = null;
    Transition[] T = null;
    double d_src_pv_i = 0d;
    double w_pv_i = 0d;

    int q = 0;

    for (int i=0; i < numberOfStates; i++) {
      q = topologicalOrder[i];
      d_src = d_expect[q];
      d_src_p = d_src.p;
      d_src_pv = d_src.pv;
      T = M.transitions[q];
      // T is null when no transitions exit q
      if (T != null) {
        for (final Transition t : T) {
          d_dest = d_expect[t.dest];
          d_dest_pv = d_dest.pv;

          w = expectationSemiringTransWeights_tmp[t.id];
          w_p = w.p;
          w_pv = w.pv;

          // Uses the expectation-semiring product (p1·p2, p1·v2 + p2·v1) summed over incoming
          // transitions; from a source (1, [0,0]) along a weight (p, [p,2p]) the destination gains
          // (p, [p,2p]).
          d_dest.p += (d_src.p * w.p);
          for (final int k : nonzeros[t.dest]) {
            d_dest_pv[k] += ((d_src_p * w_pv[k]) + (w_p * d_src_pv[k]));
          }
        } 
      } 
    }
    // The last state in topological order is taken as final; the returned object is reset and
    // overwritten by the next call.
    final int qf = topologicalOrder[numberOfStates-1];
    return d_expect[qf];  // this should be the ExpectationSemiringWeight with the probability and feature expectations
  }


  public static final Object applyLogSemiring(final FSMQuick M, final double[] lambda) {
    topologicalOrder = M.topologicalOrder;
    numberOfStates = topologicalOrder.length;
    numberOfConstraints = lambda.length;

    // reset d_real
    if ((d_real == null) || (d_real.length != numberOfStates)) {
      d_real = new RealWeight[numberOfStates];
      final int q0 = topologicalOrder[0];
      for (final int q : topologicalOrder) { if (q == q0) { d_real[q0] = new RealWeight(0d); } else { d_real[q] = new RealWeight(MAX_VALUE); } }
    } else { 
      final int q0 = topologicalOrder[0];
      for (final int q : topologicalOrder) { if (q == q0) { d_real[q].value = 0d; } else { d_real[q].value = Double.MAX_VALUE; } }
    }

    for (int i=violationVectors.length-1; i >= 0; i--) {
      // Stores lambda·v per id, the negative log of the matching expectation weight.
      setWeight(realSemiringTransWeights[i], lambda, violationVectors[i]);
    }

    RealWeight d_src = null;
    RealWeight d_dest = null;
    RealWeight w = new RealWeight(0d);
    Transition[] T = null;

    for (final int q : topologicalOrder) {
      d_src = d_real[q];
      T = M.transitions[q];
      // T is null when no transitions exit q
      if (T != null && T.length != 0) {

        for (final Transition t : T) {
          d_dest = d_real[t.dest];
          w = realSemiringTransWeights[t.id];
          // combine the negative log-weights of the paths reaching d_dest
          if (d_dest.value == Double.MAX_VALUE) {
          d_dest.value = d_src.value + w.value;
          } else {
          d_dest.value = -MathUtil.logSumExp(-d_dest.value, -(d_src.value + w.value));
          }
        } 
      }
    }
    final int qf = topologicalOrder[numberOfStates-1];
    // This object is shared and overwritten by the next call.
    return d_real[qf];  // the RealWeight holding the negative log of the total path weight
  }


  /**
   * Fills w with p = exp(-lambda·v) and pv[k] = p·v_k, then returns w. For counts {0:1, 1:2} and
   * lambda {1.5, 2.5}, p = exp(-6.5) ≈ 0.0015 and pv = {p, 2p}. For epsilon (no violations, len 0)
   * it fills w with the weight 1 = exp(0): p = 1 and a zero pv.
   */
  public static final ExpectationSemiringWeight setWeight(final ExpectationSemiringWeight w, final double[] exp_lambda, final SparseLexicographicWeight w1) {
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
        // Zero or negative counts skip this loop and leave p unchanged.
        for (int j = v_i-1; j >= 0; j--) {
          p *= exp_lambda_i;
        }
      }
    }

    w.p = p;
    final double[] pv = w.pv;
    // The buffer is reused across calls, so earlier components are cleared before the new ones are
    // written.
    Arrays.fill(pv, 0d);

    for (int i=len-1; i >= 0; i--) {
      pv[w1.indxs[i]] = p * w1.vals[i];
    }
    return w;
  }

  /**
   * Sets w to lambda·v, the negative log of the other setWeight's p; for counts {0:1, 1:2} and
   * lambda {1.5, 2.5} the value is 1.5·1 + 2.5·2 = 6.5.
   */
  public static final RealWeight setWeight(final RealWeight w, final double[] lambda, final SparseLexicographicWeight w1) {
    double score = 0d;
    final int len = w1.len;
    for (int i=len-1; i >= 0; i--) {
      score += lambda[w1.indxs[i]] * w1.vals[i];
    }
    w.value = score;
    return w;
  }

}
