package edu.jhu.maxent;

import edu.jhu.features.Corpus;
import edu.jhu.features.Projection;
import edu.jhu.util.IntTrieNode;

import java.util.ArrayList;
import java.util.Arrays;

import pal.statistics.ChiSquareDistribution;

/**
 * Scores a candidate constraint from its observed violations per form and the sample distribution
 * g over violation counts. apply returns the negated regularized gain, and FLOOR marks a
 * constraint that is not eligible.
 */
public class RegularizedGainEvaluator extends ConstraintEvaluator {

	// compute objective function
	// 
	// GAIN(\alpha,g) = \alpha \mu_{obs} - \log E_g[\alpha]
	// 
	// E_g[\alpha] = \sum_{\omega : g(\omega)>0} g(\omega) e^{\alpha \cdot \omega}
	// 
	// [Note]:  higher the value the more eligible
	
	// instance fields
	//
	
	Projection proj = null;
	
	Corpus data = null;
	Corpus sample = null;

	/**
	 * CHISQ_CRITICAL is derived from ALPHA, so change ALPHA only through the two-argument
	 * constructor or setAlpha, which recompute it.
	 */
	double ALPHA = 0.01;

	// critical value for chi-square with df = 1
	double CHISQ_CRITICAL = ChiSquareDistribution.quantile(1.0-ALPHA,1.0);
	
	double FLOOR = 0.0;
	
	// max number of observed violations for an eligible constraint
	int MAX_OBS_VIOLN = -1;
	/**
	 * A negative MAX_OBS_VIOLN turns the cap off.
	 */
	boolean MAX_OBS_VIOLN_FLAG = false;
	
	// given a constraint table maximum number of violations
	//	we define:  g_master = [0, ..., 0]; g = [0, ..., 0]
	//
	private int MAXIMUM_VIOLATIONS = 30;
	
	/**
	 * g[k] is the sample probability of exactly k violations. setG and apply can replace this
	 * array with one of another length, so g_max_indx must stay below the current g.length.
	 */
	private double[] g_master = new double[MAXIMUM_VIOLATIONS];
	private double[] g = new double[MAXIMUM_VIOLATIONS];
	/**
	 * All loops stop at g_max_indx, so trailing zero entries of g cost nothing.
	 */
	private int g_max_indx = 0;
	
	// scale factor taken from Maxent.scale
	private double scale = 0.0;		
	private double dataSize = 0.0;
	private double sampleSize = 0.0;	
	
	private double observedPerForm = 0.0;

	public int verbosity = 0;
	
	
	//
	// constructor(s)
	//

	public RegularizedGainEvaluator() {
		System.exit(1);
	}
	
	public RegularizedGainEvaluator(int MAX_OBS_VIOLN) {
		this.MAX_OBS_VIOLN = MAX_OBS_VIOLN;
		MAX_OBS_VIOLN_FLAG = (this.MAX_OBS_VIOLN >= 0);
		
		System.out.println("RegularizedGainEvaluator:");
		if(MAX_OBS_VIOLN_FLAG){
			System.out.println("	maximum observed violations = " + this.MAX_OBS_VIOLN);
		}
	}
	
	public RegularizedGainEvaluator(double alpha, int MAX_OBS_VIOLN) {
		this.ALPHA = alpha;
		this.CHISQ_CRITICAL = ChiSquareDistribution.quantile(1.0-this.ALPHA,1.0);
		this.MAX_OBS_VIOLN = MAX_OBS_VIOLN;
		MAX_OBS_VIOLN_FLAG = (this.MAX_OBS_VIOLN >= 0);
		
		System.out.println("RegularizedGainEvaluator:");
		System.out.println("	critical chi-square value = " + this.CHISQ_CRITICAL);
		if(MAX_OBS_VIOLN_FLAG){
			System.out.println("	maximum observed violations = " + this.MAX_OBS_VIOLN);
		}
	}

	
	//
	// setter methods
	//

	public void setData(Corpus corpus) {
		this.data = corpus;
	}
	
	public void setSample(Corpus sample) {
		this.sample = sample;
	}
	
	public void setAlpha(double alpha) {
		this.ALPHA = alpha;
		this.CHISQ_CRITICAL = ChiSquareDistribution.quantile(1.0-this.ALPHA,1.0);		
	}

	public void setObservedPerForm(double observedPerForm) {
		this.observedPerForm = observedPerForm;
	}

	public void setG(double[] g) {
		this.g = g;
	}

	@Override
	public double floor() {
		return FLOOR;
	}
	
	@Override
	public double apply(Constraint C) {
		return this.apply(C, null, -1.0);
	}
	
	public double apply(Constraint C, double[] g) {
		return this.apply(C, g, -1.0);
	}

	@Override
	public double apply(Constraint C, double observedPerForm,
			double expectedPerForm) {
		return this.apply(C, null, observedPerForm);
	}

	@Override
	public double apply(Projection proj, ArrayList<IntTrieNode> dataMatches, ArrayList<IntTrieNode> sampleMatches){
		double observedPerForm = Constraint.observedPerForm(proj.corpus, dataMatches);
		// This fills this.g in place and returns the highest violation index to use.
		int maxSampleVioln  = Constraint.violationProbDistrib(proj.sample,sampleMatches,this.g);
		
		return apply(this.g, maxSampleVioln, observedPerForm);
	}
	
	public double apply(Constraint C, double[] g, double observedPerForm) {
		
		// M = data size
		this.dataSize = Maxent.corpus.size;
				
		// A negative observedPerForm makes this method recompute the rate from C's corpus
		// projection into the field.
		if(observedPerForm < 0.0){
			this.observedPerForm  = C.observedPerForm(C.proj.corpus, C.proj.corpusIndexer);
		} else {
			this.observedPerForm = observedPerForm;
		}
		if(this.verbosity > 5)
			System.out.println("constraint: " + Arrays.toString(C.pattern));			
		if(this.verbosity > 5)
			System.out.println("empirical expectation = " + this.observedPerForm);
								
		
		// sample violation prob. distribution G estimate
		if(g == null){
			// With no g given, the sample distribution is written into the existing this.g array.
			C.violationProbDistrib(C.proj.sample, C.proj.sampleIndexer, this.g);
		} else {
			this.g = g;
		}
		// highest violation count with nonzero probability
		this.g_max_indx = 0;		
		// This keeps the last positive index, so an all-zero g gives 0.
		for(int i = 0; i < this.g.length; i++){
			if(this.g[i] > 0.0){
				this.g_max_indx = i;
			}
		}
					
		if(this.verbosity > 5){
			System.out.println("g =" + Arrays.toString(this.g));
		}
				
		return apply(this.g, this.g_max_indx, this.observedPerForm);
	}
	
	public double apply(double[] g, int g_max_indx, double observedPerForm) {
		
		this.g = g;
		this.g_max_indx = g_max_indx;
		this.observedPerForm = observedPerForm;
		
		this.scale = Maxent.scale;
		this.dataSize = Maxent.corpus.size;
				
		// skip constraints whose observed violations (scale * M * S) exceed MAX_OBS_VIOLN
		if(this.MAX_OBS_VIOLN_FLAG && (this.scale * this.dataSize * this.observedPerForm) > this.MAX_OBS_VIOLN){
			return FLOOR;
		}
								
		// wStar = max( \mu(w) )
		final double alpha = maximizeObjectiveFunction();
		// The optimizer returns alpha = -w. An alpha of 0 gives w* = 0, and E then equals the sum
		// of g.
		final double wStar = -alpha;
		final double E = computeExpectedWeightedPenalty(wStar);
				
		// lambda = -2 * (log p_W(D) - log p_{W^*}(D))
		// log p_W(D) = Z^* w^* M * S - M * log E_g[ exp(w^* * S) ] 
		final double negLogProbD = (wStar * this.scale * this.dataSize * this.observedPerForm) 
																+ (this.scale * this.dataSize * Math.log(E)) + Maxent.dataPlog;
		// The dataPlog terms cancel, so lambda = -2 * (w* * scale * M * S + scale * M * log E). It
		// is only printed.
		final double lambda = 2.0*(-negLogProbD - (-Maxent.dataPlog));
		
		
		if(this.verbosity > 0){
			System.out.println("		observedPerForm=" + this.observedPerForm);
			System.out.println("		g=" + Arrays.toString(Arrays.copyOf(this.g, this.g_max_indx+1)));
			System.out.println("		g_max_indx=" + this.g_max_indx);
			System.out.println("		wStar=" + wStar);
			System.out.println("		E[alpha g]=" + E);
			System.out.println("		-log E[alpha g]=" + -Math.log(E));
			System.out.println("		lambda=" + lambda);
		}
		
		// compute objective function
		// GAIN(\alpha,g) = (1+\gamma) \alpha \mu_{obs} - \log E_g[\alpha]
		double value = ((((1.0 + Maxent.gamma) * wStar * Maxent.scale * this.dataSize * this.observedPerForm) + ((Maxent.scale * this.dataSize) * Math.log(E))));
		// value is the negated gain, so the penalties are added to it. At wStar = 0 neither the l1
		// nor the l2 penalty changes the value.
		if(wStar > 0.0){
			value = value + Maxent.l1;
		}
		value = value + (Maxent.l2 * (wStar*wStar));
							
		// A NaN score ends the process instead of being ranked.
		if(Double.isNaN(value)){
			System.out.println("Error: RegularizedGainEvaluator.apply() returning NaN");
			System.exit(1);			
		}
		
		// negate to convert prioritize queue entries with high lambda values
		return -value;
	}
	
	
	@Override
	public double bound(Constraint C) {
		// Passing 0.0 rather than a negative rate means the observed rate is not recomputed from
		// C.
		return apply(C, null, 0.0);
	}

	double maximizeObjectiveFunction(){
		// Initialization
		final double WEIGHT_THRESHOLD = -Maxent.MAX_WEIGHT;
				
		// sanity check -- expected amount of penalty given zero weight
		double expectedPerForm = 0.0;
		// The expected violations per form at zero weight is sum k*g[k]. For g = {0.8, 0.2} this
		// gives 0.2.
		for (int k=g_max_indx; k>=0; k--) {
			expectedPerForm += k * this.g[k];		// penalty, probability, sample size
		}

		// Special case check -- is the optimal weight zero, or positive?
		if ((1.0 + Maxent.gamma) * this.observedPerForm >= expectedPerForm) {
			return FLOOR;
		}

		// Pick a good starting value for Newton's method (should we take into
		// account the prior as well?)
		double NEWTON_RAPHSON_TOL=1.0e-10;
		double NEWTON_RAPHSON_STEPS=200.0;
		double STEP_SIZE = 1.0;		
		
		// - special case to avoid -x/0
		gainDeriv1(1.0, 0.0);
		
		// Use Newton's method to calculate alpha = -weight
		double alpha = (this.observedPerForm == 0.0 ? WEIGHT_THRESHOLD : 2.0);
				
		// Newton-Raphson Method 
		double alpha_old = alpha;
		double alpha_delta = 0.0;
		int step = 0;
		//
		double beta = 0.0;
		double d1 = 0.0;
		double d2 = 0.0;
		
		// This runs at most 201 Newton steps (0 through 200 inclusive). A step that lands at or
		// below -MAX_WEIGHT, or gives NaN, is clamped to -MAX_WEIGHT. Iteration stops once a step
		// moves alpha by less than 1e-10.
		for (step = 0; step <= NEWTON_RAPHSON_STEPS; step++) {
			beta = Math.exp(alpha);
			d1 = gainDeriv1(beta, alpha); // first derivative
			d2 = gainDeriv2(beta, alpha); // second derivative
			// update alpha
			alpha = alpha_old - STEP_SIZE * (d1/d2);
			// sanity check
			if(!(alpha > WEIGHT_THRESHOLD) || Double.isNaN(alpha)){
				alpha = WEIGHT_THRESHOLD;						
			}		
			// termination
			alpha_delta = (alpha > alpha_old ? (alpha - alpha_old) : (alpha_old - alpha));
			if(alpha_delta < NEWTON_RAPHSON_TOL){
				break;
			}
			alpha_old = alpha;
		}
		
		// if alpha > 0 => w < 0, which is invalid
		if(alpha > 0.0){
			return FLOOR;
		}
		
		if(this.verbosity > 5){
			System.out.println("		alpha = " + alpha);
		}
		return alpha;
	}

	/**
	 * E = sum_k g[k] * e^(-w* k), with beta^k built by repeated multiplication. For example, g =
	 * {0.8, 0.2} and w* = ln 2 give beta = 0.5 and E = 0.8 + 0.1 = 0.9.
	 */
	double computeExpectedWeightedPenalty(double wStar){
		// retrieve local variables
		double g_k = 0.0;
		double E = 0.0;	// E_g [ e^{W^* * \omega} ] = e^{W \cdot \omega}
				
		// E-step:  compute E[\alpha g]
		double beta = Math.exp(-wStar);
		double betaToKthPower = 1.0;	// 0-th power
		
		for(int k = 0; k <= this.g_max_indx; k++){
			g_k = this.g[k];
			E += g_k * betaToKthPower;
			betaToKthPower *= beta;
		}		
		return E;
	}
	
	/**
	 * The first derivative in alpha is (1+gamma)S - E_q[k] + l1 - 2*l2*alpha, where q[k] is
	 * proportional to g[k]*beta^k. If g is zero up to g_max_indx, the denominator is 0.
	 */
	double gainDeriv1(double beta, double alpha){
		double value = 0.0;
		
		double numerator = 0.0;
		double denominator = 0.0;
		double x_k = 0.0;
		double betaToKthPower = 1.0;	// 0-th power
				
		for(int k = 0; k <= g_max_indx; k++){
			// g[k] v
			x_k = this.g[k] * betaToKthPower;
			numerator += k * x_k;
			denominator += x_k;
			// update beta^k
			betaToKthPower *= beta;
		}
		
		numerator /= denominator;
		// d/dgain(alpha)
		value = ((1.0 + Maxent.gamma) * this.observedPerForm) - numerator;
		// subtract l1 regularization
		value = value - (-Maxent.l1);
		// subtract l2 regularization
		value = value - (2.0 * Maxent.l2 * alpha);  
												
		return value;
	}
	
	/**
	 * The second derivative is minus the variance of k under q, minus 2*l2. It is 0 when q puts
	 * all its mass on one count and l2 is 0.
	 */
	double gainDeriv2(double beta, double alpha){
		double value = 0.0;
		
		double q_expag = 0.0;
		double q_expag_g = 0.0;
		double q_expag_g2 = 0.0;
		double x_k = 0.0;
				
		double betaToKthPower = 1.0;	// 0-th power		
		for(int k = 0; k <= g_max_indx; k++){
			// x = g[k] * v;
			x_k = this.g[k] * betaToKthPower;
			q_expag += x_k;
			q_expag_g += (x_k * k);
			q_expag_g2 += (x_k * k * k);
			// update beta^k 
			betaToKthPower *= beta;
		}
		
		value = -((q_expag_g2/q_expag) - ((q_expag_g/q_expag) * (q_expag_g/q_expag)));			
		
		// subtract l2 regularization
		value = value - (2 * Maxent.l2); 
		
		return value;
	}
		
	// Orders values in descending order: returns a positive integer if the first
	//	argument is less than the second, zero if equal, and a negative integer if greater.
	//
	@Override
	public int compare(double a, double b){
		if(a < b){
			return 1;
		} else if(a > b){
			return -1;
		} else {
			return 0;
		}
	}
	
	
	// main
	//	
	public static void main(String[] args) throws Exception {

		RegularizedGainEvaluator eval = new RegularizedGainEvaluator(-1);
		Maxent.corpus = new Corpus(null);
		double observedPerForm = 0.0;
		
		final double[] g = {0.81646, 0.18354, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 
				                    0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 
				                    0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 
				                    0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000,
				                    0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000, 0.00000};
		
		eval.verbosity = 10;
		Maxent.l1 = 0.0;
		Maxent.l2 = 0.0;
		
		final double alpha = eval.apply(g, eval.MAXIMUM_VIOLATIONS, observedPerForm);
		System.out.println("alpha = " + alpha);
		final double wStar = -alpha;
		final double E = eval.computeExpectedWeightedPenalty(wStar);
		System.out.println("E = " + E);
	}
	
}
