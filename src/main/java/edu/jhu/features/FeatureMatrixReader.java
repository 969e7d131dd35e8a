package edu.jhu.features;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a tab-separated feature matrix: the first row names the features (with or without an
 * empty cell above the symbol column), then one row per segment: its symbol, then +, - or 0 for
 * each feature.
 */
public class FeatureMatrixReader {

	public static Alphabet apply(String file) throws Exception {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for(String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if(line.trim().isEmpty()) continue;
			String[] cells = line.split("\t");
			for(int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
			rows.add(cells);
		}

		Alphabet alphabet = new Alphabet();
		String[] header = rows.get(0);
		// a header as long as a segment row has a cell for the symbol column
		int first = (rows.size() > 1 && header.length == rows.get(1).length) ? 1 : 0;
		alphabet.featureNames.addAll(Arrays.asList(header).subList(first, header.length));

		int nFeatures = alphabet.featureNames.size();
		alphabet.nSegments = rows.size() - 1;
		alphabet.features = new int[alphabet.nSegments][nFeatures];
		for(int s = 0; s < alphabet.nSegments; s++) {
			String[] row = rows.get(s + 1);
			alphabet.syms.add(row[0]);
			for(int f = 0; f < nFeatures; f++) {
				switch(row[f + 1]) {
					case "+": alphabet.features[s][f] = 1; break;
					case "-": alphabet.features[s][f] = -1; break;
					case "0": alphabet.features[s][f] = 0; break;
					default: throw new Exception("bad value \"" + row[f + 1] + "\" of feature "
							+ alphabet.featureNames.get(f) + " for segment " + row[0] + " in " + file);
				}
			}
		}
		return alphabet;
	}
}
