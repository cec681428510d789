// Stand-in for the plug-in host framework's base activity. Here a plug-in runs on its own, as an
// ordinary activity: `that` is this activity and plug-in activities are started as ordinary ones.
package com.selvovel.uc;

import android.app.Activity;

import com.selvovel.uc.internal.DLIntent;

public class DLBasePluginActivity extends Activity {
	/** The activity the plug-in works through; the plug-in itself when it runs on its own. */
	protected Activity that = this;

	public void startPluginActivity(DLIntent intent) {
		startActivity(intent);
	}

	public void startPluginActivityForResult(DLIntent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
