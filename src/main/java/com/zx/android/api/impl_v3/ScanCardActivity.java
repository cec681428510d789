/*
 * Card-scanning camera screen whose logic lives in ScanCardActivityHelper, with each override of
 * the take-photo base activity forwarding to the matching helper method. The helper is created in
 * initData, so every other hook relies on initData having run first.
 */
package com.zx.android.api.impl_v3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.selvovel.uc.DLBasePluginActivity;
import com.selvovel.uc.internal.DLIntent;

public class ScanCardActivity extends AbstractTakePhotoActivity {

	private ScanCardActivityHelper helper;

	@Override
	protected boolean isUsePreviewJob() {
		return helper.activity_isUsePreviewJob();
	}

	@Override
	protected void cancel(boolean isCancelByUser) {
		helper.activity_cancel(isCancelByUser);
		super.cancel(isCancelByUser);
	}

	@Override
	protected void processPreview_bitmap(Bitmap preview) {
		helper.activity_processPreview(preview);
	}

	@Override
	protected boolean processPreview_yuv(byte[] data, int width, int height) {
		return helper.activity_processPreview_yuv(data, width, height);
	}

	@Override
	protected void initSizes(Camera cam) {
		helper.activity_initSizes(cam);
	}

	@Override
	protected Rect getValidArea() {
		return helper.activity_getValidArea();
	}

	@Override
	protected void initData() {
		// The helper is built here rather than in a field initializer, so a hook that runs before
		// initData would find it null.
		helper = new ScanCardActivityHelper(this, that);
		helper.activity_initData();
	}

	@Override
	protected void initView() {
		helper.activity_initView();
		// The helper sets up its views before the base class finishes view setup.
		super.initView();
	}
	
	
	@Override
	protected void doFocus(Camera mCamera, Camera.AutoFocusCallback callback) {
		helper.activity_doFocus(mCamera, callback);
		// The helper acts first, then the base class starts focusing with the same callback.
		super.doFocus(mCamera, callback);
	}

	/**
	 * 打开扫描证件页面
	 * 
	 * @param type
	 *            类型
	 * @param message
	 *            提示信息
	 * @param requestCode
	 *            启动码
	 */
	public static void open(final DLBasePluginActivity _this, String type,
			String message, int requestCode) {
		// The target is resolved by the host package name plus the class, as the plugin framework
		// needs, and the type and message extras are read back by the helper.
		DLIntent intent = new DLIntent(_this.getPackageName(), ScanCardActivity.class);
		intent.putExtra(ScanCardActivityHelper.PARAM_TYPE, type);
		intent.putExtra(ScanCardActivityHelper.PARAM_MESSAGE, message);
		_this.startPluginActivityForResult(intent, requestCode);
	}
}
