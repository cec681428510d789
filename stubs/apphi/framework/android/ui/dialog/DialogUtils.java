// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
	/** Asks msg with an OK and a cancel button; returns the dialog, already shown. */
	public static AlertDialog queryIf(Context ctx, String msg, String okText,
			DialogInterface.OnClickListener okListener, String cancelText,
			DialogInterface.OnClickListener cancelListener) {
		return new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).show();
	}
}
