// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TwinkleShowHelper {
	public interface IOnCompletedListener {
		void onCompleted();
	}

	public interface IInterruptControl {
		boolean wasInterrupted();
	}

	public static void show(Activity activity, View view, int times, int intervalMs) {
		show(activity, view, times, intervalMs, null, null);
	}

	/**
	 * Blinks view times times, each blink intervalMs long (hidden for the first half, shown for
	 * the second), on the UI thread. It ends visible and then calls onCompleted. Before each step
	 * the interrupt control is asked; an interrupt stops the blinking as it is, without onCompleted.
	 */
	public static void show(Activity activity, final View view, final int times, final int intervalMs,
			final IOnCompletedListener onCompleted, final IInterruptControl interrupt) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			int step = 0;

			@Override
			public void run() {
				if (interrupt != null && interrupt.wasInterrupted()) {
					return;
				}
				if (step == times * 2) {
					view.setVisibility(View.VISIBLE);
					if (onCompleted != null) {
						onCompleted.onCompleted();
					}
					return;
				}
				view.setVisibility(step % 2 == 0 ? View.INVISIBLE : View.VISIBLE);
				step++;
				handler.postDelayed(this, intervalMs / 2);
			}
		});
	}
}
