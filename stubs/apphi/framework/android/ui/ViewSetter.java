// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewSetter {
	public static void setBackground(View parent, int id, int res) {
		parent.findViewById(id).setBackgroundResource(res);
	}

	public static void setImage(ImageView iv, int res) {
		iv.setImageResource(res);
	}

	public static void setText(TextView tv, String s) {
		tv.setText(s);
	}

	public static void setText(View parent, int id, String s) {
		((TextView) parent.findViewById(id)).setText(s);
	}

	/** Sets the text on the activity's UI thread, so it may be called from any thread. */
	public static void setText(Activity activity, final TextView tv, final String s) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv.setText(s);
			}
		});
	}
}
