package edu.jhu.fsm;

/**
 * Combines the weights of an intersection of context-constraint machines: machine 1's marks
 * followed by machine 2's (null = no marks).
 */
public class WeightFactory_MarkList extends WeightFactory {

	public Weight apply(Weight w1, Weight w2) {
		MarkListWeight w = new MarkListWeight();
		if (w1 != null) w.addAll((MarkListWeight) w1);
		if (w2 != null) w.addAll((MarkListWeight) w2);
		return w;
	}
}
