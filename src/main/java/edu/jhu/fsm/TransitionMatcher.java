package edu.jhu.fsm;

/**
 * Says which arcs of two machines match in an intersection and where the product arc takes its
 * input, output and weight from (machine 1 or 2; default 1), or combines the weights by a factory.
 */
public class TransitionMatcher {

	public int match = 1; // 1 = inputs equal, 12 = inputs and outputs equal
	public int inputFrom = 1, outputFrom = 1, weightFrom = 1;
	public WeightFactory weightFactory = null;

	public TransitionMatcher match(int k) { match = k; return this; }

	public TransitionMatcher inputFrom(int k) { inputFrom = k; return this; }

	public TransitionMatcher outputFrom(int k) { outputFrom = k; return this; }

	public TransitionMatcher weightFrom(int k) { weightFrom = k; return this; }

	public TransitionMatcher weightFactory(WeightFactory f) { weightFactory = f; return this; }

	// do arcs t1 (machine 1) and t2 (machine 2) match?
	public boolean matches(Transition t1, Transition t2) {
		if(t1.input != t2.input) return false;
		return match != 12 || t1.output == t2.output;
	}

	// the product arc of matching arcs t1 and t2, from src to dest
	public Transition apply(int src, Transition t1, Transition t2, int dest) {
		int input = (inputFrom == 2) ? t2.input : t1.input;
		int output = (outputFrom == 2) ? t2.output : t1.output;
		Weight w;
		if(weightFactory != null) w = weightFactory.apply(t1.weight, t2.weight);
		else w = (weightFrom == 2) ? t2.weight : t1.weight;
		return new Transition(src, input, output, w, dest);
	}
}
