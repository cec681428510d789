package com.zx.android.api.impl_v3.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/** Shows text briefly; from any thread, since an activity's toast is posted to its UI thread. */
	public static void show(final Context ctx, final String text) {
		if (ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
		}
	}
}
