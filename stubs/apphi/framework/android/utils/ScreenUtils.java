// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.content.Context;

public class ScreenUtils {
	/** The screen width in pixels. */
	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/** The screen height in pixels. */
	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}
}
