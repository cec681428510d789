// Stand-in for the OCR image-helper library: only the members this project calls.
package com.ocr.imagehelper;

public class ImageHelper {
	/** A pixel this bright or brighter (luma 0-255) counts as near-white: over-exposed. */
	static final int NEAR_WHITE = 245;

	/** The mean luma (0-255) of the w x h ARGB pixels. */
	public static int getBrightness(int w, int h, int[] argb) {
		long sum = 0;
		for (int i = 0; i < w * h; i++) {
			sum += luma(argb[i]);
		}
		return (int) (sum / Math.max(1, w * h));
	}

	/** The percent (0-100) of the w x h ARGB pixels that are near-white. */
	public static double getExplosurePercent(int w, int h, int[] argb) {
		int n = 0;
		for (int i = 0; i < w * h; i++) {
			if (luma(argb[i]) >= NEAR_WHITE) {
				n++;
			}
		}
		return n * 100.0 / Math.max(1, w * h);
	}

	static int luma(int c) {
		return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
	}
}
