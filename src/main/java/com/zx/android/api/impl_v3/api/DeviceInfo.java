package com.zx.android.api.impl_v3.api;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import apphi.framework.android.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The device that the SDK runs on, as the server is told of it. gen fills the shared instance;
 * until then it holds the build's model, maker and OS with no screen size.
 */
public class DeviceInfo {
	private static DeviceInfo ins = new DeviceInfo();

	private String model = Build.MODEL;
	private String maker = Build.MANUFACTURER;
	private String os = "Android-" + Build.VERSION.RELEASE;
	private int screenWidth;
	private int screenHeight;

	public static DeviceInfo gen(Context context) {
		DeviceInfo info = new DeviceInfo();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		info.screenWidth = dm.widthPixels;
		info.screenHeight = dm.heightPixels;
		ins = info;
		return info;
	}

	public static DeviceInfo getIns() {
		return ins;
	}

	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		JSONUtils.put(jo, "model", model);
		JSONUtils.put(jo, "maker", maker);
		JSONUtils.put(jo, "os", os);
		JSONUtils.put(jo, "screenWidth", screenWidth);
		JSONUtils.put(jo, "screenHeight", screenHeight);
		return jo;
	}
}
