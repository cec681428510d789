package com.zx.android.api.impl_v3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.R;

/**
 * Asks the user for the name and ID number in a dialog (subview_input_name_and_number).
 */
public class NameNumberUtils {
	public interface InputNameNumberListener {
		public void onCancel();
		public void afterValidInput(String name, String number);
	}

	/**
	 * The dialog stays open until the input is valid: a non-blank name and an 18-character number,
	 * 17 digits and a digit or X. Closing it any other way calls onCancel.
	 */
	public static void letInputNameAndNumber(final Activity activity, String name, boolean nameEditable,
			String number, boolean numberEditable, final InputNameNumberListener listener) {
		View view = View.inflate(activity, R.layout.subview_input_name_and_number, null);
		final EditText edName = (EditText) view.findViewById(R.id.edName);
		final EditText edNumber = (EditText) view.findViewById(R.id.edNumber);
		edName.setText(name == null ? "" : name);
		edName.setEnabled(nameEditable);
		edNumber.setText(number == null ? "" : number);
		edNumber.setEnabled(numberEditable);

		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("请输入姓名和身份证号")
				.setView(view)
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
		// Set after show, so a wrong input does not close the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String n = edName.getText().toString().trim();
				String no = edNumber.getText().toString().trim().toUpperCase();
				if (JStrUtils.isBlank(n)) {
					ToastUtils.show(activity, "请输入姓名");
				} else if (!no.matches("\\d{17}[\\dX]")) {
					ToastUtils.show(activity, "请输入18位身份证号");
				} else {
					dialog.dismiss();
					listener.afterValidInput(n, no);
				}
			}
		});
	}
}
