package edu.jhu.maxent;

import com.infomata.data.DataFile;
import com.infomata.data.DataFileFactory;
import com.infomata.data.DataRow;
import com.infomata.data.TabFormat;

import edu.jhu.features.NaturalClass;
import edu.jhu.features.NaturalClassUtil;
import edu.jhu.features.Projection;
import edu.jhu.fsm.FSM;
import edu.jhu.fsm.Transition;

import java.io.File;

/** FilterReader reads a tab-separated file specifying a filter as a finite-state machine.
 * Each row is one of
 *   - "initial" followed by an initial state
 *   - "final" followed by a final state
 *   - a transition with the source state in column 0, the destination state in column 2
 *     and a natural class in column 3
 *   */

public class FilterReader
{
	/** reads the filter file; natural classes are looked up in the projection */
	public static FSM apply(String filename, Projection proj)
	throws Exception
	{
		FSM M = new FSM(proj.getAlphabet().syms);
		int i;
		int src = 0, dest = 0;
		String classString = null;
		NaturalClass nc = null;
		
		// Reads the file as ISO-8859-1.
		DataFile read = DataFileFactory.createReader("8859_1");
		read.setDataFormat(new TabFormat());
		try
		{
			read.open(new File(filename));
			DataRow row = read.next();
			for(; row != null; row = read.next())
			{
				// initial and final state
				if(row.getString(0).equals("initial"))
				{ M.initials.add(Integer.parseInt(row.getString(1))); }
				else if(row.getString(0).equals("final"))
				{ M.finals.add(Integer.parseInt(row.getString(1))); }
				else 
				{
					src = Integer.parseInt(row.getString(0));
					dest = Integer.parseInt(row.getString(2));
					classString = row.getString(3);
					
					nc = NaturalClassUtil.fromString(proj, classString);
					// An unknown class ends the process.
					if(nc == null)
					{
						System.out.println("Error: could not find natural class " + classString);
						System.exit(1);
					}
					int epsilon = -1; // assumes epsilon id is -1
					// for each t \in s, add a transition (src, t, epsilon, dest)
					for(i = nc.segs.nextSetBit(0); i != -1; i = nc.segs.nextSetBit(i+1))
					{
						M.addTransition(new Transition(src, i, epsilon, null, dest));
					}
				}
			}
		}
		finally
		{ read.close(); }
		return M;
	}
}
