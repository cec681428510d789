package com.zx.android.api.impl_v3.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
	/** Whether this app may record sound. */
	public static boolean checkRecordAudio(Context ctx) {
		return ctx.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/** Whether this app may use the camera, which records the video. */
	public static boolean checkRecordVideo(Context ctx) {
		return ctx.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
}
