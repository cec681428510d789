// Stand-in for the card-finder library (com.zx.android.imgutils): only the members this project
// calls. A plain finder, not the library's: the card is the box of pixels that stand out from the
// colour of the frame's border, and the quality is a sharpness figure.
package com.zx.android.imgutils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;

public class ZXImgUtils {
	/** Height over width of an ID-1 card (85.6 x 54 mm); a found box may be 15% off it. */
	static final float CARD_HW_RATE = 54f / 85.6f;
	/** A found box covers at least this part of the frame. */
	static final float MIN_AREA_RATE = 0.5f;
	/** A pixel stands out when its R, G and B differ from the border colour by this much in all. */
	static final int STAND_OUT = 60;
	/** A row or column is the card's when this part of it stands out. */
	static final float LINE_RATE = 0.3f;

	public static class DetectIDCard_Result {
		/** Sharpness: 12 and more is usable, 20 and more is good. */
		public float quality;
		/** The card's corners (top-left, top-right, bottom-right, bottom-left), or null. */
		public Point[] pts;
		Bitmap source;
		Rect box;
	}

	private int[] buffer;

	/** Keeps a pixel buffer for frames up to maxWidth x maxHeight. */
	public void initIDCardDetect(int maxWidth, int maxHeight) {
		buffer = new int[maxWidth * maxHeight];
	}

	public void releaseIDCardDetect() {
		buffer = null;
	}

	/**
	 * Gives the frame's pixels to checkor first (when checkRaw), and returns null when it refuses
	 * them. Otherwise a result with the frame's sharpness as quality; with pts only when a card
	 * was found and its quality is at least minQuality.
	 */
	public DetectIDCard_Result detectIDCard(Bitmap bmp, float minQuality, boolean checkRaw,
			BitmapHelper.IRawBitmapDataCheckor checkor) {
		long t = System.currentTimeMillis();
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = buffer != null && buffer.length >= w * h ? buffer : new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		if (checkRaw && checkor != null && !checkor.check(px, w, h)) {
			return null;
		}
		DetectIDCard_Result r = new DetectIDCard_Result();
		Rect box = findBox(px, w, h);
		r.quality = sharpness(px, w, box != null ? box : new Rect(0, 0, w, h));
		if (box != null && r.quality >= minQuality) {
			r.pts = new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
					new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
			r.source = bmp;
			r.box = box;
		}
		ZXImgTimeCostRecord.setDetectMs(System.currentTimeMillis() - t);
		return r;
	}

	/** The found card cut out of its frame, or null when none was found. */
	public Bitmap rotateIDCard(DetectIDCard_Result r) {
		if (r == null || r.pts == null || r.source.isRecycled()) {
			return null;
		}
		return Bitmap.createBitmap(r.source, r.box.left, r.box.top, r.box.width(), r.box.height());
	}

	/** The sharpness of the whole bitmap. */
	public int parseQuality(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		return (int) sharpness(px, w, new Rect(0, 0, w, h));
	}

	/** The box of rows and columns that stand out from the border colour, if it has a card's shape. */
	static Rect findBox(int[] px, int w, int h) {
		int n = 2 * (w + h) - 4;
		int[][] border = new int[3][n];
		int k = 0;
		for (int x = 0; x < w; x++) {
			k = put(border, k, px[x]);
			k = put(border, k, px[(h - 1) * w + x]);
		}
		for (int y = 1; y < h - 1; y++) {
			k = put(border, k, px[y * w]);
			k = put(border, k, px[y * w + w - 1]);
		}
		int[] bg = new int[3];
		for (int c = 0; c < 3; c++) {
			Arrays.sort(border[c], 0, k);
			bg[c] = border[c][k / 2];
		}
		int[] rows = new int[h], cols = new int[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				if (Math.abs(((p >> 16) & 0xff) - bg[0]) + Math.abs(((p >> 8) & 0xff) - bg[1])
						+ Math.abs((p & 0xff) - bg[2]) >= STAND_OUT) {
					rows[y]++;
					cols[x]++;
				}
			}
		}
		int top = first(rows, w * LINE_RATE), bottom = last(rows, w * LINE_RATE);
		int left = first(cols, h * LINE_RATE), right = last(cols, h * LINE_RATE);
		if (top < 0 || left < 0) {
			return null;
		}
		Rect box = new Rect(left, top, right + 1, bottom + 1);
		float hw = box.height() / (float) box.width();
		if (box.width() * box.height() < MIN_AREA_RATE * w * h
				|| Math.abs(hw - CARD_HW_RATE) > 0.15f * CARD_HW_RATE) {
			return null;
		}
		return box;
	}

	private static int put(int[][] border, int k, int p) {
		border[0][k] = (p >> 16) & 0xff;
		border[1][k] = (p >> 8) & 0xff;
		border[2][k] = p & 0xff;
		return k + 1;
	}

	private static int first(int[] counts, float min) {
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] >= min) {
				return i;
			}
		}
		return -1;
	}

	private static int last(int[] counts, float min) {
		for (int i = counts.length - 1; i >= 0; i--) {
			if (counts[i] >= min) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sharpness in box: the mean of the steepest 1% of luma steps (right plus down neighbour)
	 * over 8. A crisp black-on-white edge steps about 200 in one pixel; blur spreads it over
	 * several smaller steps.
	 */
	static float sharpness(int[] px, int w, Rect box) {
		int[] stepHist = new int[511];
		int total = 0;
		for (int y = box.top; y < box.bottom - 1; y++) {
			for (int x = box.left; x < box.right - 1; x++) {
				int l = luma(px[y * w + x]);
				stepHist[Math.abs(luma(px[y * w + x + 1]) - l) + Math.abs(luma(px[(y + 1) * w + x]) - l)]++;
				total++;
			}
		}
		if (total == 0) {
			return 0;
		}
		int want = Math.max(1, total / 100), got = 0;
		long sum = 0;
		for (int s = 510; s >= 0 && got < want; s--) {
			int take = Math.min(stepHist[s], want - got);
			sum += (long) take * s;
			got += take;
		}
		return sum / (float) got / 8f;
	}

	static int luma(int c) {
		return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
	}
}
