/*
 * Uploads log entries to a remote service without blocking the caller. The string variants bundle
 * the message with device info into a JSON object and pass it to the JSON variant, which starts
 * one new thread per call to upload through the helper's API operator, tagged with the client user
 * id. Upload failures are swallowed and printed only when SDK logging is on.
 */
package com.zx.android.api.impl_v3;

import apphi.framework.android.utils.JSONUtils;

import com.zx.android.api.impl_v3.api.DeviceInfo;

import org.json.JSONObject;

public class RemoteLogger {

	public static final String LOG_LEVEL_FATAL = "F";
	public static final String LOG_LEVEL_ERROR = "E";
	public static final String LOG_LEVEL_WARN = "W";
	public static final String LOG_LEVEL_INFO = "I";
	public static final String LOG_LEVEL_DEBUG = "D";

	public static void log(final String level, final String tag,
			final JSONObject content) {
		// The helper singleton is read on the calling thread, before the worker thread starts.
		final AuthImplHelper helper = AuthImplHelper.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The level is one of the single-letter constants above, and the tag groups
					// entries.
					helper.getApiOperator().UPLOAD_LOG(
							helper.getClientUserId(), level, tag, content);
				} catch (Exception e) {
					if(SDKImpl.useLog()){
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public static void logFatal(JSONObject content) {
		RemoteLogger.log(LOG_LEVEL_FATAL, "exception", content);
	}

	public static void logError(String tag, String message) {
		RemoteLogger.log(LOG_LEVEL_ERROR, tag, message);
	}

	public static void logWarn(String tag, String message) {
		RemoteLogger.log(LOG_LEVEL_WARN, tag, message);
	}

	public static void log(String level, String tag, String message) {
		JSONObject content = new JSONObject();
		JSONUtils.put(content, "message", message);
		JSONUtils.put(content, "deviceInfo", DeviceInfo.getIns().toJSONObject());
		log(level, tag, content);
	}
}
