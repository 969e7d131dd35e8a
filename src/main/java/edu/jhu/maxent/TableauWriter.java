/*
 * Writes a UTF-8, tab-separated tableau for a test corpus under a trained model. A header row of
 * x, hx, logProbx, one column per constraint and a summary column comes first. Then each test form
 * gets one row with its decoded string, penalty h, log probability, per-constraint violation
 * counts and the names of the constraints it violates.
 */
package edu.jhu.maxent;

import com.infomata.data.DataFile;
import com.infomata.data.DataFileFactory;
import com.infomata.data.DataRow;
import com.infomata.data.TabFormat;

import edu.jhu.features.Alphabet;
import edu.jhu.features.Corpus;

import java.io.File;

public class TableauWriter {

	static String enc = "UTF-8";

	public static void apply(final String filename, final Alphabet alphabet, final MaxentModel model, final Corpus test) throws Exception{
		
		DataFile write = DataFileFactory.createWriter(enc, false);
		write.setDataFormat(new TabFormat());
		
		try {

			// open file
			write.open(new File(filename));
			DataRow row = write.next();
			
			// add headers
			row.add("x");
			row.add("hx");
			row.add("logProbx");
			String[] constraints = new String[model.lambda.length];
			Constraint C = null;
			// There is one header column for each weight, named from constraintList at the same
			// index. The names are kept in constraints so each row's violated list uses the same
			// text.
			for(int i = 0; i < model.lambda.length; i++){
				C = model.constraintList.get(i);
				constraints[i] = C.toString();
				row.add(constraints[i]);
			}
			row.add("violated_constraints");
			
			String form = null;
			double hx = 0.0;
			double logProbx = 0.0;
			double[] violations = null;
			// for each form
			for(int[] x : test.rawData){
				
				row = write.next(); // get next row
				
				// string form of x
				form = alphabet.decodeString(x, true);
				row.add(form); // x

				// penalty (sum of weight violations)
				hx = model.h(x);
				row.add(hx); // hx
				
				// categorical probability
				logProbx = model.logProb(x);
				row.add(logProbx); // logProbx
				
				// constraint violations for x
				violations = model.violations(x);
				for(int i = 0; i < violations.length; i++){
					row.add(violations[i]);
				}
				
				// string list of violated constraints
				StringBuffer violatedConstraints = new StringBuffer();
				// Each nonzero count appends the name and ", ", so a form with no violations gets
				// an empty string.
				for(int i = 0; i < violations.length; i++){
					if(violations[i] != 0){
						violatedConstraints.append(constraints[i]);
						violatedConstraints.append(", ");
					}
				}
				row.add(violatedConstraints.toString());
			}			
			
		} finally {
			// Closing in finally releases the file even when writing a row throws.
			write.close();
		}
	}
		
}
