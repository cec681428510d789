// Stand-in for the card-finder library (com.zx.android.imgutils): only the members this project calls.
package com.zx.android.imgutils;

public class BitmapHelper {
	/** Looks at a frame's ARGB pixels before the card finder does; false refuses the frame. */
	public interface IRawBitmapDataCheckor {
		boolean check(int[] pixels, int width, int height);
	}
}
