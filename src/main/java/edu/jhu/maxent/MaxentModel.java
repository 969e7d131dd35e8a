/*
 * A maximum-entropy model over strings, whose constraint weights (lambda) an outside optimizer
 * trains through the MFWithGradient interface. Each soft constraint is compiled to a weighted
 * finite-state machine and intersected into the eval acceptors: one cyclic sigma-star machine, one
 * trellis per word length, or one bounded trellis. Each resulting machine is wrapped in an
 * FSMQuick and paired with a best-path helper for dynamic programming. Adding a constraint grows
 * the parallel arrays indexed in constraintList order, rebuilds eval, optionally retrains, then
 * records data plog, objective and heldout plog. getLogZ and getExpected feed getPlog,
 * getObjectiveValue and computeGradient, and getPlog refreshes the logZ that logProb reads.
 */
package edu.jhu.maxent;

import edu.jhu.features.Alphabet;
import edu.jhu.features.Corpus;
import edu.jhu.features.NaturalClass;
import edu.jhu.fsm.ConstraintCompiler;
import edu.jhu.fsm.ExpectationSemiring;
import edu.jhu.fsm.ExpectationSemiringWeight;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.FSMQuick;
import edu.jhu.fsm.FSMUtil;
import edu.jhu.fsm.GenericBestPath;
import edu.jhu.fsm.Intersect;
import edu.jhu.fsm.LexicographicSemiring;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.LogSemiring;
import edu.jhu.fsm.RealSemiring;
import edu.jhu.fsm.RealWeight;
import edu.jhu.fsm.SubsetDeterminization;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.TransitionMatcher;
import edu.jhu.fsm.Transitions;
import edu.jhu.fsm.TropicalSemiring;
import edu.jhu.fsm.WeightFactory_MIntersect;
import edu.jhu.util.Counter;
import edu.jhu.util.IntObjectIterator;

import gnu.trove.map.hash.TIntDoubleHashMap;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;

import pal.math.MFWithGradient;
import pal.math.OrthogonalHints;

/**
 * Exposes lambda as the optimizer's argument vector: getNumArguments, the bounds and
 * computeGradient all read or write lambda directly.
 */
public class MaxentModel implements MFWithGradient {

	Alphabet alphabet = null;				//container for the tape alphabet
	Corpus corpus = null;					//observed corpus
	Corpus heldout = null;					//heldout data
	Regularizer regularizer = null;	//regularizer for maximum a posteriori training
	MaxentTrainer trainer = null;
	
	/**
	 * Semirings are recreated whenever the constraint count changes, because ExpectationSR is
	 * constructed for a fixed number of constraints.
	 */
	RealSemiring RealSR = null;
	TropicalSemiring TropicalSR = null;
	LogSemiring LogSR = null;
	ExpectationSemiring ExpectationSR = null;
		
	/**
	 * Entry i of observed, expected, regularizerGrad, grad and lambda belongs to
	 * constraintList.get(i).
	 */
	double[] observed = null;				//vector of constraint violations in the observed corpus
	double[] expected = null;				//vector of expected constraint violations
	double[] regularizerGrad = null;
	double[] grad = null;						//gradient vector

	/**
	 * Holds the same constraints as constraintList; duplicate checks use the list, whose order
	 * defines every per-constraint array index.
	 */
	public HashSet<Constraint> constraintSet = new HashSet<Constraint>();				//set of constraints in model
	public LinkedList<Constraint> constraintList = new LinkedList<Constraint>();		//list of constraints in model

	double[] lambda = null;					//constraint weight vector

	double D = 0;
	double[] dataPlog = null;				//current data plog
	double[] objective = null;				//current objective value
	double[] heldoutPlog = null;			//current heldout plog
	/**
	 * One entry per eval machine, filled alongside logZ by getPlog.
	 */
	double[] Z = null;						//partition function
	double[] logZ = null;					//log of partition function

	boolean buildEval = true;
	boolean cyclicEval = false;
	boolean matchLengthDistrib = false;		//if true, evaluation transducer also encodes the empirical word length distribution
	boolean addStarSegment = true;
	
	FSM[] eval = null;
	/**
	 * Mixture weights over the eval machines; the constructor gives them a total of 1.
	 */
	double[] evalProb = null;				//probability used to compute weighted sum of log partition function

	/**
	 * G[i] and bestPathMaxent[i] are built from eval[i] and are rebuilt by each updateEval call.
	 */
	FSMQuick[] G = null;					//composition of constraints with eval acceptor
	BestPathMaxent[] bestPathMaxent = null;	//BestPathMaxent implementation to be used for obtaining dynamic programming solution (partition function, expected count)

	//matcher used to intersect constraint machines with eval; weights are combined by WeightFactory_MIntersect
	TransitionMatcher F = new TransitionMatcher().
	    match(1).inputFrom(2).outputFrom(2).weightFactory(new WeightFactory_MIntersect());

	//sampler-related fields/methods
	Corpus sample = null;					//sample from current model

	public static double INITIAL_WEIGHT = 1.0;	//initial weight for all constraints in model
	public static double ALPHA = 0.999;
	public static double WEIGHT_LOWER_BOUND = Maxent.MIN_WEIGHT;
	public static double WEIGHT_UPPER_BOUND = Maxent.MAX_WEIGHT;
	public static int verbosity = 0;

	public MaxentModel()
	{
	}

	/**
	 * Eval must exist before addStarSegment or any constraint is added, because adding a soft
	 * constraint intersects it into eval; with addStarSegment the star-segment constraint takes
	 * index 0.
	 */
	public MaxentModel(Alphabet alphabet, Corpus corpus, Corpus heldout,
			Regularizer regularizer,
			Constraint[] constraints, double[] lambda,
			boolean buildEval, boolean cyclicEval, boolean matchLengthDistrib, boolean addStarSegment)
	{
		this.alphabet = alphabet;
		this.corpus = corpus;
		this.heldout = heldout;
		this.regularizer = regularizer;
		this.buildEval = buildEval;
		this.cyclicEval = cyclicEval;
		this.matchLengthDistrib = matchLengthDistrib;
		this.addStarSegment = addStarSegment;
		trainer = new MaxentTrainer(0.25, 250, 250, 0);
		
		if (buildEval)
		{
			if (cyclicEval)
			{
				// A single unbounded machine with mixture weight 1; later probability code on this
				// path exits instead of running.
				eval = new FSM[] {FSMUtil.boundedSigmaStarAcceptor(alphabet.syms)};	//infinite eval set
				evalProb = new double[] {1};
			}
			else
				if (matchLengthDistrib)	//need to model the empirical word length distribution
				{
					// One trellis per length from minWordLength to maxWordLength inclusive, e.g.
					// min 3 and max 5 give three machines.
					eval = new FSM[Maxent.maxWordLength - Maxent.minWordLength + 1];
					evalProb = new double[eval.length];
					
					for (int len = Maxent.minWordLength; len <= Maxent.maxWordLength; len++)
					{
						//-1 because string length = input length + 1 (because of start char)
						eval[len - Maxent.minWordLength] = FSMUtil.boundedTrellisAcceptor(alphabet.syms, len, len);
						// A length never seen in the corpus gets probability 0, so sampling draws
						// nothing from that bin.
						evalProb[len - Maxent.minWordLength] = corpus.lengthDistrib.containsKey(len - 1) ? corpus.lengthDistrib.get(len - 1).intValue() / corpus.total_data_freq : 0.0;
					}

					double totalEvalProb = 0;
					for (int i = 0; i < evalProb.length; i++) totalEvalProb += evalProb[i];
					// Renormalizes the bins, e.g. raw values 0.2 and 0.3 become 0.4 and 0.6.
					for (int i = 0; i < evalProb.length; i++) evalProb[i] /= totalEvalProb;
				}
				else	//eval is a trellis bounded by the minimum and maximum word length
				{
					eval = new FSM[] {FSMUtil.boundedTrellisAcceptor(alphabet.syms, Maxent.minWordLength, Maxent.maxWordLength)};
					evalProb = new double[] {1};
				}
		}
		
		if (addStarSegment) addStarSegment();

		// Each constructor constraint is trained as it is added, so the weights are refit once per
		// constraint.
		if (constraints != null)
			for (Constraint C : constraints) addSoftConstraint(C, true);
	}

	public void setWeights(double w)
	{
		// Requires lambda to exist, i.e. at least one constraint has been added.
		Arrays.fill(lambda, w);
	}

	public void setWeights(double[] w)
	{
		// Copies only lambda.length entries, so w must be at least that long; the model's own
		// array is overwritten, not replaced.
		System.arraycopy(w, 0, lambda, 0, lambda.length);
	}


	public void addFilter(FSM filter)
	{
		// Without eval machines there is nothing to filter, so the call does nothing.
		if (!buildEval) return;

		for (int i = 0; i < eval.length; i++)
		{
			// match(12) pairs both tapes, and weightFrom(2) keeps the eval machine's weights, so
			// the filter only removes paths.
			eval[i] = Intersect.apply(filter, eval[i],
					new TransitionMatcher().match(12).
					inputFrom(2).outputFrom(2).weightFrom(2));
			eval[i].trim().renameStates();
		}

	}
	
	public void addHardConstraint(Constraint C)
	{
		if (!buildEval) return;
		
		// Compiled with the hard compiler, so intersecting removes violating strings instead of
		// adding weight.
		FSM M = compileConstraint(C, true);

		for (int i = 0; i < eval.length; i++)
		{
			eval[i] = Intersect.apply(M, eval[i],
					new TransitionMatcher().match(12).
					inputFrom(2).outputFrom(2).weightFrom(2));
			eval[i].trim().renameStates();
		}
	}
	
	public void addStarSegment()
	{
		// The mask is copied before use as the lookup key into projection 0's natural classes, so
		// the shared mask is not exposed.
		BitSet segmentSet = (BitSet) Maxent.projections[0].segmentMask.clone();
		NaturalClass segmentClass = Maxent.projections[0].naturalClasses.get(segmentSet);
		addSoftConstraint(new Constraint(Maxent.projections[0], new NaturalClass[] {segmentClass}), INITIAL_WEIGHT, true);
	}


      //for batch loading of pre-generated constraint files (weights optional)
      public void addSoftConstraint(Constraint[] constraints_, double[] weights_)
      {
	  // Without eval each constraint goes through the single-constraint path with training off;
	  // with eval the constraint machines are combined first so eval is intersected only once.
	  if (!buildEval) {
	        for (int i = 0; i < constraints_.length; i++) addSoftConstraint(constraints_[i], 
										(weights_ == null ? INITIAL_WEIGHT : weights_[i]), false);
	  } else {
	      // intersect constraints in batch mode, for efficiency
	      FSM base = FSMUtil.boundedSigmaStarAcceptor(alphabet.syms);
	      // allC accumulates the product of every new constraint machine, starting from the
	      // bounded sigma-star acceptor.
	      FSM allC = base.copy(); 
	      TransitionMatcher Fbase= new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFrom(2);
	      for (int i = 0; i < constraints_.length; i++) {
		  System.out.println("Adding constraint " + (i+1) + "/" + constraints_.length);
		  Constraint C = constraints_[i];
		  // A constraint already in the model is skipped here, so its weight is not summed as it
		  // is in the single-constraint path.
		  if (!constraintList.contains(C)) {
		      //add the constraint & update all class-level variables
		      constraintList.add(C);
		      constraintSet.add(C);
		      lambda = (lambda == null ? new double[1] : Arrays.copyOf(lambda, lambda.length + 1));
		      lambda[lambda.length - 1] = (weights_ == null ? INITIAL_WEIGHT : weights_[i]);
		      observed = (observed == null ? new double[1] : Arrays.copyOf(observed, observed.length + 1));
		      observed[observed.length - 1] = getObserved(C);
		      
		      FSM M = compileConstraint(C, false);	
		      // Each constraint is restricted to base and determinized before joining allC; F then
		      // merges the weights via WeightFactory_MIntersect, and allC is re-determinized and
		      // trimmed each step to keep it small.
		      M = Intersect.apply(base, M, Fbase);
		      M = SubsetDeterminization.apply(M);
		      allC = Intersect.apply(M, allC, F);
		      allC = SubsetDeterminization.apply(allC);
		      allC.trim().renameStates();
		      
		  }		  
	      }
	      //initialize structures and update the eval once after all constraints are added
	      grad = new double[lambda.length];
	      regularizerGrad = new double[lambda.length];
	      dataPlog = new double[lambda.length];
	      objective = new double[lambda.length];
	      heldoutPlog = (heldout == null ? null : new double[lambda.length]);

	      RealSR = new RealSemiring();
	      TropicalSR = new TropicalSemiring();
	      LogSR = new LogSemiring();
	      ExpectationSR = new ExpectationSemiring(lambda.length);
	      // A single intersection of the combined machine into every eval machine, which rebuilds
	      // G and the best-path helpers.
	      updateEval(allC);   //update eval with all the constraints
	  }
      }

	public void addSoftConstraint(Constraint C, boolean trainWeights)
	{
	      addSoftConstraint(C, INITIAL_WEIGHT, trainWeights);		
	}

	/**
	 * A constraint already present has weight added to its current entry, e.g. 1.0 plus 1.0 gives
	 * 2.0, and eval, the arrays and the plog histories stay unchanged.
	 */
	public void addSoftConstraint(Constraint C, double weight, boolean trainWeights)
	{
		boolean newConstraint = true;
		
	      if (constraintList.contains(C)) {
		  newConstraint = false;
		  lambda[constraintList.indexOf(C)] = lambda[constraintList.indexOf(C)] + weight;
	       }	
	       else {
		  
		   // A new constraint is appended, so its index equals the old constraint count and every
		   // parallel array grows by one at the end.
		   Maxent.nConstraints++;
		   constraintSet.add(C);
		   constraintList.add(C);
		   lambda = (lambda == null ? new double[1] : Arrays.copyOf(lambda, lambda.length + 1));
		   lambda[lambda.length - 1] = weight;
		   observed = (observed == null ? new double[1] : Arrays.copyOf(observed, observed.length + 1));
		   observed[observed.length - 1] = getObserved(C);
		   // Gradient buffers are replaced by zeroed arrays of the new length.
		   grad = new double[lambda.length];
		   regularizerGrad = new double[lambda.length];
		   
		   RealSR = new RealSemiring();
		   TropicalSR = new TropicalSemiring();
		   LogSR = new LogSemiring();
		   ExpectationSR = new ExpectationSemiring(lambda.length);	
		   
		   if (buildEval)
		      {
			 System.out.println("Updating eval ...");
			 // Soft compilation adds a violation-count weight for the new constraint to every eval
			 // path.
			 FSM M = compileConstraint(C, false);	
			 updateEval(M);  
		      }
	       }
	      if (corpus != null)
	      {
		  // Retraining needs a corpus; trainer.apply receives the live lambda array, so the
		  // model's weights change in place.
		  if (trainWeights)
		    {
		      System.out.println("Retraining weights ...");
		      trainer.apply(this, lambda);
		      System.out.println("done");
		    }
		    System.out.println("logZ = " + Arrays.toString(getLogZ()));
	      }
	      
	      // Entry k of each history holds the values right after the k-th new constraint; the
	      // latest values are also copied into Maxent's static fields.
	      if (newConstraint) {
		// these are only updated if the constraint is new
		dataPlog = (dataPlog == null ? new double[1] : Arrays.copyOf(dataPlog, dataPlog.length + 1));
		dataPlog[dataPlog.length - 1] = getDataPlog();
		Maxent.dataPlog = dataPlog[dataPlog.length - 1];
	      
		objective = (objective == null ? new double[1] : Arrays.copyOf(objective, objective.length + 1));
		objective[objective.length - 1] = getObjectiveValue();
		Maxent.objectiveValue = objective[objective.length - 1];
		
		if (heldout != null)
		    {
		      heldoutPlog = (heldoutPlog == null ? new double[1] : Arrays.copyOf(heldoutPlog, heldoutPlog.length + 1));
		      heldoutPlog[heldoutPlog.length - 1] = getHeldoutPlog();
		    }
	      }
	}

	/**
	 * The compiled machine is restricted to projection 0's bounded sigma-star, trimmed,
	 * determinized, then trimmed and renumbered, giving eval a deterministic machine with compact
	 * state ids.
	 */
	public FSM compileConstraint(Constraint C, boolean isHardConstraint)
	{
		//compile C and restrict it to the bounded sigma-star acceptor of the base projection
		FSM M = null;
		
		if (isHardConstraint)
		{
			M = ConstraintCompiler.markednessHard(alphabet.syms, C.toRegExp());
		}
		else
		{
			M = ConstraintCompiler.markednessSoft(alphabet.syms, C.toRegExp());		
		}
		
		M = Intersect.apply(FSMUtil.boundedSigmaStarAcceptor(Maxent.projections[0].getAlphabet().syms), 
				M, new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFrom(2));
		M.trim();
		M = SubsetDeterminization.apply(M);
		M.trim().renameStates();

		return M;
	}

	public void updateEval(FSM M)
	{
		System.out.println("Updating eval ...");
		
		//intersect constraint with eval
		if (G == null)
		{
			G = new FSMQuick[eval.length];
			bestPathMaxent = (matchLengthDistrib ? new TrellisBestPathMaxent[eval.length] : new AcyclicBestPathMaxent3[eval.length]);
		}
		
		for (int i = 0; i < eval.length; i++)
		{
			eval[i] = Intersect.apply(M, eval[i], F);
			eval[i] = SubsetDeterminization.apply(eval[i]);
			eval[i].trim().renameStates();
			if (verbosity > 1)
			{
				System.out.println("*** size of eval: ");
				System.out.println("\tnumber of initial states: " + eval[i].initials.size());
				System.out.println("\tnumber of final states: " + eval[i].finals.size());
				System.out.println("\tnumber of transitions = " + eval[i].getNumberOfTransitions());
			}
			// The best-path helpers assume one start state, so any other count ends the program.
			if (eval[i].initials.size() != 1)
			{
				System.out.println("Error: compiled constraint has " + eval[i].initials.size() + " initial states, but a unique initial state is assumed by best-path algorithm)");
				System.exit(1);				
			}
			
			// G is rebuilt with a lexicographic semiring sized to the current constraint count, so
			// it must follow every change in lambda.length.
			G[i] = new FSMQuick(eval[i], new LexicographicSemiring(lambda.length));
			if (!cyclicEval)	//can't do it if eval is cyclic, since the dynamic programming solution won't converge
			{
				bestPathMaxent[i] = (matchLengthDistrib ? new TrellisBestPathMaxent() : new AcyclicBestPathMaxent3());
				bestPathMaxent[i].init(G[i], lambda.length);
			}
		}
	}
	
	public FSM[] getEval()
	{
		return eval;
	}

	public int getNumConstraints()
	{
		return lambda.length;
	}

	public  double[] getObserved()
	{
		return observed;
	}

	/**
	 * Counts violations on the projection's own corpus, scaled by Maxent.scale so the count
	 * matches expected values after scaling.
	 */
	public double getObserved(Constraint C)
	{
		return Maxent.scale * C.evaluate(C.proj.corpus, C.proj.corpusIndexer);
	}

	public void resetObserved()
	{
		// Recomputes every entry in constraintList order, e.g. after the corpus or scale changes.
		for (int i = 0; i < lambda.length; i++)
			observed[i] = getObserved(constraintList.get(i));
	}

	public  double[] getExpected()
	{
		ExpectationSemiringWeight value = null;

		// Forward pass over plog weights gives alpha per state; the backward pass on the reversed
		// machine gives beta and the total mass p; each transition adds alpha(q) times its
		// violation vector times beta(dest).
		if (cyclicEval)	//forward-backward over the cyclic eval machine
		{
			FSM H = eval[0].copy();
			WeightMapper_ViolationsToPlog mapper = new WeightMapper_ViolationsToPlog(lambda);
			H.mapWeights(mapper);
			System.out.println(H);

			//forward weights
			GenericBestPath.apply(H, LogSR, 1e-05);
			TIntDoubleHashMap alpha = new TIntDoubleHashMap();
			for (int q : GenericBestPath.d.keySet().toArray())
				alpha.put(q, Math.exp(((RealWeight) GenericBestPath.d.get(q)).value));

			//backward weights
			H.reverse();
			RealWeight p = (RealWeight) GenericBestPath.apply(H, LogSR, 1e-05);
			TIntDoubleHashMap beta = new TIntDoubleHashMap();
			for (int q : GenericBestPath.d.keySet().toArray())
				beta.put(q, Math.exp(((RealWeight) GenericBestPath.d.get(q)).value));

			double[] pv = new double[lambda.length];
			IntObjectIterator<Transitions> transIter = H.transitions.iterator();
			while (transIter.hasNext())
			{
				int q = transIter.next();
				for (Transition t : transIter.value())
				{
					int[] w_t = ((LexicographicWeight) t.weight).value;
					for (int i = 0; i < lambda.length; i++)
						pv[i] += alpha.get(q) * w_t[i] * beta.get(t.dest);
				}
			}

			value = new ExpectationSemiringWeight(Math.exp(p.value), pv);
			System.out.println(value);
			expected = value.pv;
			// Dividing by the total mass turns sums into expectations; a non-finite result is
			// clamped to Double.MAX_VALUE instead of stopping.
			for (int i = lambda.length - 1; i >= 0; i--)
			{
				expected[i] /= value.p;
				if (Double.isNaN(expected[i]) || Double.isInfinite(expected[i]))
					expected[i] = Double.MAX_VALUE;
			}
		}
		else
		{
			// The existing array is reused when big enough, so the returned array is the expected
			// field itself and callers that change it alter the model's state.
			if (expected == null || expected.length < lambda.length)
				expected = new double[lambda.length];
			else
				Arrays.fill(expected, 0);
			
			for (int i = 0; i < eval.length; i++)
			{
				// The expectation-semiring pass returns total mass p and violation-weighted sums
				// pv; pv/p is the per-string expectation under machine i.
				value = (ExpectationSemiringWeight) bestPathMaxent[i].applyExpectationSemiring(G[i], lambda);

				double[] expectedi = value.pv;

				for (int k = lambda.length - 1; k >= 0; k--)
				{
					expectedi[k] /= value.p;
					if (Double.isNaN(expectedi[k]) || Double.isInfinite(expectedi[k]))
					{
						System.out.println("Error: expected violation count is NaN/Infinite: " + expectedi[k]);
						System.exit(1);
					}
					// Machines are mixed by evalProb, e.g. probabilities 0.25 and 0.75 with
					// expectations 2 and 4 give 3.5.
					expected[k] += evalProb[i] * expectedi[k];	//weighted by the probability of the eval machine
				}
			}
		}

		if (verbosity > 5)
		{
			System.out.println("weights:\t" + Arrays.toString(lambda));
			System.out.println("value:\t" + value);
			System.out.println("expected:\t" + Arrays.toString(expected));
		}

		return expected;
	}

    /**
     * Sets the model weights to lambda, draws a fresh sample (replacing sample and Maxent.sample)
     * and estimates violation moments over its tokens; every entry is centered by subtracting the
     * product of means.
     */
    public double[][] getCovMatrix(double[] lambda) {
	// The lambda parameter shadows the field, and the weights are copied into the model before
	// sampling.
	setWeights(lambda);
	int N = lambda.length;
	double[][] cov = new double[N][N];
	double[] expect = new double[N];
	Corpus sample = getSample();
	// Dividing by total frequency weights each distinct string by its share, e.g. a frequency of 3
	// out of 10 weights that string by 0.3.
	double R = sample.total_data_freq;
	double[] v = new double[N];
	
	for (int k = 0; k < sample.data_size; k++)
	    {
	      int[] x = sample.rawData.get(k);
	      double f = sample.data_freq[k];
	      Arrays.fill(v, 0.0);
	      for (int i = 0; i < N; i++) v[i] = violations(x, constraintList.get(i));
	      
	      for (int i = 0; i < N; i++)
		{
		  expect[i] += f * v[i] / R;
		  cov[i][i] += f * v[i] * v[i] / R;
		  // Both triangles get the same increment, which keeps the matrix symmetric.
		  for (int j = i + 1; j < N; j++)
		    {
		      cov[i][j] += f * v[i] * v[j] / R;
		      cov[j][i] += f * v[j] * v[i] / R;
		    }
		}
	  }
	  
	  for (int i = 0; i < N; i++)
	    {
	      // Subtracting the product of means turns second moments into covariances, e.g.
	      // equal-frequency strings with violations 0 and 2 give mean 1, second moment 2, variance
	      // 1.
	      cov[i][i] = cov[i][i] - expect[i] * expect[i];
	      for (int j = i + 1; j < N; j++)
	        {
		  cov[i][j] = cov[i][j] - expect[i] * expect[j];
		  cov[j][i] = cov[j][i] - expect[i] * expect[j] ;
		}
	    }
	  return cov;
      }

	public double violations(int[] x, Constraint C)
	{
		return C.evaluate(x);
	}

	public double[] violations(int[] x)
	{
		double[] violations = new double[lambda.length];
		// The violation vector is in constraintList order, matching lambda.
		for (int i = lambda.length - 1; i >= 0; i--) violations[i] = violations(x, constraintList.get(i)) ;
		return violations;
	}

	/**
	 * Energy is minus the weighted violation sum, e.g. weights {2, 0.5} with violations {1, 2}
	 * give h = -3; length matching adds the log of the string's length bin probability.
	 */
	public double h(int[] x)
	{
		//energy h(x) for string x

		double h = 0.0;
		
		for (int i = lambda.length - 1; i >= 0; i--)
		{
			h -= lambda[i] * violations(x, constraintList.get(i));
		}

		if (matchLengthDistrib)
		{
			int len_x = length(x) - 1; //-1 because fsm lattice length = input length + 1 (because of start char)
			h += Math.log(evalProb[len_x]);		//evalProb may be zero if no data of that length was observed
		}

		return h;
	}

	public double logProb(int[] x)
	{
		//returns log probability for string x
		if (logZ == null) return Double.NaN;
		
		double h_x = h(x);
		// With length matching the string's own length bin picks the normalizer; otherwise the
		// single eval machine's value is used.
		double Z_x = (matchLengthDistrib ? logZ[length(x) - 1] : logZ[0]); //-1 because fsm lattice length = input length + 1 (because of start char)

		return h_x - Z_x;
	}

	public double pstar(int[] x)
	{
		// Unnormalized probability, exp of the energy, with no partition function.
		return Math.exp(h(x));
	}

	public int length(int[] x)
	{
		int len = 0;

		// Counts symbols up to the first -1 padding value and drops the two sentinels, e.g. four
		// symbols before the padding give length 2.
		for (int xi : x)
		{
			if (xi == -1) break;
			len++;
		}

		return len - 2;	//subtract origin and final sentinels
	}

	
	public double getDataPlog()
	{
		return getPlog(corpus);
	}

	public double getHeldoutPlog()
	{
		return getPlog(heldout);
	}

	public double getPlog(Corpus forms)
	{
		// Without a corpus or eval machines no probabilities exist, so the worst possible score is
		// returned.
		if (corpus == null || eval == null)
			return Double.MAX_VALUE;
		
		logZ = getLogZ();
		
		for (int i = 0; i < eval.length; i++)
		{
			// Non-finite log normalizers are replaced by -Double.MAX_VALUE, and Z then falls back
			// to Double.MIN_VALUE if exp fails, keeping later sums finite.
			if (Double.isNaN(logZ[i]) || Double.isInfinite(logZ[i]))
			{
				logZ[i] = -Double.MAX_VALUE;
			}

			Z[i] = Math.exp(logZ[i]);

			if (Double.isNaN(Z[i]) || Double.isInfinite(Z[i]))
			{
				Z[i] = Double.MIN_VALUE;
			}
		}

		double logPrD = 0;
		double n_x = 0;
		double h_x = 0;
		double Z_x = 0;
		double logPr_x = 0;
		int[] x = null;
		for (String form : forms.data.keySet())
		{
			x = forms.endata.get(form);
			
			h_x = h(x);
			//-1 because fsm lattice length = input length + 1 (because of start char)
			Z_x = (matchLengthDistrib ? logZ[length(x) - 1] : logZ[0]);
			logPr_x = (h_x - Z_x);
			n_x = forms.data.get(form).value;
			// Token frequency multiplies each form's log probability, e.g. counts 3 and 1 with log
			// probabilities -2 and -4 give -10, returned as 10 when scale is 1.
			logPrD += n_x * logPr_x;
		}

		return -Maxent.scale * logPrD;
	}

	public double getObjectiveValue()
	{
		if (corpus == null || corpus.data == null) return Double.MAX_VALUE;
		double energy = 0.0;

		// Energy is lambda dotted with the observed counts, then scaled by Maxent.gamma and
		// subtracted from the data plog.
		for (int i = lambda.length - 1; i >= 0; i--) energy += (lambda[i] * observed[i]);

		double value = getDataPlog() - (Maxent.gamma * energy);
		// The regularizer's log value is added on top, so a regularized objective is larger for
		// the same data fit.
		if (regularizer != null) value += regularizer.logValue(lambda);

		return value;
	}

	public double[] getLogZ()
	{
		if (eval == null || eval.length == 0) return null;

		//allocate structures for logZ and Z
		if (logZ == null || Z == null || logZ.length != eval.length || Z.length != eval.length)
		{
			logZ = new double[eval.length];
			Z = new double[eval.length];
		}

		 RealWeight value = null;
		 
		if (cyclicEval)
		{
			System.out.println("Error: MaxentModel no longer implemented for cyclic eval (which is numerically unstable)");
			System.exit(1);
		}
		else
		{
			for (int i = 0; i < eval.length; i++)
			{
				value = (RealWeight) bestPathMaxent[i].applyLogSemiring(G[i], lambda);
				// Negated because the helper returns sums of negative weights, so logZ[i] holds
				// log Z for eval machine i.
				logZ[i] = -value.doubleValue();	// minus because BestPathMaxent applyLogSemiring() returns sum of NEGATIVE weights
			}
		}
		return logZ;
	}

	public Corpus getSample()
	{
		// Each call builds a new corpus and replaces both the sample field and Maxent.sample.
		sample = new Corpus(alphabet);
		GraphSampler sampler = new GraphSampler();	//ancestor sampler object to use for sampling
		FSM evalTrellis = null;

		if (cyclicEval)
		{
			// The cyclic machine is bounded by intersecting it with a length-limited trellis so
			// the sampler works on a finite graph.
			evalTrellis = FSMUtil.boundedTrellisAcceptor(alphabet.syms, Maxent.minWordLength, Maxent.maxWordLength);
			evalTrellis = Intersect.apply(evalTrellis, eval[0], new TransitionMatcher().match(1).inputFrom(2).outputFrom(2).weightFrom(2));
			// The sample count is the corpus size clamped to the range minSampleSize to
			// maxSampleSize.
			int numberOfSamples = ((corpus.size >= Maxent.minSampleSize) ? corpus.size : Maxent.minSampleSize);
			numberOfSamples = (numberOfSamples <= Maxent.maxSampleSize ? numberOfSamples : Maxent.maxSampleSize);
			sampler.init(evalTrellis, lambda, Maxent.epsilon);

			for (int i = 0; i < numberOfSamples; i++)
			{
				sampler.sample();	//store sample in GraphSampler.sampleInput
				sample.updateCounts(GraphSampler.sampleInput, 0, GraphSampler.sampleLength);
			}
		}
		else
		{
			for (int i = 0; i < eval.length; i++)
			{
				evalTrellis = eval[i];
				// Samples per bin follow its probability, truncated, e.g. maxSampleSize 1000 and
				// probability 0.25 give 250.
				int numberOfSamples = (int) (Maxent.maxSampleSize * evalProb[i]);	//sample proportional to probability of occurrence in the length bin

				sampler.init(evalTrellis, lambda, Maxent.epsilon);

				for (int j = 0; j < numberOfSamples; j++)
				{
					// The sampler leaves each draw in static GraphSampler fields, so it must be
					// copied into the corpus before the next draw.
					sampler.sample();	//store sample in GraphSampler.sampleInput
					sample.updateCounts(GraphSampler.sampleInput, 0, GraphSampler.sampleLength);
				}
			}
		}

		// The corpus is compiled once after all draws, before its sizes are read or printed.
		sample.compile();
		System.out.println("sample size: " + sample.size + " (number of distinct strings: " + sample.data_size + ")");

		Maxent.sample = sample;	//set MaxEnt's sample variable
		return sample;
	}

	//helper methods for MFWithGradient interface
	public int getNumArguments()
	{
		return lambda.length;
	}

	public double getLowerBound(int arg)
	{
		return WEIGHT_LOWER_BOUND;
	}

	public double getUpperBound(int arg)
	{
		return WEIGHT_UPPER_BOUND;
	}

	public OrthogonalHints getOrthogonalHints()
	{
		//null = claim there are no orthogonal directions
		return null;
	}

	public double evaluate(double[] w)
	{
		double value = 0;

		return value;
	}

	public double evaluate(double[] w, double[] grad)
	{
		computeGradient(w, grad);
		return 0;
	}

	public void computeGradient(double[] grad)
	{
		// Uses the model's current weights as the evaluation point.
		computeGradient(lambda, grad);
	}

	public void computeGradient(double[] w, double[] grad)
	{
	      //optimize for log likelihood
	      setWeights(w);
	      observed = getObserved();
	      // getObserved returns the cached array; only expected is recomputed for the new weights.
	      expected = getExpected();

	      if (regularizer != null) {
		// The regularizer writes its gradient into regularizerGrad, which is added term by term
		// below.
		regularizerGrad = regularizer.grad1(lambda, regularizerGrad);
	      }

	     
	      int len = lambda.length;
	      double SMOOTH = 0.0;
	      double gradi = 0;

	      //compute gradient
	      for (int i = len-1; i >= 0; i--)
		{
		  //rescale expectation by number of data observations
		  expected[i] *= (Maxent.scale * corpus.size);
		  // The gradient entry is observed minus expected, e.g. 25 observed against 30 expected
		  // gives -5, plus any regularizer term.
		  gradi = (observed[i] + SMOOTH - expected[i]);			  
		  if (regularizer != null) gradi +=  regularizerGrad[i];
		  grad[i] = gradi;
		}

	        if (verbosity > 5)
	        {
		 System.out.println("lambda = " + Arrays.toString(lambda));
		 System.out.println("observed = " + Arrays.toString(observed));
		 System.out.println("expected = " + Arrays.toString(expected));
		 System.out.println("regularizerGrad = " + Arrays.toString(regularizerGrad));
	        }

		if (verbosity > 0)
		{
			System.out.print("(O-E) = ");
			for (int i = 0; i < observed.length; i++) System.out.print((observed[i] - expected[i]) + " ");
			System.out.println();
			System.out.println("grad = " + Arrays.toString(grad));		
		}
	}

	@Override
	public String toString()
	{
		//NB: call to getExpected() re-estimates expectations using current lambda
		expected = getExpected();
		StringBuffer rep = new StringBuffer();
		Constraint C = null;
		
		rep.append("projection\tconstraint\tweight\tobserved\texpected\tdataPlog\tobjective\theldoutPlog\tregex\n");
		for (int i = 0; i < constraintList.size(); i++)
		{
			C = constraintList.get(i);
			rep.append(C.proj.name);
			rep.append("\t");
			rep.append(C);
			rep.append("\t");
			rep.append(lambda[i]);
			rep.append("\t");
			rep.append(observed == null ? Double.NaN : observed[i]);
			rep.append("\t");
			rep.append(Maxent.scale * corpus.size * expected[i]);
			rep.append("\t");
			rep.append(dataPlog == null ? null : dataPlog[i]);
			rep.append("\t");
			rep.append(objective == null ? null : objective[i]);
			rep.append("\t");
			rep.append(heldoutPlog == null ? null : heldoutPlog[i]);
			rep.append("\t" + C.toSymRegExp());
			rep.append("\n");
		}

		return rep.toString();
	}
}
