// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

public class LongTimeActionHelper {
	private final Activity activity;
	private String waitingText;

	public LongTimeActionHelper(Activity activity) {
		this.activity = activity;
	}

	public LongTimeActionHelper setWaitingText(String s) {
		waitingText = s;
		return this;
	}

	/**
	 * Shows a progress dialog with the waiting text, runs doAction on a worker thread, then closes
	 * the dialog and runs afterAction on the UI thread.
	 */
	public void startAction(final LongTimeActionHelper2.ILongTimeAction action) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(waitingText);
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				action.doAction();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						action.afterAction();
					}
				});
			}
		}).start();
	}
}
