/*
 * Runs GraphSampler's main in a child JVM and checks that it ends and prints its machine. On a
 * small machine, sampling frequencies must match each path's probability exp(-lambda . v) / Z.
 */
package edu.jhu.maxent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import edu.jhu.fsm.FSM;
import edu.jhu.fsm.LexicographicWeight;
import edu.jhu.fsm.Transition;
import edu.jhu.util.SymbolTable;

import org.junit.jupiter.api.Test;

public class GraphSamplerTest {

	@Test
	void mainEndsDespiteADivergentCycle() throws Exception {
		// main ends with System.exit(0), so it runs in its own JVM, on the class path of what it uses
		StringBuilder cp = new StringBuilder();
		// Each class's code-source location adds the directory or jar that holds it, covering this
		// project, Trove and Colt.
		for(Class<?> c : new Class<?>[] {GraphSampler.class, FSM.class, SymbolTable.class, gnu.trove.map.hash.TIntObjectHashMap.class, cern.jet.random.engine.MersenneTwister.class})
			cp.append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
		// Uses the java binary of the running JVM; merging stderr lets a failure message show
		// everything the child printed.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", cp.toString(), GraphSampler.class.getName()).redirectErrorStream(true).start();
		// The output is drained before waiting, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("<w>") && out.contains("final states"), out);
	}

	@Test
	void samplesEachPathAsOftenAsItsProbability() {
		// the first arcs lead to states with different mass beyond them; 1 -> 4 is a dead end
		FSM M = new FSM(new SymbolTable());
		M.addInitialState(0);
		M.addFinalState(3);
		int[][] v = {{1, 0}, {0, 0}, {0, 1}, {1, 1}, {0, 0}, {0, 0}, {0, 0}};
		// Arcs: 0 -> 1 {1,0}, 0 -> 2 {0,0}, 1 -> 3 {0,1}, 1 -> 3 {1,1}, two 2 -> 3 {0,0}, and 1 ->
		// 4 {0,0}, where 4 is not final.
		int[] src = {0, 0, 1, 1, 2, 2, 1}, dest = {1, 2, 3, 3, 3, 3, 4};
		for(int i = 0; i < v.length; i++) M.addTransition(new Transition(src[i], i, new LexicographicWeight(v[i]), dest[i]));
		double[] lambda = {1.0, 0.5};

		int[][] paths = {{0, 2}, {0, 3}, {1, 4}, {1, 5}};
		double[] prob = new double[paths.length];
		double Z = 0;
		for(int k = 0; k < paths.length; k++) {
			int a = paths[k][0], b = paths[k][1];
			// With lambda {1, 0.5}, the paths get exp(-1.5), exp(-2.5), 1 and 1; Z is about 2.305,
			// so the shares are about 0.097, 0.036, 0.434 and 0.434.
			Z += prob[k] = Math.exp(-(lambda[0] * (v[a][0] + v[b][0]) + lambda[1] * (v[a][1] + v[b][1])));
		}

		GraphSampler sampler = new GraphSampler();
		sampler.init(M, lambda, 1e-10);
		int n = 4000;
		double[] freq = new double[paths.length];
		for(int i = 0; i < n; i++) {
			sampler.sample();
			// Every sample has two arcs, so the dead end 1 -> 4 is never taken.
			assertEquals(2, GraphSampler.sampleLength);
			for(int k = 0; k < paths.length; k++)
				if(GraphSampler.sampleInput[0] == paths[k][0] && GraphSampler.sampleInput[1] == paths[k][1]) freq[k] += 1.0 / n;
		}
		// Each observed share must lie within 0.03 of its path's probability.
		for(int k = 0; k < paths.length; k++) assertEquals(prob[k] / Z, freq[k], 0.03, "path " + k);
	}
}
