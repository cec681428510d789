// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.view.MotionEvent;
import android.view.View;

/** A hold button: a finger down on the view runs onPress, lifting it (or a cancel) runs onRelease. */
public class LongClickHelper {
	public static void install(View view, final Runnable onPress, final Runnable onRelease) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (onPress != null) onPress.run();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (onRelease != null) onRelease.run();
					break;
				}
				return true;
			}
		});
	}
}
