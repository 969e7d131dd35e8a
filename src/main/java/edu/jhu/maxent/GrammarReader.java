/*
 * Loads a UTF-8 tab-separated constraint file into the static lists constraints and weights. It
 * clears both lists first, so each call replaces the previous load. Each row becomes a Constraint
 * bound to one of Maxent.projections, with an optional weight taken from the column after the
 * constraint name; hasWeights records whether any row carried one. Maxent.projections must be
 * filled before apply is called.
 */
package edu.jhu.maxent;

import com.infomata.data.DataFile;
import com.infomata.data.DataFileFactory;
import com.infomata.data.DataRow;
import com.infomata.data.TabFormat;

import edu.jhu.features.Projection;

import java.io.File;
import java.util.LinkedList;

/**
 * Read constraints file produced by a MaxEnt training run previously
 *
 */
public class GrammarReader {

    static LinkedList<Constraint> constraints        = new LinkedList<Constraint>();
    static LinkedList<Double>     weights            = new LinkedList<Double>();
    static boolean                hasWeights         = false;

    static String                 enc                = "UTF-8";

    public static void apply(String filename) throws Exception {

    	DataFile read = DataFileFactory.createReader(enc);
    	read.setDataFormat( new TabFormat() );
	
    	// reset variables
    	constraints.clear();
    	weights.clear();
    	hasWeights = false;
    	String projectionName = null;
    	Projection projection = null;
    	String constraintName = null;
    	Constraint constraint = null;
    	double weight = 0.0;
    	int j = 0;
	
    	try {
    		// open file
    		read.open( new File(filename) );
		
    		for( DataRow row = read.next(); row != null; row = read.next() ) {
    			j = 0;
    			// skip the header line
    			if (row.getString(j).equals("projection") || row.getString(j).equals("constraint")) {continue;}
			
    			// read projection
    			projectionName = row.getString(j);
    			projection = null;
    			for (Projection p : Maxent.projections)
    				if (p.name.equals(projectionName)) {
    					projection = p;
    					break;
    				}
    			// default to the first projection if projectionName not recognized
    			if (projection == null) {
    				projection = Maxent.projections[0];
    			} else {
    				j++;
    			}
			
    			// read constraint
    			constraintName = row.getString(j);
    			constraint = new Constraint(projection, constraintName);
    			j++;
			
    			// After the name, j points at the weight column; a row with j or fewer cells has
    			// no weight, so only the constraint is stored.
    			if (row.size() < j+1) {
    				System.out.println(constraint);
    				constraints.add(constraint);
    			} else {
    				System.out.println(constraint + ", " + row.getDouble(j));
    				constraints.add(constraint);
    				weights.add(Double.valueOf( row.getDouble(j) ));
    				hasWeights = true;
    			}
    		}
    	}
    	finally {
    		// close io
    		read.close();
    	}
    }
}
