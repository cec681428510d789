package com.zx.android.api.impl_v3;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.selvovel.uc.DLBasePluginActivity;
import com.selvovel.uc.internal.DLIntent;

/**
 * The face and spoken-code check on the front camera. Each hook of the base activity is passed
 * on to LivenessBodyCheckActivityHelper.
 */
public class LivenessBodyCheckActivity extends AbstractTakePhotoActivity {

	private LivenessBodyCheckActivityHelper helper;

	@Override
	protected void initData() {
		// All the other overrides use helper, so this must run before any of them is called.
		helper = new LivenessBodyCheckActivityHelper(this, that);
		helper.activity_initData();
	}

	@Override
	protected void initView() {
		// The helper sets the content view before the base class initializes its own views.
		helper.activity_initView();
		super.initView();
	}

	@Override
	protected void initSizes(Camera cam) {
		helper.activity_initSizes(cam);
	}

	@Override
	protected boolean isUseFrontCamera() {
		return helper.activity_isUseFrontCamera();
	}

	@Override
	protected void beforePreviewStarted() {
		helper.activity_beforePreviewStarted();
	}

	@Override
	protected boolean processPreview_yuv(byte[] data, int width, int height) {
		return helper.activity_processPreview_yuv(data, width, height);
	}

	@Override
	protected void processPreview_bitmap(Bitmap preview) {
		helper.activity_processPreview_bitmap(preview);
	}

	@Override
	protected void cancel(boolean byUser) {
		// The helper stops the recording before the base class closes the camera.
		helper.activity_cancel(byUser);
		super.cancel(byUser);
	}

	/**
	 * 打开活体检测页面
	 * 
	 * @param requestCode
	 *            启动码, the result comes back to _this under it
	 */
	public static void open(DLBasePluginActivity _this, int requestCode) {
		DLIntent intent = new DLIntent(_this.getPackageName(), LivenessBodyCheckActivity.class);
		_this.startPluginActivityForResult(intent, requestCode);
	}
}
