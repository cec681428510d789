// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LayoutUtils {
	/** Places view in its FrameLayout at (x, y) with size w x h; returns the params it set. */
	public static FrameLayout.LayoutParams layoutFrameLayoutChild(Context ctx, View view, int x,
			int y, int w, int h) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return lp;
	}

	/** Moves view in its FrameLayout to the top y, keeping its size and horizontal placing. */
	public static FrameLayout.LayoutParams layoutFrameLayoutChild_y(Context ctx, View view, int y) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		int horizontal = lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY ? Gravity.LEFT
				: lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		lp.gravity = horizontal | Gravity.TOP;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return lp;
	}

	/** Makes view wh wide and wh high. */
	public static void adjustViewWH(View view, int wh) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = wh;
		lp.height = wh;
		view.setLayoutParams(lp);
	}

	/** Makes view rateOfScreenWidth of the screen width wide. */
	public static void adjustViewW(Context ctx, View view, float rateOfScreenWidth) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = (int) (ScreenUtils.getScreenWidth(ctx) * rateOfScreenWidth);
		view.setLayoutParams(lp);
	}
}
