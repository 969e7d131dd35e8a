package edu.jhu.features;

import edu.jhu.util.SymbolTable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a corpus: one word a line, segments separated by spaces, optionally a tab and a
 * frequency. The corpus is returned uncompiled (the callers compile it).
 */
public class CorpusReader {

	public static Corpus apply(String file, Alphabet alphabet, boolean addWordBoundaries) throws Exception {
		Corpus corpus = new Corpus(alphabet);
		SymbolTable syms = alphabet.syms;
		int lineNumber = 0;
		for(String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			lineNumber++;
			if(line.trim().isEmpty()) continue;
			String[] fields = line.split("\t");
			String[] segments = fields[0].trim().split("\\s+");
			int freq = (fields.length > 1) ? Integer.parseInt(fields[1].trim()) : 1;

			int[] x = new int[segments.length + (addWordBoundaries ? 2 : 0)];
			int i = 0;
			if(addWordBoundaries) x[i++] = syms.wordBegin;
			for(String segment : segments) {
				int id = syms.get(segment);
				if(id < 0 || id >= alphabet.nSegments)
					throw new Exception("unknown segment \"" + segment + "\" on line " + lineNumber + " of " + file);
				x[i++] = id;
			}
			if(addWordBoundaries) x[i++] = syms.wordEnd;
			corpus.add(x, freq);
		}
		return corpus;
	}
}
