// Stand-in for the card-finder library (com.zx.android.imgutils): only the members this project calls.
package com.zx.android.imgutils;

/** The time the last card detection took, for the debug line. */
public class ZXImgTimeCostRecord {
	private static long detectMs = -1;

	public static void reset() {
		detectMs = -1;
	}

	static void setDetectMs(long ms) {
		detectMs = ms;
	}

	public static String getText() {
		return "detect:" + detectMs + "ms";
	}
}
