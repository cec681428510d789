/*
 * Helpers for the ID card capture screen. One shows the captured card in a full-width dialog for
 * the user to confirm or retake, or confirms at once when SDKImpl turns confirmation off. The
 * others scale or crop captured bitmaps to at most 500 pixels wide, and each records its elapsed
 * milliseconds in a shared static field.
 */
package com.zx.android.api.impl_v3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apphi.framework.android.utils.ScreenUtils;

import com.zx.android.api.impl_v3.R;
import com.zx.android.api.impl_v3.SDKImpl;

public class IDCardUIUtils {

	/**
	 * Card height divided by width; it sets both the crop band height and the preview height.
	 */
	public static float idcard_hwRate = 0.62916666f;
	
	public static void confirmCardQuality(final Activity that, final Bitmap bmp, final Runnable onConfirm, final Runnable onCancel) {
		// Confirmation off: onConfirm is posted to the UI thread, and onCancel never runs.
		if (!SDKImpl.idcard_useConfirm) {
			that.runOnUiThread(onConfirm);
		} else {
			final View view = View.inflate(that, R.layout.layout_confirm_card, null);
			final ImageView iv = (ImageView) view.findViewById(R.id.iv);
			iv.setImageBitmap(bmp);

			TextView tv = ((TextView) view.findViewById(R.id.tv));
			tv.setText("为保证认证质量，请您确认下面所拍摄图片端正，并且文字(人脸)清晰可见，没有反光。");

			that.runOnUiThread(new Runnable() {
				void delayCancel(final Runnable r) {
					// The Handler is built inside the UI-thread runnable, so onCancel runs on the
					// UI thread 500 ms after the retake click.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							r.run();
						}
					}, 500);
				}
				@Override
				public void run() {
					AlertDialog dlg = new AlertDialog.Builder(that).
							setView(view).
							setCancelable(false).
							setNegativeButton("重拍", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									delayCancel(onCancel);
								}
							}).
							setPositiveButton("确认", new DialogInterface.OnClickListener() {

								// The builder's button dismisses the dialog itself, so only
								// onConfirm needs calling here.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onConfirm.run();
								}
							}).
							show();
					WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
					
					// Set after show(), once the dialog window exists, to stretch it to the full
					// screen width.
					lp.width = ScreenUtils.getScreenWidth(that);
					dlg.getWindow().setAttributes(lp);

					// size the preview to the card aspect ratio once the view is laid out
					view.post(new Runnable() {
						
						@Override
						public void run() {
							// Read in view.post because the view's width is 0 before layout; 1000
							// wide gives a 629-pixel-high preview.
							int newWidth = view.getWidth(), newHeight = (int) (newWidth * idcard_hwRate);
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
							lp.width = newWidth;
							lp.height = newHeight;
							iv.setLayoutParams(lp);
						}
					});
				}
			});
		}
		
	}

	public static final int MAX_SIDE_PIXELS = 500;
	/**
	 * Milliseconds taken by the last resize call; -1 until the first call.
	 */
	public static long resize_token = -1;

	public static Bitmap resize(Bitmap full) {
		long t = System.currentTimeMillis();
		int width_s = MAX_SIDE_PIXELS;
		// Width is always 500, so smaller images are scaled up. For 1000x750 the height is 375,
		// bumped to 376 to stay even.
		int height_s = (int) (width_s * (full.getHeight() / (full.getWidth() * 1.0f)));
		if (height_s % 2 != 0)
			++height_s;
		// Returns the input itself when it already has the target size, so the caller must not
		// recycle it twice.
		Bitmap bitmap_resized = (width_s == full.getWidth() && height_s == full.getHeight()) ? full
				: Bitmap.createScaledBitmap(full, width_s, height_s, true);

		resize_token = System.currentTimeMillis() - t;
		return bitmap_resized;
	}

	public static long cutAndResize_token = -1;
	/**
	 * Keeps a centered horizontal band of the card's height; full's height must be at least width
	 * × idcard_hwRate. Example 720x1280: band 720x452 at y=414, then scaled to 500x313.
	 */
	public static Bitmap cutAndResize(Bitmap full) {
		long t = System.currentTimeMillis();
		
		int idcard_width = full.getWidth();
		int idcard_height = (int) (idcard_width * idcard_hwRate);
		int offsetY =  (full.getHeight() - idcard_height) / 2;
		
		Bitmap cutted = Bitmap.createBitmap(full, 0, offsetY, idcard_width, idcard_height, null, true);
		Bitmap bitmap_resized = null;
		boolean bitmap_resized_created = false;
		try {
			int width_s = Math.min(MAX_SIDE_PIXELS, cutted.getWidth());
			int height_s = (int) (width_s * (cutted.getHeight() / (cutted.getWidth() * 1.0f)));
			if (width_s != cutted.getWidth()) {
				bitmap_resized = Bitmap.createScaledBitmap(cutted, width_s, height_s, true);
				bitmap_resized_created = true;
			} else {
				bitmap_resized = cutted;
			}
		} finally {
			// The intermediate crop is freed only when a scaled copy replaced it; otherwise it is
			// the returned bitmap.
			if (bitmap_resized_created) {
				cutted.recycle();
			}
			cutAndResize_token = System.currentTimeMillis() - t;
		}
		return bitmap_resized;
	}

}
