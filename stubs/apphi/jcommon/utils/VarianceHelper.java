// Stand-in for the apphi common-utilities library: only the members this project calls.
package apphi.jcommon.utils;

import java.util.List;

public class VarianceHelper {
	/**
	 * Variance of the values: divided by n when population is true, by n - 1 otherwise. An empty
	 * list (or a single value as a sample) gives 0.
	 */
	public static double get(List<Double> values, boolean population) {
		int n = values == null ? 0 : values.size();
		int d = population ? n : n - 1;
		if (d <= 0) return 0;
		double mean = 0;
		for (Double v : values) mean += v;
		mean /= n;
		double sum = 0;
		for (Double v : values) sum += (v - mean) * (v - mean);
		return sum / d;
	}
}
