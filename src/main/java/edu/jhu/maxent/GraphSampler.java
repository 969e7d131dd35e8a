package edu.jhu.maxent;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import edu.jhu.fsm.FSM;
import edu.jhu.fsm.GenericBestPath;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.LogSemiring;
import edu.jhu.fsm.RealSemiring;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.Transitions;
import edu.jhu.fsm.Weight;
import edu.jhu.fsm.WeightPush;
import edu.jhu.util.DiscreteDistribution;
import edu.jhu.util.IntObjectIterator;
import edu.jhu.util.SymbolTable;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Date;

/**
 * Sample paths from an FSM whose arc weights are constraint violations.
 * Weights are scored with lambda, pushed, and turned into probabilities;
 * at each state an outgoing arc is drawn from that distribution and followed.
 */
public class GraphSampler {

	static IntObjectIterator<Transitions> transIter = null;

	static MersenneTwister      mt 				= null;
	static Uniform      		uniform 			= null;
	static DiscreteDistribution empirical 			= null;

	static double[][]			transitionCosts		= null;
	static int[][]	 			transitionInputs 	= null;
	static int[][]	 			transitionOutputs	= null;
	static int[][]	 			transitionDests		= null;

	static FSM					G					= null;
	static int 					initialStateId		= 0;

	/**
	 * The sample buffers below are sized from this value when the class loads. Changing it later
	 * does not resize them.
	 */
	static int                  MAXIMUM_SAMPLE_LENGTH   = 100; // max length of sampled string
	static int					verbosity		        = 0;

	public static int[] 		sampleInput 		= new int[MAXIMUM_SAMPLE_LENGTH];
	public static int[] 		sampleOutput 		= new int[MAXIMUM_SAMPLE_LENGTH];
	public static int[][] 		sampleInputOutput 	= new int[2][MAXIMUM_SAMPLE_LENGTH];
	public static int 			sampleLength 		= 0;

	// constructor
	public GraphSampler() {
		// The generator is seeded from the clock, so samples differ between runs. All three fields
		// are static, so each new GraphSampler reseeds the shared generator.
		mt 			= new MersenneTwister( new Date() );
		uniform 	= new Uniform(0, 1, mt);
		empirical   = new DiscreteDistribution(mt);
	}

	// initialize sampler G based on transition costs
	public void init(FSM F, double[] lambda, double tolerance) {

		// copy F.transitions into G.transitions
		G = F.copy();
		// convert violation vectors to scores using lambda
		G.mapWeights(new WeightMapper_ViolationsToScore(lambda));

		// Weights are pushed in the log semiring before they become probabilities. That way each
		// arc's weight reflects the paths that lie beyond it.
		WeightPush.apply(G, new LogSemiring(), tolerance);
		
		// convert scores to probabilities
		G.mapWeights(new WeightMapper_ScoreToProb());

		// rename G.states; populate GraphSampler data structures
		int N = G.renameStates();
		
		// get the single initial state id
		initialStateId = G.initials.iterator().next();

		// initialize sampler data structures
		transitionCosts		= new double[N][];
		// Rows are indexed by the state ids from renameStates, which must lie in 0..N-1. A state
		// with no outgoing arcs keeps a null row, and sample() treats that as the end of the path.
		transitionInputs 	= new int[N][];
		transitionOutputs	= new int[N][];
		transitionDests		= new int[N][];

		double 		destWeight 	= 0;
		int         M           = 0; // number of trans from id = src
		int  		id 			= 0;
		int  		index 		= 0;
		Transitions outgoing 	= null;

		// copy G.transitions to arrays
		for (transIter = G.transitions.iterator(); transIter.hasNext(); ) {
			
			// get the next src id
			id 			= transIter.next();
			outgoing 	= transIter.value();
			M           = outgoing.size();
		
			// initialize data structures
			transitionCosts[id]					= new double[M];
			transitionInputs[id] 				= new int[M];
			transitionOutputs[id] 				= new int[M];
			transitionDests[id] 				= new int[M];
		
			// copy outgoing transition data into arrays
			index = 0;
			for (Transition t : outgoing) {
				// Every arc must carry a finite, nonzero probability. Otherwise the whole JVM
				// exits with status 1.
				transitionCosts[id][index] 		= ((RealWeight) t.weight).doubleValue(); // weights have already been converted to probabilities

				if (Double.isNaN(transitionCosts[id][index]) 
				||  Double.isInfinite(transitionCosts[id][index]) 
				|| transitionCosts[id][index] == 0) {
					System.out.println("Error in GraphSampler: NaN/Infinite/0 transition cost: " + t + " -> " +	transitionCosts[id][index]);
					System.exit(1);
				}
				
				transitionInputs[id][index]		= t.input;
				transitionOutputs[id][index]	= t.output;
				transitionDests[id][index]		= t.dest;
				index++;
			}
		}

		// After the loop, id holds the last source state visited, so only that state's arrays are
		// printed.
		if (verbosity > 5) {
			System.out.println("transitionCosts: " + Arrays.toString(transitionCosts[id]));
			System.out.println("transitionInputs: " + Arrays.toString(transitionInputs[id]));
			System.out.println("transitionOutputs: " + Arrays.toString(transitionOutputs[id]));
			System.out.println("transitionDests: " + Arrays.toString(transitionDests[id]));
		}
	}

	// sample a path through G
	public void sample() {

		int x;
		// Only the state chosen as initialStateId in init is used as the start.
		int src = initialStateId;

		// The buffers are reused, so entries at or beyond sampleLength still hold an earlier
		// sample. Reaching a final state does not stop the walk. It stops only at a state without
		// arcs or after MAXIMUM_SAMPLE_LENGTH arcs.
		sampleLength = 0;

		// start at the initial state; stop when src has no outgoing arcs or the maximum length is reached
		while (sampleLength < MAXIMUM_SAMPLE_LENGTH && transitionDests[src] != null) {

			// draw a random arc out of state src
			x = empirical.nextInt(transitionCosts[src]);

			// Each step writes the same input and output labels to the separate arrays and to the
			// two-row array, at the same position.
			sampleInput[sampleLength]  = transitionInputs[src][x];
			sampleOutput[sampleLength] = transitionOutputs[src][x];
			sampleInputOutput[0][sampleLength] = sampleInput[sampleLength];
			sampleInputOutput[1][sampleLength] = sampleOutput[sampleLength];
			sampleLength++;
			
			// continue the sampling from the randomly selected dest src
			src = transitionDests[src][x];
		}
		
		
		// debugging lines
		if (verbosity > 5) {
			System.out.print("sample: ");
			for (int i = 0; i < sampleLength; i++)
				System.out.print(GraphSampler.sampleInput[i] + " ");
			System.out.println();
			for (int i = 0; i < sampleLength; i++)
				System.out.println(GraphSampler.sampleOutput[i] + " ");
			System.out.println();
			for (int i = 0; i < sampleLength; i++)
				System.out.println(GraphSampler.sampleInputOutput[0][i] + ":" + GraphSampler.sampleInputOutput[1][i] + " ");
			System.out.println();
		}
	}

	/**
	 * Prints nothing before init has run.
	 */
	public void print() {
		if (transitionCosts == null)
			return;
		for (double[] transitionCostsi : transitionCosts)
			System.out.println("transitionCosts: " + Arrays.toString(transitionCostsi));
	}

	public static void main(String[] args) throws Exception {

		SymbolTable syms = new SymbolTable();
		for (String x : Arrays.asList("<w>", "a", "b", "</w>"))
			syms.add(x);

		FSM M = new FSM(syms);
		int q0 = 0, q1 = 1, q2 = 2, q3 = 3;

		M.addInitialState(q0);
		M.addFinalState  (q3);
		
		M.addTransition(new Transition(q0, 0, new LexicographicWeight(new int[]{1,0,0}), q1));
		M.addTransition(new Transition(q0, 0, new LexicographicWeight(new int[]{1,1,0}), q2));
		M.addTransition(new Transition(q1, 1, new LexicographicWeight(new int[]{1,1,0}), q2));
		M.addTransition(new Transition(q2, 2, new LexicographicWeight(new int[]{1,0,1}), q1));
		M.addTransition(new Transition(q1, 3, new LexicographicWeight(new int[]{1,1,1}), q3));
		M.addTransition(new Transition(q2, 3, new LexicographicWeight(new int[]{1,0,0}), q3));

		System.out.println(M);

		// One weight for each position of the three-entry violation vectors.
		double[] lambda = new double[] {-0.5,-1.0,-1.5};
		
		FSM G = M.copy();
		
		G.mapWeights(new WeightMapper_ViolationsToScore(lambda));
		System.out.println(G);
		
		G.reverse();
		System.out.println(G);
		

		// path sums over the reversed machine
		GenericBestPath.apply(G, new RealSemiring(), 1E-30);
		TIntObjectHashMap<Weight> d = GenericBestPath.d;
		System.out.println(d);
		
		// After reversal, the path sum at the old initial state, now final, is the total weight Z
		// of all paths.
		Object Z = d.get(G.finals.iterator().next());
		System.out.println(Z);

		G.reverse();
		System.out.println(G);
		
		FSM H = G.copy();
		
		// reweight arcs by the path sum at their destination and normalize per state
		transIter = H.transitions.iterator();
		double Zq = 0;
		while (transIter.hasNext()) {
			transIter.next();
			Zq = 0;
			for (Transition t : transIter.value()) {
				// Each arc is scaled by the path sum at its destination, then divided by the
				// state's total Zq, so each state's outgoing weights sum to 1. For example, 0.2
				// and 0.6 become 0.25 and 0.75.
				t.weight = new RealWeight(((RealWeight) t.weight).doubleValue() * ((RealWeight) d.get(t.dest)).doubleValue());
				Zq += ((RealWeight) t.weight).doubleValue();
			}
			
			for (Transition t : transIter.value()) {
				t.weight = new RealWeight(((RealWeight) t.weight).doubleValue() / Zq);
			}
		}

		System.out.println(H);
		GenericBestPath.apply(H, new RealSemiring(), 1E-30);
		System.out.println(GenericBestPath.d);
		
		System.exit(0);
		
		GraphSampler sampler = new GraphSampler();

		double tolerance = 1E-10;
	
		sampler.init(M, lambda, tolerance);
		sampler.sample();
		
		System.out.println(Arrays.toString(sampleInput));
	}

}
