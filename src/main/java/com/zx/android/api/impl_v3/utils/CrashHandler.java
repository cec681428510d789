/*
 * Records uncaught exceptions and reports them when the app next starts. intall first sends any
 * crash saved by an earlier run to RemoteLogger. It then installs a default uncaught-exception
 * handler. That handler stores the exception text, thread name, device info, time and optional
 * extra data in shared preferences, then passes the crash on to the handler that was there before.
 * uninstall puts that earlier handler back.
 */
package com.zx.android.api.impl_v3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.RemoteLogger;
import com.zx.android.api.impl_v3.api.DeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONObject;

public class CrashHandler {
	private static final String TAG = "ch";
	private static CrashHandler ins = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return ins;
	}

	private JSONObject createExceptionContent(Thread thread, Throwable ex) {
		// The throwable is wrapped because exceptionToString accepts only an Exception, so the
		// original appears as the cause in the printed trace. If that text is blank, the
		// throwable's own toString is used.
		String text = exceptionToString(new Exception(ex));
		if (JStrUtils.isBlank(text)) {
			text = ex.toString();
		}
		JSONObject jo = new JSONObject();
		JSONUtils.put(jo, "exception", text);
		JSONUtils.put(jo, "thread", thread.getName());
		JSONUtils.put(jo, "deviceInfo", getDeviceInfo());
		JSONUtils.put(jo, "time", new Date());
		return jo;
	}

	private JSONObject getDeviceInfo() {
		return DeviceInfo.getIns().toJSONObject();
	}

	/**
	 * Returns an empty string if printing the stack trace throws.
	 */
	public static String exceptionToString(Exception e) {
		String text = "";
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			text = sw.toString();
		} catch (Exception error) {
		}
		return text;
	}

	static public interface IExLogDataProvider {
		JSONObject getLogData();
	}

	public void intall(Context context, final IExLogDataProvider exLogDataProvider) {
		final SharedPreferences sp = context.getSharedPreferences("sdk." + TAG, Context.MODE_PRIVATE);
		String key_lastest_exception = "key_lastest_exception";
		String lastest_exception = sp.getString(key_lastest_exception, "");
		if (!JStrUtils.isBlank(lastest_exception)) {
			// The stored entry is cleared before it is logged, so a later intall does not send the
			// same crash again.
			sp.edit().putString(key_lastest_exception, "").commit();
			RemoteLogger.logFatal(JSONUtils.json(lastest_exception));
		}
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "", ex);
				JSONObject data = createExceptionContent(thread, ex);
				if (exLogDataProvider != null) {
					JSONUtils.put(data, "ext", exLogDataProvider.getLogData());
				}
				// commit writes synchronously, so the record reaches storage before the earlier
				// handler runs, since that handler may end the process.
				sp.edit().putString(key_lastest_exception, JSONUtils.toString(data)).commit();
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	public void uninstall() {
		if (defaultHandler != null) {
			// Set the handler to revert to the default handler
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		} else {
			// Set the handler to revert to the default handler
			Thread.setDefaultUncaughtExceptionHandler(null);
		}

	}

}
