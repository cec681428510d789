// Stand-in for the plug-in host framework's intent: an intent for a plug-in's activity class.
package com.selvovel.uc.internal;

import android.content.Intent;

public class DLIntent extends Intent {
	public DLIntent(String pluginPackage, Class<?> clazz) {
		setClassName(pluginPackage, clazz.getName());
	}
}
