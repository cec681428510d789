package com.zx.android.api.impl_v3;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
