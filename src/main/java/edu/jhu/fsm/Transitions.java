package edu.jhu.fsm;

import java.util.ArrayList;

/**
 * The arcs leaving one state.
 */
public class Transitions extends ArrayList<Transition> {
}
