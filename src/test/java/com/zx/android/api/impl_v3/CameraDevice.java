package com.zx.android.api.impl_v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part for the camera screens' tests: a back camera (mounted 90 degrees, as on
 * phones), sounds that play 300 ms, the preview surface, and NV21 frames of pictures of a card.
 * Tests run on a 720x1280 screen, so the preview is 640x480 and the card picture is 480x640.
 */
class CameraDevice {
	static final String SCREEN = "w360dp-h640dp-xhdpi";

	static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** The screen's preview surface comes up, so the camera opens. */
	static void surfaceReady(AbstractTakePhotoActivity a) {
		shadowOf(a.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(0, a.swidth(), a.sheight());
	}

	/**
	 * An upright picture of a card on a dark table, as the portrait screen shows it: the card is
	 * centred, 0.9 of the width; with a face photo (skin tone) when face, text lines, and a white
	 * glare when glare. blur softens it.
	 */
	static Bitmap card(boolean face, boolean glare, boolean blur) {
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(40, 60, 50));
		Paint p = new Paint();
		float w = 432, h = w * 0.63f, l = 24, t = 320 - h / 2;
		p.setColor(Color.rgb(226, 232, 240));
		c.drawRect(l, t, l + w, t + h, p);
		p.setColor(Color.BLACK);
		for (int i = 0; i < 5; i++) {
			c.drawRect(l + 30, t + 40 + i * 40, l + 250, t + 50 + i * 40, p);
		}
		if (face) {
			p.setColor(Color.rgb(224, 172, 105));
			c.drawOval(new RectF(l + 290, t + 40, l + 390, t + 170), p);
		}
		if (glare) {
			p.setColor(Color.WHITE);
			c.drawRect(l, t, l + w / 2, t + h, p);
		}
		return blur ? Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(b, 60, 80, true), 480, 640, true) : b;
	}

	/** The NV21 frame the back camera (turned 90 degrees) gives of an upright picture. */
	static byte[] nv21(Bitmap upright) {
		int fw = upright.getHeight(), fh = upright.getWidth();
		int[] px = new int[fw * fh];
		upright.getPixels(px, 0, fh, 0, 0, fh, fw);
		byte[] out = new byte[fw * fh * 3 / 2];
		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {
				int p = px[x * fh + (fh - 1 - y)], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				out[y * fw + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					int uv = fw * fh + y / 2 * fw + x;
					out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}

	/**
	 * The camera delivers frame n times, 40 ms apart; each one is handled before the next comes.
	 * The screens time their checks by the real clock, so the frames take real time too.
	 */
	static void frames(AbstractTakePhotoActivity a, byte[] frame, int n) throws Exception {
		for (int i = 0; i < n && a.camera != null; i++) {
			shadowOf(a.camera).invokePreviewCallback(frame);
			a.worker.submit(() -> {}).get(10, TimeUnit.SECONDS);
			Thread.sleep(40);
			idle(40);
		}
	}

	/** Frames until a dialog shows (at most 100); the dialog. */
	static AlertDialog framesUntilDialog(AbstractTakePhotoActivity a, byte[] frame) throws Exception {
		for (int i = 0; i < 100 && dialog() == null; i++) {
			frames(a, frame, 1);
		}
		return dialog();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Clicks a button of the dialog on screen. */
	static void click(int which) {
		dialog().getButton(which).performClick();
		idle(600);
	}
}
