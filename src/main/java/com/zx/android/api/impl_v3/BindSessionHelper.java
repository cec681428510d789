/*
 * Saves BindSession JSON in the private SharedPreferences file named by AuthImplHelper.TAG, under
 * the key appId_uid; for example, app a1 and user u9 give a1_u9.
 */
package com.zx.android.api.impl_v3;

import android.content.Context;
import android.content.SharedPreferences;

import apphi.jcommon.utils.JStrUtils;

public class BindSessionHelper {
	private static SharedPreferences sp(Context app){
		return app.getApplicationContext().getSharedPreferences(AuthImplHelper.TAG, Context.MODE_PRIVATE);
	}
	
	public static void clear(Context context, String appId, String uid){
		// commit writes synchronously; here its result is ignored, unlike in save.
		sp(context).edit().remove(appId + "_" + uid).commit();
	}
	
	public static boolean save(Context context, String appId, BindSession session){
		return sp(context).edit().putString(appId + "_" + session.getUid(), session.toJSONText()).commit();
	}
	
	public static BindSession get(Context context, String appId, String uid){
		String jsonText = sp(context).getString(appId + "_" + uid, "");
		// A missing key reads as empty text, which yields null without any parsing.
		return JStrUtils.isBlank(jsonText) ? null : BindSession.fromJSONText(jsonText);
	}
}
