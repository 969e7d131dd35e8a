package edu.jhu.features;

import edu.jhu.util.Counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A bag of encoded word forms. updateCounts adds tokens; compile fixes the distinct forms in
 * first-seen order: form k is rawData.get(k) with frequency data_freq[k].
 */
public class Corpus {

	public Alphabet alphabet = null;
	public HashMap<String, Counter> data = new LinkedHashMap<String, Counter>();	// form string -> frequency
	public HashMap<String, int[]> endata = new HashMap<String, int[]>();			// form string -> encoded form
	public ArrayList<int[]> rawData = null;			// the distinct encoded forms
	public int[] data_freq = null;					// their frequencies
	public int data_size = 0;						// number of distinct forms
	public int size = 0;							// number of tokens
	public double total_data_freq = 0;				// the same, as a double
	public HashMap<Integer, Integer> lengthDistrib = null;	// segments (boundaries left out) -> tokens

	public Corpus(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	// adds one token of the form x[start..start+len)
	public void updateCounts(int[] x, int start, int len) {
		add(Arrays.copyOfRange(x, start, start + len), 1);
	}

	// adds freq tokens of form (kept, not copied)
	void add(int[] form, int freq) {
		String key = alphabet.decodeString(form, false);
		Counter count = data.get(key);
		if(count == null) {
			data.put(key, new Counter(freq));
			endata.put(key, form);
		}
		else count.value += freq;
	}

	public void compile() {
		rawData = new ArrayList<int[]>();
		data_size = data.size();
		data_freq = new int[data_size];
		size = 0;
		lengthDistrib = new HashMap<Integer, Integer>();
		int k = 0;
		for(String key : data.keySet()) {
			int[] form = endata.get(key);
			int freq = data.get(key).value;
			rawData.add(form);
			data_freq[k++] = freq;
			size += freq;
			int n = 0;
			for(int s : form) if(!alphabet.syms.isBoundary(s)) n++;
			lengthDistrib.merge(n, freq, Integer::sum);
		}
		total_data_freq = size;
	}
}
