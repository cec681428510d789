// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.graphics.Bitmap;

public class ImageUtils {
	/**
	 * Scales bmp, keeping its shape, so both sides are at most maxSide. The result is a new
	 * bitmap unless bmp already fits and may be given up (recycleSource); a source that is given
	 * up and scaled is recycled.
	 */
	public static Bitmap resize(Bitmap bmp, int maxSide, boolean recycleSource) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		float scale = Math.min(1f, maxSide / (float) Math.max(w, h));
		if (scale >= 1f) {
			return recycleSource ? bmp : bmp.copy(bmp.getConfig(), true);
		}
		Bitmap out = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.min(maxSide, Math.round(w * scale))),
				Math.max(1, Math.min(maxSide, Math.round(h * scale))), true);
		if (recycleSource && out != bmp) {
			bmp.recycle();
		}
		return out;
	}

	/** Recycles bmp when there is one that is not yet recycled. */
	public static void safeRecyle(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
}
