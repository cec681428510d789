// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.hardware.Camera;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraHelper {
	/** The supported preview size that best fits a w x h view (see pick). */
	public static Camera.Size tryGetBestPreviewSize(int w, int h, Camera cam) {
		return pick(w, h, cam.getParameters().getSupportedPreviewSizes());
	}

	/** The supported picture size that best fits a w x h view (see pick). */
	public static Camera.Size tryGetBestPictureSize(int w, int h, Camera cam) {
		return pick(w, h, cam.getParameters().getSupportedPictureSizes());
	}

	/** The largest supported picture size of at most maxPixels pixels, else the smallest one. */
	public static Camera.Size tryGetMaxPictureSize(Camera cam, long maxPixels) {
		Camera.Size best = null, smallest = null;
		for (Camera.Size s : cam.getParameters().getSupportedPictureSizes()) {
			long area = (long) s.width * s.height;
			if (area <= maxPixels && (best == null || area > (long) best.width * best.height)) {
				best = s;
			}
			if (smallest == null || area < (long) smallest.width * smallest.height) {
				smallest = s;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * Of the sizes whose long/short ratio is nearest the view's (within 0.05 of the nearest), the
	 * largest that has no more pixels than the view, else the smallest of them. The view may be
	 * upright while sizes are given landscape, so only the ratio of long to short sides counts.
	 */
	private static Camera.Size pick(int w, int h, List<Camera.Size> sizes) {
		double target = ratio(w, h), nearest = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			nearest = Math.min(nearest, Math.abs(ratio(s.width, s.height) - target));
		}
		Camera.Size fit = null, smallest = null;
		for (Camera.Size s : sizes) {
			if (Math.abs(ratio(s.width, s.height) - target) > nearest + 0.05) {
				continue;
			}
			long area = (long) s.width * s.height;
			if (area <= (long) w * h && (fit == null || area > (long) fit.width * fit.height)) {
				fit = s;
			}
			if (smallest == null || area < (long) smallest.width * smallest.height) {
				smallest = s;
			}
		}
		return fit != null ? fit : smallest;
	}

	private static double ratio(int a, int b) {
		return Math.max(a, b) / (double) Math.min(a, b);
	}
}
