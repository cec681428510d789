package com.zx.android.api.impl_v3;

/**
 * A width and height in pixels, as the camera screens keep their preview, picture and video sizes.
 */
public class MYSIZE {
	public int width;
	public int height;

	public MYSIZE(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
