package edu.jhu.util;

public class MathUtil {

	// log(e^a + e^b), computed around the larger argument; exact when either is -Infinity
	public static double logSumExp(double a, double b) {
		if(a == Double.NEGATIVE_INFINITY) return b;
		if(b == Double.NEGATIVE_INFINITY) return a;
		if(a > b) return a + Math.log1p(Math.exp(b - a));
		return b + Math.log1p(Math.exp(a - b));
	}
}
