/*
 * Keeps process-wide icon sizes in static fields and resizes views to squares of those sizes.
 */
package com.zx.android.api.impl_v3;

import android.view.View;
import android.view.ViewGroup;

public class UICfg {
	/**
	 * All three sizes are 0 until setIconWH runs, so views sized earlier become 0×0.
	 */
	public static int iconWH = 0; 
	public static int iconWH_small;
	public static int iconWH_big; 
	public static int getIconWH() {
		return iconWH;
	}

	/**
	 * Derives the small and big sizes by truncating casts: 100 gives 70 and 125, and 33 gives 23
	 * and 41.
	 */
	public static void setIconWH(int iconWH) {
		UICfg.iconWH = iconWH;
		UICfg.iconWH_small = (int)(iconWH * 0.7f);
		UICfg.iconWH_big = (int)(iconWH * 1.25f);
	}

	/**
	 * 设置为Icon的大小
	 * @param view
	 */
	public static void setViewSizeAsIcon(View view) {
		// The view must already have layout params, for example from being added to a parent; both
		// sides get the same value.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = lp.height = iconWH;
		view.setLayoutParams(lp);
	}

	/**
	 * 设置为小Icon大小
	 * @param view
	 */
	public static void setViewSizeAsSmallIcon(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = lp.height = iconWH_small;
		view.setLayoutParams(lp);
	}
	/**
	 * 设置为大Icon大小
	 * @param view
	 */
	public static void setViewSizeAsBigIcon(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = lp.height = iconWH_big;
		view.setLayoutParams(lp);
	}
}
