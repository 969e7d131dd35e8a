/*
 * Runs the constraint learner from the command line. Options are parsed by reflection into public
 * static fields, and these fields, together with the alphabet, corpus, projections and model, are
 * the shared state that the rest of the program reads. apply reads the inputs and builds one
 * projection over all segments plus one per named tier. It then builds the model with its
 * regularizer, optional filter and starting grammar. After that it repeatedly samples from the
 * model, searches every projection and adds the best constraint, until maxConstraints is reached
 * or no constraint is found. Defaults are captured once at class load, so setOptions can reset
 * every option before each run.
 */
package edu.jhu.maxent;

import edu.jhu.features.Alphabet;
import edu.jhu.features.Corpus;
import edu.jhu.features.CorpusReader;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.NaturalClass;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrie;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The program start: holds the static state that the other classes read, reads the options
 * (-name value, each setting the static field of that name) and runs the learner.
 */
public class Maxent {

	// state read by the other classes
	public static Projection[] projections = null;
	public static Alphabet alphabet = null;
	public static Corpus corpus = null;
	public static Corpus sample = null;
	public static MaxentModel model = null;
	public static double dataPlog = 0.0;
	public static double objectiveValue = 0.0;
	/**
	 * Reset to 0 by setOptions at the start of each run.
	 */
	public static int nConstraints = 0;
	/**
	 * Not in OPTIONS, so no flag changes it; readCorpus passes it to the corpus reader.
	 */
	public static boolean addWordBoundaries = true;

	// options, with their defaults
	public static String features = null;				//feature matrix
	public static String train = null;					//training corpus
	public static String heldout = null;				//held-out corpus
	public static String test = null;					//test corpus, written as a tableau
	public static String grammar = null;				//grammar to start from
	public static String filter = null;					//filter machine applied to eval
	public static String candidates = null;				//candidate constraints for list search
	public static String folds = null;					//folder of cross-validation folds
	public static String out = "grammar.txt";			//grammar written at the end
	public static String tableau = "tableau.txt";		//tableau of the test forms
	public static String tiers = null;					//natural classes of the tiers, separated by spaces
	public static String search = "default";			//default, enumerator, extending or scope
	public static String evaluator = "oe";				//list search: oe (observed/expected) or ome (observed-expected)
	public static String regularizer = "none";			//none, l1, l2, we or composite
	/**
	 * Caps the learning rounds in apply; each round adds at most one constraint.
	 */
	public static int maxConstraints = 10;
	/**
	 * Copied into every projection and passed to the enumerators and gain searches as the longest
	 * constraint.
	 */
	public static int maxConLength = 3;
	public static double minGain = 1.0;
	public static double scale = 1.0;
	public static double gamma = 0.0;
	public static double l1 = 0.0;
	public static double l2 = 0.0;
	public static double mu = 0.0;
	public static double sigma2 = 1.0;
	public static double weSigma1 = 1.0;
	public static double weSigma2 = 2.0;
	public static double epsilon = 1e-10;
	public static int minWordLength = 2;
	public static int maxWordLength = 9;
	public static int minSampleSize = 1000;
	public static int maxSampleSize = 10000;
	/**
	 * Not in OPTIONS, so no flag sets it and setOptions never resets it.
	 */
	public static double MIN_WEIGHT = 0.0;
	public static double MAX_WEIGHT = 10.0;
	public static boolean matchLengthDistrib = false;
	public static boolean randomSearch = false;
	public static boolean expectedValueAnalysis = false;
	public static boolean covMatrix = false;

	/**
	 * Each name must equal a public static field of this class, because the static block and
	 * setOptions look fields up by name; a misspelt name makes getField throw, and the class fails
	 * to load.
	 */
	static final String[] OPTIONS = {"features", "train", "heldout", "test", "grammar", "filter",
		"candidates", "folds", "out", "tableau", "tiers", "search", "evaluator", "regularizer",
		"maxConstraints", "maxConLength", "minGain", "scale", "gamma", "l1", "l2", "mu", "sigma2",
		"weSigma1", "weSigma2", "epsilon", "minWordLength", "maxWordLength", "minSampleSize",
		"maxSampleSize", "matchLengthDistrib", "randomSearch", "expectedValueAnalysis", "covMatrix"};
	/**
	 * Input-file options; setOptions checks that each one given can be read before anything is
	 * opened. out and tableau are outputs, so they are left out.
	 */
	static final String[] FILE_OPTIONS = {"features", "train", "heldout", "test", "grammar",
		"filter", "candidates", "folds"};
	/**
	 * Each option's value at class load. Primitive values are stored boxed, and Field.set unboxes
	 * them when they are restored.
	 */
	static HashMap<String, Object> defaults = new HashMap<String, Object>();

	static {
		try {
			for(String name : OPTIONS) defaults.put(name, Maxent.class.getField(name).get(null));
		} catch(Exception e) { throw new RuntimeException(e); }
	}

	public static void main(String[] args) throws Exception {
		// Exits with status 1 on a bad option or file; exceptions from learning propagate out of
		// main.
		if(!apply(args)) System.exit(1);
	}

	/**
	 * Runs the learner with the given options; returns false, after printing the error and the
	 * usage, when an option or an input file is wrong.
	 */
	public static boolean apply(String[] args) throws Exception {
		String error = setOptions(args);
		if(error != null) {
			System.out.println("Error: " + error);
			System.out.println(usage());
			return false;
		}

		// inputs
		alphabet = FeatureMatrixReader.apply(features);
		// The boundary names are set on the symbol table before any corpus is read.
		alphabet.syms.setWordBegin("<#");
		alphabet.syms.setWordEnd("#>");
		corpus = readCorpus(train);
		Corpus heldoutCorpus = (heldout == null) ? null : readCorpus(heldout);

		// projection 0 and one tier for each natural class named
		String[] tierNames = (tiers == null) ? new String[0] : tiers.trim().split("\\s+");
		// Slot 0 is the projection over the whole alphabet and slots 1.. follow tierNames; for
		// example, -tiers "a b" gives three projections.
		projections = new Projection[tierNames.length + 1];
		projections[0] = new Projection(alphabet, false);
		for(int i = 0; i < tierNames.length; i++) {
			// Names are resolved against projection 0. An unknown name ends the run before any
			// model is built.
			NaturalClass tier = NaturalClassUtil.fromString(projections[0], tierNames[i]);
			if(tier == null) {
				System.out.println("Error: unknown natural class " + tierNames[i]);
				return false;
			}
			projections[i + 1] = new Projection(alphabet, false, tierNames[i], tier.segs);
		}
		// setCorpus runs before constraintTrie, which reads proj.corpusIndexer for the extending
		// and scope searches.
		for(Projection proj : projections) {
			proj.maxConLength = maxConLength;
			proj.setCorpus(corpus);
			proj.conTrie = constraintTrie(proj);
		}

		// the model; a filter goes into eval before any constraint
		if(folds != null) regularizer = "composite";
		// This is built after the -folds override above, so -folds always gives a composite
		// regularizer. The last argument is true only when no filter is given.
		model = new MaxentModel(alphabet, corpus, heldoutCorpus, newRegularizer(), null, null,
				true, false, matchLengthDistrib, filter == null);
		// The filter and star segment go in before readGrammar, so grammar constraints join a
		// model that already has them.
		if(filter != null) {
			model.addFilter(FilterReader.apply(filter, projections[0]));
			model.addStarSegment();
		}
		if(grammar != null) readGrammar();

		// list search candidates, one list per projection
		ConstraintEvaluator listEvaluator = evaluator.equals("ome") ? new ObservedMinusExpectedConstraintEvaluator() : new ObservedOverExpectedConstraintEvaluator();
		// Stays null without -candidates, which makes every round use the gain-based search
		// instead.
		ListBasedConstraintSearch[] listSearch = null;
		if(candidates != null) {
			// GrammarReader leaves its results in static fields. The candidates are split into
			// lists by the projection object they belong to.
			GrammarReader.apply(candidates);
			listSearch = new ListBasedConstraintSearch[projections.length];
			for(int i = 0; i < projections.length; i++) {
				LinkedList<Constraint> L = new LinkedList<Constraint>();
				for(Constraint C : GrammarReader.constraints)
					if(C.proj == projections[i]) L.add(C);
				listSearch[i] = new ListBasedConstraintSearch(projections[i], listEvaluator, L);
			}
		}

		// learning: sample, search every projection, add the best constraint
		ConstraintEvaluator gainEvaluator = new RegularizedGainEvaluator(-1);
		// Each round draws a fresh sample, hands it to every projection and picks at most one
		// constraint; the loop ends early when none is found.
		for(int n = 0; n < maxConstraints; n++) {
			System.out.println("*** constraint " + (n + 1));
			sample = model.getSample();
			for(Projection proj : projections) proj.setSample(sample);

			Constraint best = null;
			if(listSearch != null) {
				// Only a compare result of -1 replaces the current best, so any other result keeps
				// the earlier projection's choice.
				double bestValue = listEvaluator.floor();
				ListBasedConstraintSearch bestSearch = null;
				for(ListBasedConstraintSearch s : listSearch) {
					Constraint C = s.apply();
					if(C != null && listEvaluator.compare(s.bestValue, bestValue) == -1) {
						best = C;
						bestValue = s.bestValue;
						bestSearch = s;
					}
				}
				// Only the winning list loses its constraint; the other lists keep their
				// candidates for later rounds.
				if(bestSearch != null) bestSearch.remove(best);
			} else {
				// Gain searches are rebuilt every round, so none of them carries state over from
				// an earlier sample.
				GainBasedConstraintSearch[] gainSearch = new GainBasedConstraintSearch[projections.length];
				for(int i = 0; i < projections.length; i++)
					gainSearch[i] = new GainBasedConstraintSearch(projections[i], gainEvaluator, minGain);
				if(randomSearch) new RandomConstraintSearch().apply(projections, gainSearch);
				// Starting at 0.0 with a strict >, only a positive gain can win, and a tie keeps
				// the earlier projection. For example, gains of 0.0 everywhere give no constraint
				// and end the loop.
				double bestGain = 0.0;
				for(GainBasedConstraintSearch s : gainSearch) {
					Constraint C = s.apply(maxConLength);
					if(C != null && s.getBestGain() > bestGain) {
						best = C;
						bestGain = s.getBestGain();
					}
				}
			}
			if(best == null) {
				System.out.println("no more constraints found");
				break;
			}
			System.out.println("adding constraint " + best);
			model.addSoftConstraint(best, true);
		}

		// outputs
		System.out.println(model);
		GrammarWriter.apply(out, alphabet, model);
		if(test != null) {
			// Its return value is discarded; the call is made before TableauWriter reads the
			// model.
			model.getLogZ();
			TableauWriter.apply(tableau, alphabet, model, readCorpus(test));
		}
		if(covMatrix) {
			for(double[] row : model.getCovMatrix(model.lambda)) System.out.println(Arrays.toString(row));
		}
		if(expectedValueAnalysis) {
			// One flag per constraint now in the model, all set to true.
			boolean[] unclamped = new boolean[model.constraintList.size()];
			Arrays.fill(unclamped, true);
			ExpectedValueAnalysis.apply(model, unclamped);
		}
		if(folds != null) new CrossValidationTuning(model, folds).apply();
		return true;
	}

	// sets the options from args; returns an error message, or null
	static String setOptions(String[] args) throws Exception {
		// Every option is reset to its default first, so repeated calls to apply do not inherit
		// earlier values.
		for(String name : OPTIONS) Maxent.class.getField(name).set(null, defaults.get(name));
		nConstraints = 0;
		// Arguments are read as -name value pairs; for example, -maxConstraints 5 sets
		// maxConstraints to 5, and a trailing name with no value is an error.
		for(int i = 0; i < args.length; i += 2) {
			String name = args[i].replaceFirst("^-", "");
			// Only one leading dash is stripped. An argument without a dash, or a name not in
			// OPTIONS, is rejected.
			if(!args[i].startsWith("-") || !Arrays.asList(OPTIONS).contains(name)) return "unknown option " + args[i];
			if(i + 1 >= args.length) return "missing value for " + args[i];
			Field f = Maxent.class.getField(name);
			String value = args[i + 1];
			try {
				// Converts by the field's declared type. Boolean.parseBoolean never throws, so any
				// text other than true, ignoring case, gives false.
				if(f.getType() == int.class) f.set(null, Integer.parseInt(value));
				else if(f.getType() == double.class) f.set(null, Double.parseDouble(value));
				else if(f.getType() == boolean.class) f.set(null, Boolean.parseBoolean(value));
				else f.set(null, value);
			} catch(NumberFormatException e) { return "bad value " + value + " for " + args[i]; }
		}
		// Checked only after every flag has parsed.
		if(features == null || train == null) return "-features and -train are required";
		for(String name : FILE_OPTIONS) {
			String file = (String) Maxent.class.getField(name).get(null);
			if(file != null && !new File(file).canRead()) return "cannot read " + file + " (-" + name + ")";
		}
		return null;
	}

	static String usage() throws Exception {
		StringBuffer usage = new StringBuffer("usage: java edu.jhu.maxent.Maxent -features FILE -train FILE [-name value ...]\noptions (default):");
		// Lists the loaded defaults, not the current field values.
		for(String name : OPTIONS) usage.append("\n\t-" + name + " (" + defaults.get(name) + ")");
		return usage.toString();
	}

	static Corpus readCorpus(String file) throws Exception {
		Corpus C = CorpusReader.apply(file, alphabet, addWordBoundaries);
		C.compile();
		return C;
	}

	// the constraint trie that the search walks, or null for the default search
	static IntTrie constraintTrie(Projection proj) {
		NaturalClass[] classes = proj.naturalClasses.naturalClasses;
		// Any other search name, including default, gives null.
		if(search.equals("enumerator"))
			return new ConstraintEnumerator().apply(proj, maxConLength, null);
		if(search.equals("extending"))
			return new ExtendingConstraintEnumerator().apply(alphabet, classes, proj.corpusIndexer, new DummyConstraintPruner(), maxConLength);
		if(search.equals("scope")) {
			// Filled for every ordered pair, so the diagonal is always true. Indexing by id
			// requires ids from 0 to classes.length - 1.
			boolean[][] reln = new boolean[classes.length][classes.length];
			for(NaturalClass a : classes) {
				for(NaturalClass b : classes) {
					BitSet segs = (BitSet) a.segs.clone();
					segs.andNot(b.segs);
					reln[a.id][b.id] = segs.isEmpty();	//a is contained in b
				}
			}
			return new ExtendingConstraintEnumerator().apply(alphabet, classes, proj.corpusIndexer, new ScopeContainmentConstraintPruner(classes, reln), maxConLength);
		}
		return null;
	}

	static Regularizer newRegularizer() {
		// Any other name, including none, gives null.
		if(regularizer.equals("l1")) return new L1Regularizer();
		if(regularizer.equals("l2")) return new L2Regularizer(mu, sigma2);
		if(regularizer.equals("we")) return new WeightEliminationRegularizer(weSigma1, weSigma2);
		// l1 and l2 weight the two parts; mu and sigma2 configure the L2 part.
		if(regularizer.equals("composite"))
			return new CompositeRegularizer(new Regularizer[] {new L1Regularizer(), new L2Regularizer(mu, sigma2)}, new double[] {l1, l2});
		return null;
	}

	// adds the grammar's constraints in one batch; given weights are kept, else they are trained
	static void readGrammar() throws Exception {
		GrammarReader.apply(grammar);
		Constraint[] constraints = GrammarReader.constraints.toArray(new Constraint[0]);
		double[] weights = null;
		if(GrammarReader.hasWeights) weights = GrammarReader.weights.stream().mapToDouble(Double::doubleValue).toArray();
		// All constraints are added in one call. Without weights, the model is then trained once
		// over all of them.
		model.addSoftConstraint(constraints, weights);
		// With weights, each one goes to lambda at its constraint's position in constraintList,
		// which need not match its order in the file.
		if(weights == null) model.trainer.apply(model, model.lambda);
		else
			for(int i = 0; i < constraints.length; i++) model.lambda[model.constraintList.indexOf(constraints[i])] = weights[i];
	}
}
