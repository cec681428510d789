/*
 * Steers a legacy android.hardware.Camera's focus. With a screen point it sets focus and metering
 * areas around it and reports success at once. Without one, or when the camera takes no areas, it
 * sets a focus mode and runs autoFocus. MyAutoFocusCallback records the first mode that succeeds,
 * and later calls reuse it instead of cycling through modes. The camera must stay open for the
 * helper's life.
 */
package com.zx.android.api.impl_v3.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import apphi.framework.android.utils.ScreenUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.RemoteLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 手动对焦辅助器
 */
@SuppressLint("DefaultLocale")
public class FocusHelper {
	private Camera camera;

	/**
	 * Keeps only those candidate modes the camera reports as supported; if none match, the mode
	 * path leaves the focus mode as it is.
	 */
	public FocusHelper(Camera c) {
		camera = c;

		List<String> ms = camera.getParameters()
				.getSupportedFocusModes();
		String sms[] = new String[] {
				Camera.Parameters.FOCUS_MODE_AUTO,
		};

		for (String s : sms)
			if (ms.contains(s))
				modes.add(s);
		
		if (!JStrUtils.isBlank(Build.MANUFACTURER)) {
			if (!Build.MANUFACTURER.toLowerCase().contains("Xiaomi".toLowerCase())) {
				if (modes.size() == 2) {// 非小米设备上有两种对焦模式时，去掉continuous-picture
					modes.remove(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this list exists when the constructor
	 * fills it.
	 */
	private List<String> modes = new ArrayList<String>();

	/**
	 * Counts attempts while no mode has succeeded; taken modulo the list size to pick the next
	 * mode.
	 */
	private int modeIndex = 0;
	/**
	 * Signs flip on each focusCenter call, so successive jitters fall on opposite sides of the
	 * center.
	 */
	private int xs = 1;
	private int ys = 1;

	@SuppressWarnings("deprecation")
	public void focusCenter(Context that, Camera.AutoFocusCallback cb) {
		// jitter the focus point around the center, alternating direction on each call
		int xvs = (int) (System.currentTimeMillis() % 150) * xs;
		// Offset is 0 to 149 pixels: at a time ending in 1234 ms it is 34, so one call aims at +34
		// and the next, negated, at about -34.
		int yvs = (int) (System.currentTimeMillis() % 150) * ys;
		xs = -xs;
		ys = -ys;

		float x = ScreenUtils.getScreenWidth(that) / 2 + xvs;
		float y = ScreenUtils.getScreenHeight(that) / 2 + yvs;
		focus(that, x, y, cb);
	}

	@SuppressWarnings("deprecation")
	public void focus(Context that, Camera.AutoFocusCallback cb) {
		focus(that, -1, -1, cb);
	}

	/**
	 * Empty until a plain autoFocus succeeds; after that, every call without areas uses this mode.
	 */
	private String lastestRightMode = "";
	/**
	 * Limits the remote warning to one per helper, so repeated failures do not flood the log.
	 */
	private boolean sentException = false;

	@SuppressWarnings({ "deprecation" })
	public void focus(Context that, float x, float y, Camera.AutoFocusCallback cb) {
		try {
			Camera.Parameters p = camera.getParameters();

			boolean triggerFocus = false;
			// Coordinates of 0 or less, such as the -1 sentinel, skip the area path; so does a tap
			// on the screen's left or top edge.
			if (x > 0 && y > 0) {
				Rect focusRect = calculateTapArea(that, x, y, 1f);
				Rect meteringRect = calculateTapArea(that, x, y, 1.5f);

				if (p.getMaxNumFocusAreas() > 0) {
					triggerFocus = true;
					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(focusRect, 1000));
					p.setFocusAreas(focusAreas);
				}

				if (p.getMaxNumMeteringAreas() > 0) {
					triggerFocus = true;
					List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
					meteringAreas.add(new Camera.Area(meteringRect, 1000));
					p.setMeteringAreas(meteringAreas);
				}
			}

			// Taken as well when a point was given but the camera supports neither focus nor
			// metering areas.
			if (!triggerFocus) {
				if (JStrUtils.isBlank(lastestRightMode)) {
					// cycle through supported modes until one succeeds
					if (modes.size() > 0) {
						p.setFocusMode(modes.get(modeIndex % modes.size()));
						++modeIndex;
					}
				} else {
					p.setFocusMode(lastestRightMode);
				}
				try {
					// A rejected mode is ignored so autoFocus still runs, and the callback then
					// reports what the camera actually applied.
					camera.setParameters(p);
				} catch (Exception e) {
				}
				camera.autoFocus(new MyAutoFocusCallback(p.getFocusMode(), cb));
			} else {
				// The area path reports to cb at once, without waiting for autoFocus: success, or
				// failure when the camera rejects the areas.
				try {
					camera.setParameters(p);
					if (cb != null) {
						cb.onAutoFocus(true, camera);
					}
				} catch (Exception e) {
					if (cb != null) {
						cb.onAutoFocus(false, camera);
					}
				}
			}
		} catch (Exception e) {
			if (!sentException) {
				sentException = true;
				RemoteLogger.logWarn("manual_focus", "failed/" + e.toString());
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void focus(final Context that, final View tarView,
			MotionEvent event, final Camera.AutoFocusCallback cb) {
		// Raw coordinates are screen-relative, matching the screen size calculateTapArea divides
		// by.
		focus(that, event.getRawX(), event.getRawY(), cb);
	}

	private Camera.Size getResolution() {
		return camera.getParameters().getPreviewSize();
	}

	private Rect calculateTapArea(Context that, float x, float y, float icoe) {
		float focusAreaSize = 300;
		// Focus uses a 300-unit square and metering a 450-unit one. Example, a 1080x1920 portrait
		// screen with a 1920x1080 preview, tapped at (540,960): turned is true, the center maps to
		// (0,0), and the focus rect is (-150,-150)-(150,150).
		int areaSize = (int) (focusAreaSize * icoe);
		// map the screen point to the camera area coordinate range -1000..1000. The areas follow
		// the sensor, which a portrait screen shows turned 90 degrees (a back camera as phones
		// mount it), so there the screen's y runs along the sensor's x.
		float w = ScreenUtils.getScreenWidth(that), h = ScreenUtils.getScreenHeight(that);
		Camera.Size preview = getResolution();
		boolean turned = (w < h) != (preview.width < preview.height);
		int centerX = (int) ((turned ? y / h : x / w) * 2000 - 1000);
		int centerY = (int) ((turned ? 1 - x / w : y / h) * 2000 - 1000);
		// the whole area stays within the range
		int left = clamp(centerX - areaSize / 2, -1000, 1000 - areaSize);
		int top = clamp(centerY - areaSize / 2, -1000, 1000 - areaSize);
		RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
		return new Rect(Math.round(rectF.left), Math.round(rectF.top),
				Math.round(rectF.right), Math.round(rectF.bottom));
	}

	private int clamp(int x, int min, int max) {
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}

	/**
	 * Wraps the caller's callback. It stores the attempted mode only on the first success, then
	 * always forwards the result.
	 */
	class MyAutoFocusCallback implements Camera.AutoFocusCallback {
		String mode;
		Camera.AutoFocusCallback impl;

		MyAutoFocusCallback(final String mode, final Camera.AutoFocusCallback impl) {
			this.mode = mode;
			this.impl = impl;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success && JStrUtils.isBlank(lastestRightMode)) {
				lastestRightMode = mode;
			}
			if (impl != null)
				impl.onAutoFocus(success, camera);
		}
	}
}
