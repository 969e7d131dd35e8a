/*
 * Builds one weighted FSM from a list of ContextConstraints by compiling each constraint and
 * intersecting it with the running result, trimming after every intersection. prune then walks the
 * machine breadth-first from its initial states, deletes transitions whose mark-list weights sum
 * below zero, and trims. The iterators and the visited set and queue are static, so every call and
 * instance shares them, and concurrent calls would interfere. main loads a feature file, sets word
 * boundaries, builds natural classes, and compiles three nasal constraints.
 */
package edu.jhu.maxent;

import edu.jhu.features.Alphabet;
import edu.jhu.features.FeatureMatrixReader;
import edu.jhu.features.Projection;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.Intersect;
import edu.jhu.fsm.MarkListWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.fsm.TransitionMatcher;
import edu.jhu.fsm.Transitions;
import edu.jhu.fsm.WeightFactory_MarkList;
import edu.jhu.util.IntIterator;
import edu.jhu.util.IntObjectMap;

import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class RectifiedHarmonicGrammar {

    static IntIterator stateIter = null;
    static Iterator<Transition> transIter = null;

    /**
     * Intersected transitions get weights from WeightFactory_MarkList, which prune later casts to
     * MarkListWeight.
     */
    static TransitionMatcher transMatch =
        new TransitionMatcher().match(1).weightFactory(new WeightFactory_MarkList());
	
    public FSM compile(LinkedList<ContextConstraint> con) {
        FSM G = null;
        ContextConstraint Ci = null;
        int n = con.size();
        // With an empty list G stays null, and prune then throws NullPointerException on
        // M.initials.
        for ( int i=0; i < n; i++ ) {
            Ci = con.get(i);
            if ( G == null ) {
                G = Ci.compile();
            }
            else {
                G = Intersect.apply(G, Ci.compile(), transMatch);
                // Trimming after each step means the next intersection works on the trimmed
                // machine.
                G.trim();
            }
        }
        prune(G);
        System.out.println(G.toString());
        return G;
    }

    // breadth-first from the initial states, removes transitions whose
    // mark weights sum to a negative value, then trims M
    static HashSet<Integer> V = new HashSet<Integer>();
    static Deque<Integer> Q = new LinkedList<Integer>();
    public static void prune(FSM M) {
        stateIter = M.initials.iterator();
        while ( stateIter.hasNext() ) {
	    int q = stateIter.next();
            // Initial states are marked visited before they are queued, so they are never enqueued
            // a second time.
            V.add(q);
            Q.add(q);
        }
        IntObjectMap<Transitions> T = M.transitions;
        Transition t = null;
        MarkListWeight w = null;
        int src = -1;
        int dest = -1;
        while ( !Q.isEmpty() ) {
            src = Q.removeFirst();
            // States with no outgoing transitions have nothing to scan.
            if ( !T.containsKey(src) ) { continue; }
            transIter = T.get(src).iterator();
            while ( transIter.hasNext() ) {
                t = transIter.next();
                w = (MarkListWeight) t.weight;
                // Example: a transition whose marks sum to -1 is removed, while a sum of 0 or a
                // null weight is kept. Removing through the iterator keeps the iteration valid.
                // The destination of a removed transition is not enqueued.
                if ( w != null && w.sumMarks() < 0 ) {
                    transIter.remove();
                    continue;
                }
                dest = t.dest;
                if ( !V.contains(dest) ) {
                    V.add(dest);
                    Q.addLast(dest);
                }
            }
        }
        // Clearing V and Q afterwards lets the next call start with an empty visited set and
        // queue.
        M.trim();
        V.clear();
        Q.clear();
    }

    public static void main(String[] args) throws Exception {

        // load alphabet
        String ftrfile = "maxent_examples/nasal_harmony/features.txt";
        Alphabet alph = FeatureMatrixReader.apply(ftrfile);
        System.out.println(alph.featureNames);
        System.out.println(alph.syms);

        // set word boundaries
        alph.syms.setWordBegin("<#");
        alph.syms.setWordEnd("#>");

        // create projection (natural classes)
        Projection proj = new Projection(alph, false);
        System.out.println(Arrays.toString(proj.naturalClasses.naturalClasses));
        System.out.println();

        // specify markedness constraints
        LinkedList<ContextConstraint> con = new LinkedList<ContextConstraint>(); 
        // Constraints are intersected in list order, and the last argument is +1 for the second
        // constraint and -1 for the other two.
        con.add(new ContextConstraint(proj, "[+syll,+nas]", null, null, -1));
        con.add(new ContextConstraint(proj, "[+syll,+nas]", "[+nas]", null, 1));
        con.add(new ContextConstraint(proj, "[+syll,-nas]", "[+nas]", null, -1));
        System.out.println(con);

        // build grammar
        RectifiedHarmonicGrammar rhg = new RectifiedHarmonicGrammar();
        // compile prints the pruned machine itself, so the return value is not needed here.
        rhg.compile(con);
    }
}
