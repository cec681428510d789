package com.zx.android.api.impl_v3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import apphi.framework.android.utils.ScreenUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.impl_v3.utils.ToastUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 拍照基础页面
 *
 * The camera screen that the scan and liveness screens extend. It opens the camera once the
 * preview surface exists, hands each preview frame to processPreview_yuv and, when accepted, as
 * an upright Bitmap of getValidArea() to processPreview_bitmap on a worker thread. Back and
 * R.id.tvCancel call cancel(true).
 */
@SuppressWarnings("deprecation")
public abstract class AbstractTakePhotoActivity extends DLBasePluginActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/** Focus is asked again this often while the preview runs. */
	private static final int FOCUS_INTERVAL_MS = 2000;

	/** [0] preview, [1] picture, [2] video size, set by initSizes. */
	protected MYSIZE[] sizes = new MYSIZE[3];
	protected Camera camera;
	protected SoundPlayer soundPlayer;

	private SurfaceView surfaceView;
	/** Clockwise degrees that turn the camera's image upright on the portrait screen. */
	private int cameraOrientation = 90;
	private boolean previewJobRunning = false;
	/** True while the worker handles a frame; frames arriving meanwhile are dropped. */
	private volatile boolean frameInWork = false;
	/** Handles the accepted frames one at a time. */
	ExecutorService worker = Executors.newSingleThreadExecutor();
	private Handler focusHandler = new Handler();

	private Runnable focusTask = new Runnable() {
		@Override
		public void run() {
			if (camera != null) {
				doFocus(camera, autoFocusCallback);
				focusHandler.postDelayed(this, FOCUS_INTERVAL_MS);
			}
		}
	};

	// The next focus comes from focusTask, so nothing waits on this answer.
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera c) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		that.requestWindowFeature(Window.FEATURE_NO_TITLE);
		that.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		soundPlayer = new SoundPlayer(that);
		initData();
		initView();
	}

	/**
	 * 初始化数据, runs first in onCreate.
	 */
	protected void initData() {
	}

	/**
	 * 初始化界面. Subclasses set the content view first; this then finds the preview surface and
	 * the cancel button.
	 */
	protected void initView() {
		surfaceView = (SurfaceView) that.findViewById(R.id.camera_preview);
		surfaceView.getHolder().addCallback(this);
		View tvCancel = that.findViewById(R.id.tvCancel);
		if (tvCancel != null) {
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel(true);
				}
			});
		}
	}

	/**
	 * Fills sizes from what the camera supports. sizes[0] must be set; sizes[1] is used when set.
	 */
	protected abstract void initSizes(Camera cam);

	/**
	 * The part of the (landscape) preview frame to hand on, in frame pixels; null for all of it.
	 */
	protected Rect getValidArea() {
		return null;
	}

	/** 是否使用预览任务: whether preview frames are handed to the processPreview hooks. */
	protected boolean isUsePreviewJob() {
		return true;
	}

	protected boolean isUseFrontCamera() {
		return false;
	}

	/** Runs after the camera is set up, just before the preview starts. */
	protected void beforePreviewStarted() {
	}

	/**
	 * 处理预览数据, yuv格式. Runs on the UI thread for each frame (NV21); false drops the frame.
	 */
	protected boolean processPreview_yuv(byte[] data, int width, int height) {
		return true;
	}

	/**
	 * 处理预览数据, bitmap格式. Runs on a worker thread with the accepted frame's valid area, upright.
	 */
	protected abstract void processPreview_bitmap(Bitmap bitmap);

	/**
	 * Asked every FOCUS_INTERVAL_MS while the preview runs. Subclasses focus the camera; the base
	 * does nothing, as some cameras cannot focus.
	 */
	protected void doFocus(Camera cam, Camera.AutoFocusCallback callback) {
	}

	/**
	 * Closes the camera and finishes with RESULT_CANCELED. byUser tells a user's cancel (back,
	 * tvCancel) from a failure; subclasses record it.
	 */
	protected void cancel(boolean byUser) {
		closeCamera();
		that.setResult(RESULT_CANCELED);
		that.finish();
	}

	@Override
	public void onBackPressed() {
		cancel(true);
	}

	@Override
	public void onDestroy() {
		closeCamera();
		soundPlayer.destroyMediaPlayer();
		worker.shutdown();
		super.onDestroy();
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public int swidth() {
		return ScreenUtils.getScreenWidth(that);
	}

	public int sheight() {
		return ScreenUtils.getScreenHeight(that);
	}

	/** No more frames reach the processPreview hooks; the preview itself goes on. */
	public void stopPreviewJob() {
		previewJobRunning = false;
		if (camera != null) {
			camera.setPreviewCallback(null);
		}
	}

	/**
	 * A taken JPEG picture turned upright as the screen shows the camera, mirrored left to right
	 * when mirror is set; null when it cannot be decoded.
	 */
	public Bitmap getRegularBitmap(byte[] jpeg, boolean mirror) {
		Bitmap raw = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (raw == null) {
			return null;
		}
		Matrix m = new Matrix();
		m.postRotate(cameraOrientation);
		if (mirror) {
			m.postScale(-1, 1);
		}
		Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
		if (upright != raw) {
			raw.recycle();
		}
		return upright;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) {
			openCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	private void openCamera(SurfaceHolder holder) {
		if (camera != null || that.isFinishing()) {
			return;
		}
		try {
			int facing = isUseFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
					: Camera.CameraInfo.CAMERA_FACING_BACK;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					camera = Camera.open(i);
					cameraOrientation = info.orientation;
				}
			}
			if (camera == null) {
				throw new RuntimeException("no camera facing " + facing);
			}
			initSizes(camera);
			Camera.Parameters p = camera.getParameters();
			p.setPreviewFormat(ImageFormat.NV21);
			p.setPreviewSize(sizes[0].width, sizes[0].height);
			if (sizes[1] != null) {
				p.setPictureSize(sizes[1].width, sizes[1].height);
			}
			camera.setParameters(p);
			// The front camera's preview is shown mirrored, which turns its rotation round.
			camera.setDisplayOrientation(isUseFrontCamera() ? (360 - cameraOrientation) % 360
					: cameraOrientation);
			camera.setPreviewDisplay(holder);
			if (isUsePreviewJob()) {
				previewJobRunning = true;
				camera.setPreviewCallback(this);
			}
			beforePreviewStarted();
			camera.startPreview();
			focusHandler.post(focusTask);
		} catch (Exception e) {
			RemoteLogger.logError("OPEN_CAMERA", e.toString());
			ToastUtils.show(that, "无法打开相机，请检查相机权限");
			cancel(false);
		}
	}

	private void closeCamera() {
		focusHandler.removeCallbacks(focusTask);
		previewJobRunning = false;
		if (camera != null) {
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
			}
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (!previewJobRunning || frameInWork) {
			return;
		}
		final int width = sizes[0].width, height = sizes[0].height;
		if (!processPreview_yuv(data, width, height)) {
			return;
		}
		Rect area = getValidArea();
		final Rect validArea = area != null ? area : new Rect(0, 0, width, height);
		frameInWork = true;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (previewJobRunning) {
						processPreview_bitmap(uprightBitmap(data, width, height, validArea,
								cameraOrientation));
					}
				} finally {
					frameInWork = false;
				}
			}
		});
	}

	/**
	 * The area of an NV21 frame turned clockwise by rotation (0, 90, 180 or 270), as an ARGB
	 * Bitmap. Plain Java, as YuvImage is not at hand everywhere.
	 */
	static Bitmap uprightBitmap(byte[] nv21, int frameWidth, int frameHeight, Rect area, int rotation) {
		boolean turned = rotation == 90 || rotation == 270;
		int aw = area.width(), ah = area.height();
		int ow = turned ? ah : aw, oh = turned ? aw : ah;
		int[] argb = new int[ow * oh];
		int uv0 = frameWidth * frameHeight;
		for (int oy = 0; oy < oh; oy++) {
			for (int ox = 0; ox < ow; ox++) {
				int x, y;
				if (rotation == 90) {
					x = oy;
					y = ah - 1 - ox;
				} else if (rotation == 180) {
					x = aw - 1 - ox;
					y = ah - 1 - oy;
				} else if (rotation == 270) {
					x = aw - 1 - oy;
					y = ox;
				} else {
					x = ox;
					y = oy;
				}
				x += area.left;
				y += area.top;
				int c = Math.max(0, (nv21[y * frameWidth + x] & 0xff) - 16) * 298;
				int uv = uv0 + (y >> 1) * frameWidth + (x & ~1);
				int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
				int r = clamp((c + 409 * v + 128) >> 8);
				int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((c + 516 * u + 128) >> 8);
				argb[oy * ow + ox] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, ow, oh, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
