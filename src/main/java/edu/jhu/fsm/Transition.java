package edu.jhu.fsm;

/**
 * Arc src -input:output/weight-> dest (epsilon = -1). id and prob are scratch for the best-path code.
 */
public class Transition {

	public int src, input, output;
	public Weight weight;
	public int dest;
	public int id = -1;
	public double prob;

	public Transition(int src, int input, int output, Weight weight, int dest) {
		this.src = src;
		this.input = input;
		this.output = output;
		this.weight = weight;
		this.dest = dest;
	}

	// acceptor arc (output = epsilon)
	public Transition(int src, int input, Weight weight, int dest) {
		this(src, input, -1, weight, dest);
	}

	public String toString() { return src + " " + input + ":" + output + "/" + weight + " " + dest; }
}
