/*
 * Writes a trained model's constraints as a UTF-8 tab-separated table: one header row, then one
 * row per entry of M.constraintList. Constraint j is paired with the j-th entry of each
 * per-constraint array in M. The first three columns are what GrammarReader reads back; the later
 * columns hold per-constraint statistics.
 */
package edu.jhu.maxent;

import com.infomata.data.DataFile;
import com.infomata.data.DataFileFactory;
import com.infomata.data.DataRow;
import com.infomata.data.TabFormat;

import edu.jhu.features.Alphabet;

import java.io.File;

/**
 * Output constraints file produced by a MaxEnt training run
 *
 */
public class GrammarWriter {

    static String                 enc                = "UTF-8";

    public static void apply(String filename, Alphabet A, MaxentModel M) throws Exception {

		DataFile write = DataFileFactory.createWriter(enc, false);
		write.setDataFormat( new TabFormat() );

		try {
			// open file
			write.open( new File(filename) );

		    // write header
		    DataRow row = write.next();
		    row.add("projection");
		    row.add("constraint");
		    row.add("weight");
		    row.add("observed");
		    row.add("expected");
		    row.add("plog");
		    row.add("objective");
		    row.add("heldoutPlog");
		    row.add("regexp");
		    
		    Constraint C = null;
		    for (int j = 0; j < M.constraintList.size(); j++ ) {
		    	row = write.next();
				C = M.constraintList.get(j);
				row.add(C.proj.name);
				row.add(C.toString());
				row.add(M.lambda[j]);
				row.add(M.observed[j]);
				// The stored expectation is multiplied by Maxent.scale and by the corpus size
				// before it is written.
				row.add(Maxent.scale*Maxent.corpus.size*M.expected[j]);
				row.add(M.dataPlog[j]);
				row.add(M.objective[j]);
				// Without held-out data the cell holds the text "null", so every row keeps the
				// same number of cells.
				row.add((M.heldoutPlog == null) ? "null" : Double.valueOf(M.heldoutPlog[j]));
				row.add(C.toSymRegExp());
			}
		} finally {
		    // close io
		    write.close();
		}
    }
}
