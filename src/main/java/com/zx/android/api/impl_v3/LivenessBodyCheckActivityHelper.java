/*
 * Runs a two-phase front-camera liveness check for a host activity, which calls the activity_*
 * hooks to size the camera, build the views, feed preview frames and cancel. In the first phase,
 * preview bitmaps pass detection, position and brightness gates, and the best-scoring face is
 * kept; after three improvements it is saved and uploaded. In the second phase, the user holds a
 * mic button and reads a sequence of displayed codes while MediaRecorder records video and a
 * sampling loop collects loudness values. When the last code finishes, the samples are checked per
 * code and the video is checked for faces in the background. The helper then sets the result
 * intent and finishes the activity, or asks the user to try again. The status field gates which
 * phase reacts to input, and a Handler carries the face-detected and sampling messages.
 */
package com.zx.android.api.impl_v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import apphi.framework.android.ui.ViewSetter;
import apphi.framework.android.utils.CameraHelper;
import apphi.framework.android.utils.CameraReader;
import apphi.framework.android.utils.ImageFileUtils;
import apphi.framework.android.utils.ImageUtils;
import apphi.framework.android.utils.JSONUtils;
import apphi.framework.android.utils.LayoutUtils;
import apphi.framework.android.utils.LongClickHelper;
import apphi.framework.android.utils.TwinkleShowHelper;
import apphi.framework.android.utils.TwinkleShowHelper.IInterruptControl;
import apphi.framework.android.utils.TwinkleShowHelper.IOnCompletedListener;
import apphi.jcommon.utils.JStrUtils;
import apphi.jcommon.utils.VarianceHelper;

import com.ocr.imagehelper.ImageHelper;
import com.zx.android.api.impl_v3.api.DeviceInfo;
import com.zx.android.api.impl_v3.utils.FaceUtils;
import com.zx.android.api.impl_v3.utils.FaceUtils.OnfailedCallback;
import com.zx.android.api.impl_v3.utils.FaceUtils2;
import com.zx.android.api.impl_v3.utils.FaceUtils2.FaceInfo;
import com.zx.android.api.impl_v3.utils.IDCardUIUtils;
import com.zx.android.api.impl_v3.utils.PermissionUtils;
import com.zx.android.api.impl_v3.utils.ToastUtils;
import com.zx.android.api.impl_v3.utils.dbRecorderHelper;
import com.zx.android.imgutils.ZXImgUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The suppression covers the anonymous Handler field, which holds an implicit reference to this
 * helper and, through it, to the activity.
 */
@SuppressLint("HandlerLeak")
public class LivenessBodyCheckActivityHelper {
	/**
	 * plugin supplies the camera, surface view, size table, sound player and screen size; that is
	 * used for views, resources, preferences and the result.
	 */
	private LivenessBodyCheckActivity plugin;
	private Activity that;

	public LivenessBodyCheckActivityHelper(LivenessBodyCheckActivity plugin,
			Activity that) {
		this.plugin = plugin;
		this.that = that;
	}

	/**
	 * Removing every pending message first stops a queued onFaceDetected or recordDB from running
	 * after cancel. The recorder is then released directly, without stop and without a follow-up
	 * callback.
	 */
	protected void activity_cancel(boolean byUser) {
		handler.removeCallbacksAndMessages(null);
		if (bestFace != null) {
			bestFace.destroy();
		}
		helper.getStatData().livenessCanceled = byUser;
		stopRecord(true, null);
	}

	/**
	 * Fills plugin.sizes: index 2 is the video size, 0 the preview size, and 1 the picture size,
	 * which is set only in hand-held ID card mode. The video size is chosen first because the
	 * surface height is derived from it.
	 */
	protected void activity_initSizes(Camera c) {
		if (SDKImpl.size_face_video_width > 0
				&& SDKImpl.size_face_video_height > 0) {
			plugin.sizes[2] = new MYSIZE(SDKImpl.size_face_video_width,
					SDKImpl.size_face_video_height);
		} else {
			List<Camera.Size> list = c.getParameters()
					.getSupportedVideoSizes();
			if (list != null) {
				// Aspect ratios and maximum pixel areas are paired by index. For example, 320x240
				// has a ratio of about 1.333 and an area of 76800, so it matches the first pair.
				// The break leaves only the inner loop, so a match in the 1.5 pass replaces one
				// from the 4:3 pass.
				double[] whRates = new double[] { 4 / 3D, 1.5 };
				int[] areas = new int[] { 320 * 240, 480 * 320 };
				for (int i = 0; i < whRates.length; i++) {
					for (Size size : list) {
						// Dividing by 1D forces floating-point division; integer division would
						// give 1 for every landscape size.
						double whRatex = size.width / 1D / size.height;
						if (Math.abs(whRatex - whRates[i]) < 0.05
								&& size.width * size.height <= areas[i]) {
							plugin.sizes[2] = new MYSIZE(size.width, size.height);
							break;
						}
					}
				}
			}
			// Reached when the camera lists no video sizes or none fits. The supported sizes and
			// device info are logged remotely before 320x240 is forced.
			if (plugin.sizes[2] == null) {
				JSONObject content = new JSONObject();
				JSONUtils
						.put(content, "deviceInfo", DeviceInfo.getIns()
								.toJSONObject());
				JSONUtils.put(
						content,
						"supportedVideoSizes",
						CameraReader.get(c).getSizes(
								c.getParameters().getSupportedVideoSizes()));

				RemoteLogger.log(RemoteLogger.LOG_LEVEL_WARN, "force_set_face_video_size_320x240",
						content);
				plugin.sizes[2] = new MYSIZE(320, 240);
			}
		}

		surfaceViewWidth = plugin.swidth();
		// The height is the screen width times the video's width/height ratio. For example, a 1080
		// px wide screen with 320x240 video gives 1080 * 1.333 = 1440.
		surfaceViewHeight = (int) (surfaceViewWidth * (plugin.sizes[2].width / 1D / plugin.sizes[2].height));

		// surfaceView
		LayoutUtils.layoutFrameLayoutChild(that, plugin.getSurfaceView(), 0, 0,
				surfaceViewWidth, surfaceViewHeight);

		if (SDKImpl.size_face_preview_width > 0
				&& SDKImpl.size_face_preview_height > 0) {
			plugin.sizes[0] = new MYSIZE(SDKImpl.size_face_preview_width,
					SDKImpl.size_face_preview_height);
		} else {
			// The preview size is matched to the surface computed above, so this must come after
			// surfaceViewHeight is set.
			Size size_preview = CameraHelper.tryGetBestPreviewSize(
					surfaceViewWidth, surfaceViewHeight, c);
			if (SDKImpl.use_handHoldIDCard) {
				// The picture size is capped at 1920*1080 pixels, written as a long literal. When
				// the preview size comes from SDKImpl, this branch is skipped and sizes[1] is not
				// set here.
				Size size_picture = CameraHelper.tryGetMaxPictureSize(c,
						1920 * 1080L);

				plugin.sizes[1] = new MYSIZE(size_picture.width,
						size_picture.height);
			}

			plugin.sizes[0] = new MYSIZE(size_preview.width, size_preview.height);
		}

	}

	protected boolean activity_isUseFrontCamera() {
		return true;
	}

	/**
	 * Scores each resized face candidate; the score decides which frame becomes bestFace.
	 */
	private ZXImgUtils zxImgUtils = new ZXImgUtils();

	/**
	 * Extra keys used in the result Intent built by onSpeechEnd.
	 */
	public static final String PARAM_FACE_FILEPATH = "PARAM_FACE_FILEPATH";
	public static final String PARAM_VIDEO_FILEPATH = "PARAM_VIDEO_FILEPATH";
	public static final String PARAM_DCAPTCHA = "PARAM_DCAPTCHA";
	public static final String PARAM_DBS = "PARAM_DBS";
	public static final String PARAM_MAYBE_USER_FORBIDDEN_RECODER = "MAYBE_USER_FORBIDDEN_RECODER";
	public static final String PARAM_ENV_DBS = "PARAM_ENV_DBS";

	private static final String TAG = "drpa";

	private static final String text_pls_check_light = "请在光线良好的环境下进行操作";
	private static final String text_pls_check_env = "请在光线良好的环境下操作，再念一次吧:)";
	private static final String text_pls_keep_look_center = "请确保注视屏幕中央,再念一次吧:)";

	/**
	 * Chosen in activity_initData according to hand-held mode, so that method must run before any
	 * prompt shows it.
	 */
	private static String text_init_camera_facedetection;
	private static final String text_init_camera_facedetection_handholdidcard = "请手持身份证并注视屏幕中央:)";
	private static final String text_init_camera_facedetection_default = "请注视屏幕中央:)";

	private static final String text_pls_speek_hzs = "请按住话筒然后念出屏幕中的汉字";
	private static final String text_dont_release_mic_before_ended = "念完才能松开,再来一次吧:)";
	private static final String text_pls_speek_loudly = "请再大声点，再来一次吧:)";

	private View ivIDCardMask, ivFaceMask;
	private View layout_bottom;
	private TextView tvMessage, tvDebug, tvDebug2;
	private View ivMic;
	private LinearLayout layout_numbers_container;

	private DCAPTCHA authCode;
	private MediaRecorder mediaRecorder;

	/**
	 * bestFace owns its bitmap until destroy; fineFaces counts how many times bestFace was
	 * replaced, not how many frames were seen.
	 */
	private FaceBitmap bestFace;
	private String faceFilePath;
	private int fineFaces;
	/**
	 * Longest side, in pixels, a face candidate is resized to before it is scored and saved.
	 */
	public static final int MAX_SIDE_PIXELS_forface = 700;

	/**
	 * Set when recorder setup failed before every parameter was applied; reported in the result
	 * only when no video was produced.
	 */
	private boolean maybe_user_forbidden_recoder = false;
	/**
	 * One loudness sample per CHECK_DB_INTERVAL during a recording; a new list is created at each
	 * recording start.
	 */
	private List<Double> dbs_speak;
	private static final String filename = "0.mp4";

	/**
	 * Starts at INITIALIZING_CAMERA and becomes DETECTING_FACE only when the start sound finishes,
	 * so earlier frames are ignored.
	 */
	private int status = STATUS_INITIALIZING_CAMERA;
	private static final int STATUS_INITIALIZING_CAMERA = -1;
	private static final int STATUS_DETECTING_FACE = 0;
	private static final int STATUS_WAITING = 2;
	private static final int STATUS_RECORDING_AUTH_CODE = 3;
	private static final int STATUS_PARSING_AUTH_CODE = 4;

	private AuthImplHelper helper;

	private int surfaceViewWidth, surfaceViewHeight;

	private static final int MSG_FACE_DETECTED = 0;
	private static final int MSG_CHECK_DB = 2;

	/**
	 * Spacing in ms between loudness samples; checkDBs also uses it to turn a code's duration into
	 * a sample count.
	 */
	private static int CHECK_DB_INTERVAL = 50;
	/**
	 * Holds the scheduled time of the last sample rather than the actual time, so lateness is
	 * carried forward.
	 */
	private long checkDBStarted_timepoint;

	/**
	 * Pixel buffer reused across frames; it is reallocated only when the bitmap's pixel count
	 * changes.
	 */
	private int[] pixels_for_checkFaceQuality;
	private int pixels_for_checkFaceQuality_length;

	/**
	 * Bound to the looper of the thread that constructs the helper. MSG_FACE_DETECTED starts the
	 * speaking phase and MSG_CHECK_DB drives the sampling loop.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FACE_DETECTED:
				onFaceDetected();
				break;
			case MSG_CHECK_DB:
				recordDB();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts to the UI thread because it is also called from frame processing.
	 */
	private void debug2(final String s) {
		that.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				tvDebug2.setText(s);
			}
		});
	}

	/**
	 * envLightChecked is only ever set to true, so one good reading accepts the light for the rest
	 * of the session. twinklingForLight stops warning blinks from stacking.
	 */
	private boolean envLightChecked = false;
	private boolean twinklingForLight = false;

	private boolean showing_handholdIDCard_guide = false;

	/**
	 * Returns true once ambient light has been accepted. It returns false while the hand-held
	 * guide dialog is open or while the light is still too low.
	 */
	protected boolean activity_processPreview_yuv(byte[] yuv, int width,
			int height) {
		if (SDKImpl.use_handHoldIDCard && showing_handholdIDCard_guide) {
			return false;
		}

		// Without a light monitor the light check is skipped entirely.
		if (helper.getLightMonitor() == null) {
			envLightChecked = true;
		} else {
			float envLightValue = helper.getLightMonitor().getLastestValue();
			// A negative reading is treated as no reading yet and decides nothing. Once the light
			// is accepted this block no longer runs.
			if (!envLightChecked && envLightValue > -1e-5) {
				if (envLightValue < SDKImpl.envLightValue_min) {
					// Starts one six-blink, 500 ms warning. Both callbacks restore the face prompt
					// if a later frame has since accepted the light. The interrupt check returns
					// envLightChecked as its answer.
					if (!twinklingForLight) {// 可以展示
						twinklingForLight = true;
						that.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvMessage.setText(text_pls_check_light);
								TwinkleShowHelper.show(that, tvMessage, 6, 500,
										new IOnCompletedListener() {
											@Override
											public void onCompleted() {
												if (envLightChecked) {
													onLightChecked();
												}

												twinklingForLight = false;
											}
										}, new IInterruptControl() {
											@Override
											public boolean wasInterrupted() {
												if (envLightChecked) {
													twinklingForLight = false;
													onLightChecked();
												}

												return envLightChecked;
											}
										});
							}
						});
					}
				} else {
					envLightChecked = true;
				}
			}
			if (SDKImpl.useLog()) {
				debug2("lux:" + envLightValue + "/" + SDKImpl.envLightValue_min);
			}
		}

		return envLightChecked;
	}

	private void onLightChecked() {
		tvMessage.setText(text_init_camera_facedetection);
		tvMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Frames are ignored while the dialog is showing. Dismissing it by button, back key or outside
	 * touch reveals the ID card mask and then runs afterGuided.
	 */
	private void showHandholdIDCardGuide2(final Runnable afterGuided) {
		showing_handholdIDCard_guide = true;
		final View view = View.inflate(that,
				R.layout.subview_handholdidcard_guide2, null);
		final Dialog dialog = new Dialog(that, R.style.dialog_no_border);
		dialog.setContentView(view);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				showing_handholdIDCard_guide = false;
				ivIDCardMask.setVisibility(View.VISIBLE);
				if (afterGuided != null) {
					afterGuided.run();
				}
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = (int) (plugin.swidth() * 0.9f);
		lp.height = (int) (plugin.sheight() * 0.85f);
		dialog.getWindow().setAttributes(lp);

		view.findViewById(R.id.btOk).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Posting waits for layout so that layout_iv has a real height. For example, a 400 px
		// height gives a 340 px square image and 170 px icons.
		view.post(new Runnable() {
			@Override
			public void run() {
				final int iv_wh = (int) (view.findViewById(R.id.layout_iv)
						.getHeight() * 0.85f);
				View v = view.findViewById(R.id.iv);
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.height = iv_wh;
				lp.width = iv_wh;
				v.setLayoutParams(lp);

				v = view.findViewById(R.id.iv_forbidden_1);
				lp = v.getLayoutParams();
				lp.width = lp.height = (int) (iv_wh * 0.5f);
				v.setLayoutParams(lp);

				v = view.findViewById(R.id.iv_forbidden_2);
				lp = v.getLayoutParams();
				lp.width = lp.height = (int) (iv_wh * 0.5f);
				v.setLayoutParams(lp);
			}
		});

		dialog.show();

	}

	/**
	 * Checks brightness only when SDKImpl.FACE_Brightness is set. Otherwise it returns true and
	 * leaves brightnesss[0] at the caller's value, which is 0 from a new array.
	 */
	private boolean checkFaceQuality(Bitmap bitmap, int[] brightnesss,
			StringBuffer outMsg) {
		if (SDKImpl.FACE_Brightness != null) {
			int b = -1;
			try {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				if (pixels_for_checkFaceQuality == null
						|| pixels_for_checkFaceQuality_length != w * h) {// 初始化缓存
					pixels_for_checkFaceQuality_length = w * h;
					pixels_for_checkFaceQuality = new int[pixels_for_checkFaceQuality_length];
				}

				bitmap.getPixels(pixels_for_checkFaceQuality, 0, w, 0, 0, w, h);
				if (SDKImpl.FACE_Brightness != null) {
					b = ImageHelper.getBrightness(w, h,
							pixels_for_checkFaceQuality);
					brightnesss[0] = b;
					if (b < SDKImpl.FACE_Brightness) {
						if (outMsg != null) {
							outMsg.append("您的拍摄环境光线太暗了,换个地方试一下?"
									+ (SDKImpl.useLog() ? ("" + b) : ""));
						}
						return false;
					}

					helper.getStatData().faceBrightness = b;
				}
			} finally {
				if (SDKImpl.useLog()) {
					debug2("b:" + b);
				}
			}
		}
		return true;
	}

	/**
	 * Works only while detecting and before a face is saved. Each failed gate returns early with a
	 * reason in outMsg, which the finally block shows. Accepted frames are resized and scored;
	 * once fineFaces reaches 3 the best face is saved, uploaded and handed to the next phase.
	 */
	protected void activity_processPreview_bitmap(Bitmap rawBitmap) {
		// faceFilePath becomes non-blank after saving, which makes every later frame skip this
		// block.
		if (status == STATUS_DETECTING_FACE && JStrUtils.isBlank(faceFilePath)) {
			faceIndex++;
			long startMs = System.currentTimeMillis();
			boolean done = false;
			StringBuffer outMsg = new StringBuffer();

			Bitmap resizedBitmap = null;
			try {
				FaceInfo faceBig = new FaceInfo();
				FaceInfo faceSmall = null;
				// faceSmall is allocated only in hand-held mode, where a second, smaller face is
				// expected in the same frame.
				if (SDKImpl.use_handHoldIDCard) {
					faceSmall = new FaceInfo();
				}
				if (!FaceUtils2.detectFaces(that, rawBitmap, faceBig,
						faceSmall, helper.getStatData().faceLog)) {
					return;
				}

				if (SDKImpl.use_handHoldIDCard) {
					if (!FaceUtils2.checkFacesPosition(faceBig, faceSmall,
							outMsg)) {
						return;
					}
				}

				if (!FaceUtils.checkFacePosition(rawBitmap, faceBig.rect,
						faceBig.eyeMidPoint, outMsg)) {
					return;
				}
				int[] brightnesss = new int[1];
				if (!checkFaceQuality(rawBitmap, brightnesss, outMsg)) {
					return;
				}

				resizedBitmap = ImageUtils.resize(rawBitmap,
						MAX_SIDE_PIXELS_forface, false);// 宽高都会小于等于指定作为最长边的大小
				FaceBitmap fb = new FaceBitmap(resizedBitmap,
						zxImgUtils.parseQuality(resizedBitmap), brightnesss[0]);
				// The new frame wins ties, since isBetterThenMe uses <=. With qualities 50, 40,
				// 60, 60, fineFaces goes 1, 1, 2, 3, so the fourth frame completes detection.
				if (bestFace == null || bestFace.isBetterThenMe(fb)) {
					// Setting resizedBitmap to null hands ownership to bestFace so the finally
					// block does not recycle it. A rejected candidate is recycled there instead.
					resizedBitmap = null;
					if (bestFace != null) {
						bestFace.destroy();
					}
					fineFaces++;
					bestFace = fb;
				}

				// With no reason in outMsg, the finally block shows the default detection prompt.
				if (fineFaces < 3) {
					helper.getStatData().faceLog.append("fineFaces/total:"
							+ fineFaces + "/" + faceIndex + ",");
					return;
				}

				helper.getStatData().faceQuality = bestFace.quality;
				helper.getStatData().faceBrightness = bestFace.brightness;

				faceFilePath = ImageFileUtils.saveBitmap(bestFace.bitmap,
						helper.getWorkHome(), 90, "face_full.jpg");
				// The bitmap is recycled right after saving; destroy guards against being called
				// again from activity_cancel.
				bestFace.destroy();
				done = true;
				{
					File file = new File(faceFilePath);
					helper.getFiles().setFace(file);
					helper.getUploader().addFace(
							file,
							helper.getLocalSavedIdsHelper()
									.createUploadListener(2));
					// The preview job is stopped, and the next phase is posted through the handler
					// instead of being started inside frame processing.
					plugin.stopPreviewJob();
					handler.sendEmptyMessage(MSG_FACE_DETECTED);
				}
			} finally {
				if (!done) {
					if (outMsg.length() == 0) {
						outMsg.append(text_init_camera_facedetection);
					} else {
						helper.getStatData().faceLog.append(outMsg + ",");
					}
				}

				// resize may return the raw bitmap itself, which this helper does not own, so that
				// case is not recycled.
				if (resizedBitmap != null && resizedBitmap != rawBitmap
						&& !resizedBitmap.isRecycled()) {
					resizedBitmap.recycle();
				}

				// In log mode the elapsed ms for this frame is appended to the shown message.
				if (outMsg.length() > 0) {
					String msg = (outMsg.toString() + (SDKImpl.useLog() ? ","
							+ (System.currentTimeMillis() - startMs) : ""));
					ViewSetter.setText(that, tvMessage, msg);
				}
			}
		}
	}

	/**
	 * A face candidate that owns its bitmap, together with its quality score and brightness.
	 */
	private class FaceBitmap {
		FaceBitmap(Bitmap bitmap, int quality, int brightness) {
			this.bitmap = bitmap;
			this.quality = quality;
			this.brightness = brightness;
		}

		private Bitmap bitmap;
		private int quality;
		private int brightness;

		void destroy() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		/**
		 * True when the candidate fb has quality at least as high as this one.
		 */
		boolean isBetterThenMe(FaceBitmap fb) {
			return quality <= fb.quality;
		}
	}

	/**
	 * Counts frames that entered detection; it is used only in the face log.
	 */
	private int faceIndex = 0;

	/**
	 * Lays out the face phase, then, after the guide dialog in hand-held mode, shows and blinks
	 * the prompt and plays the start sound. Face detection begins only when that sound completes.
	 */
	private void notifyStart() {
		layoutViews(true);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				helper.getStatData().faceLog.append("#");

				tvMessage.setText(text_init_camera_facedetection);
				TwinkleShowHelper.show(that, tvMessage, 3, 500);
				plugin.soundPlayer.play(
						SDKImpl.use_handHoldIDCard ? R.raw.keepsmile_handholdidcard
								: R.raw.keepsmile, new Runnable() {

							@Override
							public void run() {
								status = STATUS_DETECTING_FACE;
							}
						});
			}
		};
		if (SDKImpl.use_handHoldIDCard) {
			showHandholdIDCardGuide2(r);
		} else {
			r.run();
		}
	}

	void activity_beforePreviewStarted() {
		notifyStart();
	}

	/**
	 * Takes a full-resolution picture; the Android camera stops preview after takePicture, so
	 * preview is restarted on the UI thread. Decoding, ID card face extraction, saving and upload
	 * run on a new thread. Both bitmaps are recycled in finally.
	 */
	private void processHandholdIDCardFace_bg() {
		helper.getStatData().idcardHandHoldFaceStartTimeMs = System
				.currentTimeMillis();
		plugin.camera.takePicture(null, null, new PictureCallback() {

			@Override
			public void onPictureTaken(final byte[] data, Camera camera) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						that.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									// A failure to restart preview is ignored, so the worker still
									// processes the picture.
									plugin.camera.startPreview();
								} catch (Exception e) {
								}
							}
						});

						Bitmap bitmap = null, face = null;
						try {
							bitmap = plugin.getRegularBitmap(data, false);
							if (bitmap == null) {
								RemoteLogger.log(RemoteLogger.LOG_LEVEL_WARN, "NO-FACEs",
										"转换拍摄出来的照片失败。");
								return;
							}

							face = FaceUtils2.tryGetIDCardFace(plugin, bitmap);

							FaceInfo faceInfo = face == null ? null
									: FaceUtils2.parseFaceInfo(that, face);
							if (face == null || faceInfo == null) {
								String error = "";
								if (face == null) {
									error = ("未找到持证拍的人脸");
									helper.getStatData().appendLog(error);
								} else if (faceInfo == null) {
									error = ("未找到持证拍的人脸数据");
									helper.getStatData().appendLog(error);
								}

								// -1 marks in the stats that no hand-held face was found.
								helper.getStatData().idcardHandHoldFaceEndTimeMs = -1;
								RemoteLogger.log(RemoteLogger.LOG_LEVEL_WARN, "NO-FACEs", error);
							} else {
								String filePath = ImageFileUtils.saveBitmap(
										face, helper.getWorkHome(), 90,
										"handhold_idcard_face.jpg");
								helper.getUploader().addHandholdIdcarFace(
										new File(filePath),
										faceInfo.toJSONObject(),
										helper.getLocalSavedIdsHelper()
												.createUploadListener(4));
								helper.getStatData().idcardHandHoldFaceEndTimeMs = System
										.currentTimeMillis();
							}
						} finally {
							ImageUtils.safeRecyle(face);
							ImageUtils.safeRecyle(bitmap);
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Runs on the handler thread. Any exception from starting the picture is logged, so the
	 * speaking phase starts regardless.
	 */
	private void onFaceDetected() {
		if (SDKImpl.useLog()) {
			Log.i(TAG, "on face detected...");
		}
		helper.getStatData().faceEndTimeMs = System.currentTimeMillis();

		if (SDKImpl.use_handHoldIDCard) {
			// 处理持证拍
			try {
				processHandholdIDCardFace_bg();
			} catch (Exception e) {
				RemoteLogger.logError("PHICFB", e.toString());
			}
		}

		// 开始下一阶段 - 验证码
		prepairRecordAuthCode();
	}

	/**
	 * Reposts itself every 10 ms until mediaRecorder is null, but samples only when at least 50 ms
	 * have passed since the last scheduled point. For example, a point at 1000 and now 1062 gives
	 * addition 12, so the new point is 1050 and the next sample is due at 1100. The first call
	 * samples at once.
	 */
	private void recordDB() {
		if (mediaRecorder == null) {
			return;
		}
		handler.sendEmptyMessageDelayed(MSG_CHECK_DB, 10);
		long addition_ms = 0;

		long nowMS = System.currentTimeMillis();
		if (dbs_speak.size() > 0) {// 非第一次
			long past = nowMS - checkDBStarted_timepoint;
			if (past < CHECK_DB_INTERVAL) {
				return;
			}
			addition_ms = (past - CHECK_DB_INTERVAL);
		}

		checkDBStarted_timepoint = nowMS - addition_ms;

		double db = dbRecorderHelper.getDB(mediaRecorder);
		dbs_speak.add(db);

		// The list only grows, so reaching exactly 8 shows the first code once per recording,
		// about 350 ms after the start.
		if (dbs_speak.size() == 8) {
			showAuthCode(true);
		}
	}

	/**
	 * The current code gets 1.6 times the base text size and white text; the others use white3. A
	 * bg of 0 removes the background.
	 */
	private void markNumberText(TextView tv, boolean isCur, int bg) {
		float f = that.getResources().getDimension(R.dimen.textsize_number)
				* (isCur ? 1.6f : 1);
		tv.setBackgroundResource(bg);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
		tv.setTextColor(isCur ? that.getResources()
				.getColor(R.color.white) : that.getResources().getColor(
				R.color.white3));
	}

	/**
	 * The first call builds one "-" placeholder per code, with a right margin on all but the last.
	 * Each call fills the child at authCode.seq() and blinks it duration/500 times, so 1500 ms
	 * gives 3 blinks. On completion the code is marked past and the next one is shown, or
	 * recording stops after the last.
	 */
	private void showAuthCode(final boolean first) {
		String code;
		if (first) {
			code = authCode.first();
			// For example, a 10 px space_main_x2 gives wh 40 and a 20 px margin between codes.
			final int wh = that.getResources().getDimensionPixelSize(
					R.dimen.space_main_x2) * 4;
			int marginRight = (int) (wh * 0.5f);
			layout_numbers_container.removeAllViews();
			for (int i = 0; i < authCode.count(); ++i) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i != authCode.count() - 1) {
					lp.setMargins(0, 0, marginRight, 0);
				}
				TextView view = (TextView) View.inflate(that,
						R.layout.item_number, null);
				markNumberText(view, false, 0);

				view.setText("-");
				layout_numbers_container.addView(view, lp);
			}
			layout_numbers_container.setVisibility(View.VISIBLE);
		} else {
			code = authCode.next();
		}

		final TextView curView = (TextView) layout_numbers_container
				.getChildAt(authCode.seq());
		markNumberText(curView, true, 0);

		curView.setText(code + "");
		int times = authCode.duration() / 500;
		TwinkleShowHelper.show(that, curView, times, 500,
				new IOnCompletedListener() {
					@Override
					public void onCompleted() {
						debug2("seq:" + authCode.seq() + ",onCompleted");

						curView.setVisibility(View.VISIBLE);
						markNumberText(curView, false, R.drawable.bg_num_past);

						// The status check means that if an early release has already moved status
						// away from recording, no normal stop follows.
						if (authCode.seq() == authCode.count() - 1) {// 最后1个
							if (status == STATUS_RECORDING_AUTH_CODE) {
								stopRecordAuthCode(true);
							}
						} else {
							showAuthCode(false);
						}
					}
				}, new IInterruptControl() {

					@Override
					public boolean wasInterrupted() {
						synchronized (this) {
							debug2("seq:"
									+ authCode.seq()
									+ ","
									+ (stoppingRecordAuthCode ? "interrupted"
											: ""));
							return stoppingRecordAuthCode;
						}
					}
				});
	}

	/**
	 * Replays the code sequence with reset and next to split dbs_speak into consecutive segments
	 * of duration/50 samples; 1000 ms gives 20 samples. The index starts at the first recorded
	 * sample. A segment whose peak is under authRecordMaxDBUnderLine fails at once; otherwise
	 * segment variances are counted.
	 */
	private boolean checkDBs() {
		authCode.reset();
		helper.getStatData().speechDBsCatcher.clear();
		helper.getStatData().speechDBsVarianceCatcher.clear();

		int currentIndex = 0;
		SparseArray<List<Double>> codes = new SparseArray<List<Double>>();

		for (int i = 0; i < authCode.count(); ++i) {
			authCode.next();
			List<Double> partDBs = new ArrayList<Double>();
			codes.put(i, partDBs);

			// Starting at Integer.MIN_VALUE means an empty segment keeps that value and fails the
			// loudness threshold.
			double maxDB = Integer.MIN_VALUE;
			for (int j = 0; j < authCode.duration() / CHECK_DB_INTERVAL; ++j) {
				try {
					Double db = dbs_speak.get(currentIndex++);
					helper.getStatData().speechDBsCatcher.add(db
							.longValue());
					if (db > maxDB) {
						maxDB = db;
					}
					partDBs.add(db);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
			}

			// 每段之后的分隔标记
			helper.getStatData().speechDBsCatcher.add(999);

			if (maxDB < SDKImpl.authRecordMaxDBUnderLine) {
				if (SDKImpl.useLog()) {
					ToastUtils.show(that, "最大声音不够/" + maxDB + "/"
							+ SDKImpl.authRecordMaxDBUnderLine);
				}
				return false;
			}
		}

		int badVariancesCount = 0;
		for (int i = 0; i < authCode.count(); ++i) {
			double variance = VarianceHelper.get(codes.get(i), true);
			helper.getStatData().speechDBsVarianceCatcher
					.add((long) variance);
			// A segment counts when its variance is above the configured base or below 0.1.
			if (variance > SDKImpl.voice_variance_check_base
					|| variance < 0.1) {
				++badVariancesCount;
			}
		}

		// The comparison uses a float half, so 3 codes need 2 counted segments and 4 codes need 2.
		return badVariancesCount >= authCode.count() * 0.5f;// 不静默才是正常的
	}

	/**
	 * Set when a recording starts successfully and sent with the speech upload.
	 */
	private String vEncoderName = "";

	/**
	 * Always returns RESULT_OK and finishes. With a path, it adds the video, the serialized codes
	 * and the samples truncated to int, and queues the upload. Without a path, it reports only
	 * whether recorder setup may have been blocked.
	 */
	private void onSpeechEnd(String videoFilePath) {
		Intent intent = new Intent();
		intent.putExtra(PARAM_FACE_FILEPATH, faceFilePath);
		if (!JStrUtils.isBlank(videoFilePath)) {
			// 成功
			intent.putExtra(PARAM_VIDEO_FILEPATH, videoFilePath);
			intent.putExtra(PARAM_DCAPTCHA, DCAPTCHA._toString(authCode));

			int dbs_speak_valid_total = dbs_speak.size();
			int[] _dbs = new int[dbs_speak_valid_total];
			for (int i = 0; i < _dbs.length; ++i) {
				_dbs[i] = dbs_speak.get(i).intValue();
			}
			intent.putExtra(PARAM_DBS, _dbs);

			File file = new File(videoFilePath);
			helper.getFiles().setSpeech(file);
			helper.getUploader().addSpeechVideo(file, vEncoderName, authCode,
					_dbs, helper.getLocalSavedIdsHelper().createUploadListener(3));
		} else {
			intent.putExtra(PARAM_MAYBE_USER_FORBIDDEN_RECODER,
					maybe_user_forbidden_recoder);
		}

		that.setResult(Activity.RESULT_OK, intent);
		that.finish();
	}

	/**
	 * Makes stopRecordAuthCode act once per recording; it is cleared when the next recording
	 * starts.
	 */
	private boolean stoppingRecordAuthCode = false;

	/**
	 * normal is true when the last code finishes and false after an early release. After the
	 * recorder stops, an early release returns to waiting. A normal stop runs the loudness check
	 * and then the background video face check, which leads to a result, a retry prompt, or a
	 * result without video.
	 */
	private void stopRecordAuthCode(final boolean normal) {
		helper.getStatData().authLog.append("sRAC(" + normal + ")-0,");
		helper.getStatData().authCodeEndTimeMs = System.currentTimeMillis();

		if (SDKImpl.useLog()) {
			Log.i(TAG, "normal=" + normal);
		}

		// Check-and-set under the helper's lock, so only the first caller goes on to stop the
		// recorder.
		synchronized (this) {
			if (stoppingRecordAuthCode) {
				return;
			}
			stoppingRecordAuthCode = true;
		}
		stopRecord(false, new Runnable() {

			@Override
			public void run() {
				// Clears any queued sample; recordDB would also stop by itself because
				// mediaRecorder is now null.
				handler.removeMessages(MSG_CHECK_DB);

				if (!normal) {
					showForStartRecordAuthCode(text_dont_release_mic_before_ended,
							R.raw.dontreleasemic);
				} else {
					status = STATUS_PARSING_AUTH_CODE;
					if (checkDBs()) {
						final File file = new File(helper.getWorkHome(),
								filename);
						FaceUtils.checkFaces_bg(
								that,
								file,
								SDKImpl.strict_mode_detect_video_face,
								new Runnable() {

									@Override
									public void run() {
										onSpeechEnd(file.getAbsolutePath());
									}
								},
								new OnfailedCallback() {
									@Override
									public void callback(int reason,
											String details) {
										helper.getStatData().appendLog(
												"OnfailedCallback:" + reason
														+ "/" + details);
										// CODE_ENV_DARKER from the video face check gets the
										// lighting prompt. Any other reason gets the
										// look-at-centre prompt.
										if (reason == OnfailedCallback.CODE_ENV_DARKER) {// 光线不足
											showForStartRecordAuthCode(
													text_pls_check_env,
													R.raw.plscheckenv);
										} else {
											showForStartRecordAuthCode(
													text_pls_keep_look_center,
													R.raw.plslookcenter);
										}
									}
								}, new Runnable() {

									@Override
									public void run() {
										if (SDKImpl.useLog()) {
											Log.i(TAG, "invalid media file");
										}

										onSpeechEnd(null);
									}
								});
					} else {
						showForStartRecordAuthCode(text_pls_speek_loudly,
								R.raw.plsspeakloudly);
					}
				}
			}
		});
	}

	/**
	 * Start time used to enforce the two-second minimum recording length.
	 */
	private long lastestRecordStartedTime_ms = 0;

	/**
	 * A stop before 2 s is delayed, so stopping at 1.2 s waits 800 ms. Direct release skips stop
	 * and reset. The delayed stop uses a Handler on the calling thread's looper.
	 */
	private synchronized void stopRecord(final boolean directRelease,
			final Runnable afterRecordStoped) {
		helper.getStatData().authLog.append("sR(" + directRelease + ")-0,");
		if (SDKImpl.useLog()) {
			Log.i(TAG, "stopRecord," + afterRecordStoped + "," + mediaRecorder);
		}

		if (mediaRecorder != null) {
			long duration = System.currentTimeMillis()
					- lastestRecordStartedTime_ms;
			long minLength = 2 * 1000;

			long delayed = 0;
			if (duration < minLength && !directRelease) {
				delayed = minLength - duration;
			}

			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Checked again because a delayed run may find the recorder already released
					// by cancel, in which case the callback does not run.
					if (mediaRecorder != null) {
						if (!directRelease) {
							mediaRecorder.setOnErrorListener(null);
							mediaRecorder.stop();
							mediaRecorder.reset();
						}
						mediaRecorder.release();
						mediaRecorder = null;

						if (afterRecordStoped != null) {
							afterRecordStoped.run();
						}
					}
				}
			};
			if (delayed > 0) {
				new Handler().postDelayed(r, delayed);
			} else {
				r.run();
			}
		}
	}

	/**
	 * Returns true only if a recording started. If a recorder already exists on entry, nothing is
	 * tried and false is returned. Each encoder attempt unlocks the camera and sets sources before
	 * the output format, encoders after it, and prepare before start, as MediaRecorder requires.
	 */
	private synchronized boolean startRecord(final Runnable afterRecordStarted,
			String filename) {
		boolean result = false;
		helper.getStatData().authLog.append("SR(" + (plugin.camera == null)
				+ ")-0,");
		if (plugin.camera != null) {
			File file = new File(helper.getWorkHome(), filename);
			// The previous recording is deleted so the output file holds only this attempt.
			file.delete();

			if (mediaRecorder == null) {
				String key = "localSavedVEncoder";
				SharedPreferences sp = that.getSharedPreferences("default", Context.MODE_PRIVATE);

				int localSavedVEncoder = sp.getInt(key, -1);
				// Once an encoder has worked, only that one is tried on later runs; otherwise H264
				// is tried before MPEG_4_SP.
				int[] vEncoders = localSavedVEncoder != -1 ? new int[] { localSavedVEncoder }
						: new int[] { MediaRecorder.VideoEncoder.H264,
								MediaRecorder.VideoEncoder.MPEG_4_SP };
				for (int vEncoder : vEncoders) {
					maybe_user_forbidden_recoder = false;
					boolean allSet = false;// videoencoder和outputfile设置完了没有

					// The recorder of an encoder that failed is released before the next one.
					if (mediaRecorder != null) {
						mediaRecorder.release();
					}
					mediaRecorder = new MediaRecorder();

					try {
						plugin.camera.unlock();
					} catch (Exception e) {
					}

					try {
						mediaRecorder.setCamera(plugin.camera);
						// Tags the output so players rotate the video 270 degrees.
						mediaRecorder.setOrientationHint(270);
						mediaRecorder.setPreviewDisplay(plugin.getSurfaceView()
								.getHolder().getSurface());
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
						mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						mediaRecorder.setVideoEncoder(vEncoder);
						mediaRecorder.setVideoSize(plugin.sizes[2].width,
								plugin.sizes[2].height);
						mediaRecorder.setOutputFile(file.getAbsolutePath());

						// Reaching this line means every setter succeeded, so a failure in prepare
						// or start does not set maybe_user_forbidden_recoder.
						allSet = true;
						mediaRecorder.prepare();
						mediaRecorder.start();
						lastestRecordStartedTime_ms = System
								.currentTimeMillis();

						if (afterRecordStarted != null) {
							// The callback runs synchronously here, before startRecord returns.
							afterRecordStarted.run();
						}
						result = true;

						// commit saves the working encoder synchronously for later sessions.
						sp.edit().putInt(key, vEncoder).commit();
						if (vEncoder == MediaRecorder.VideoEncoder.H264) {
							vEncoderName = "H264";
						} else if (vEncoder == MediaRecorder.VideoEncoder.MPEG_4_SP) {
							vEncoderName = "MPEG_4_SP";
						}
						break;
					} catch (Exception ex) {
						Log.i(TAG, "prepare&start", ex);
						RemoteLogger.logError("prepare&start", "allSet="
								+ allSet + ",vEncoder=" + vEncoder
								+ ",permission/audio="
								+ PermissionUtils.checkRecordAudio(that)
								+ ",permission/video="
								+ PermissionUtils.checkRecordVideo(that)
								+ ",message=" + ex.toString());
						if (!allSet) {
							maybe_user_forbidden_recoder = true;
						}
						try {
							// Relocks the camera for this process after a failed attempt, so
							// preview and the next attempt can use it.
							plugin.camera.lock();
						} catch (Exception e) {
						}
						try {
							mediaRecorder.reset();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * The start callback resets the stop guard, sets the recording status, creates a new sample
	 * list and takes the first sample, which starts the sampling loop.
	 */
	private boolean startRecordAuthCode() {
		helper.getStatData().authLog.append("SRAC-0,");
		helper.getStatData().authCodeStartTimeMs = System.currentTimeMillis();
		helper.getStatData().authCodeTimes++;

		boolean started = startRecord(new Runnable() {

			@Override
			public void run() {
				ivMic.setBackgroundResource(R.drawable.icon_mic_colored);
				stoppingRecordAuthCode = false;
				status = STATUS_RECORDING_AUTH_CODE;
				dbs_speak = new ArrayList<Double>();
				recordDB();
			}
		}, filename);
		helper.getStatData().authLog.append("SRAC-1,");
		return started;
	}

	/**
	 * Puts the flow back in waiting: hides the codes, plays the voice prompt in the background,
	 * shows the message with the idle mic icon, and blinks it 3 times at 500 ms.
	 */
	private void showForStartRecordAuthCode(String message, int messageVoice) {
		status = STATUS_WAITING;
		layout_numbers_container.setVisibility(View.GONE);
		plugin.soundPlayer.play_bg(messageVoice);
		tvMessage.setVisibility(View.VISIBLE);
		tvMessage.setText(message);
		ivMic.setBackgroundResource(R.drawable.icon_mic);
		TwinkleShowHelper.show(that, tvMessage, 3, 500,
				new IOnCompletedListener() {

					@Override
					public void onCompleted() {
						tvMessage.setVisibility(View.VISIBLE);
					}
				}, new IInterruptControl() {

					@Override
					public boolean wasInterrupted() {
						return status == STATUS_WAITING;
					}
				});
	}

	/**
	 * Shows the speak prompt, then after 500 ms lays out the speaking phase and reveals the mic. A
	 * press while not recording creates new codes and starts recording, or ends without video if
	 * the start fails. A release during any code but the last stops the recording early.
	 */
	private void prepairRecordAuthCode() {
		if (SDKImpl.use_handHoldIDCard) {
			ToastUtils.show(that, "念汉字时可以不用手持身份证。");
		}
		showForStartRecordAuthCode(text_pls_speek_hzs, R.raw.plsspeekhzs);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				layoutViews(false);
				ivMic.setVisibility(View.VISIBLE);
			}
		}, 500);

		LongClickHelper.install(ivMic, new Runnable() {// 先release -> press

					@Override
					public void run() {
						if (status != STATUS_RECORDING_AUTH_CODE) {
							tvMessage.setVisibility(View.INVISIBLE);
							plugin.soundPlayer.destroyMediaPlayer();
							authCode = DCAPTCHA.create();
							if (!startRecordAuthCode()) {
								onSpeechEnd(null);
							}
						}
					}
				}, new Runnable() {// 先press -> release

					@Override
					public void run() {
						if (status == STATUS_RECORDING_AUTH_CODE) {
							if (authCode.seq() != authCode.count() - 1) {// 没显示完，在回收了。
								stopRecordAuthCode(false);
							}
						}
					}
				});
	}

	/**
	 * Must run before the start prompt and before frame processing, because helper and the prompt
	 * text are set here.
	 */
	protected void activity_initData() {
		helper = AuthImplHelper.getInstance();
		helper.getStatData().faceStartTimeMs = System.currentTimeMillis();
		helper.getStatData().authLog.append("#");
		helper.getStatData().faceLog.append("*");

		if (SDKImpl.use_handHoldIDCard) {
			text_init_camera_facedetection = text_init_camera_facedetection_handholdidcard;
		} else {
			text_init_camera_facedetection = text_init_camera_facedetection_default;
		}

	}

	/**
	 * The top area height is the screen width scaled by the surface ratio. With a 1080 px width
	 * and a 1080x1440 surface, the face frame is 908 wide (907 rounded up to even) and 1080 tall,
	 * at top 180 and left 86. Four translucent strips surround it, and each face-phase call adds
	 * four new ones.
	 */
	private void layoutViews(boolean phase_faceOrVideo) {
		int cw = plugin.swidth();
		int ch = plugin.sheight();

		int topArea_height = (int) (cw * (1f * surfaceViewHeight / surfaceViewWidth));
		FrameLayout layout_face_frames = (FrameLayout) that
				.findViewById(R.id.layout_face_frames);
		if (phase_faceOrVideo) {
			int face_width = (int) (cw * 0.84f);
			if (face_width % 2 == 1) {
				face_width += 1;
			}

			int face_height = (int) (cw * 1f);
			int face_top = (topArea_height - face_height) / 2;
			int face_left = (cw - face_width) / 2;
			LayoutUtils.layoutFrameLayoutChild(that, ivFaceMask, face_left,
					face_top, face_width, face_height);

			View mask_view_top = new View(that);
			mask_view_top.setBackgroundResource(R.color.color_trans_black);
			FrameLayout.LayoutParams lp_top = LayoutUtils.layoutFrameLayoutChild(that,
					mask_view_top, 0, 0, cw, face_top);
			layout_face_frames.addView(mask_view_top, lp_top);

			View mask_view_left = new View(that);
			mask_view_left.setBackgroundResource(R.color.color_trans_black);
			FrameLayout.LayoutParams lp_left = LayoutUtils.layoutFrameLayoutChild(that,
					mask_view_left, 0, face_top, (cw - face_width) / 2,
					topArea_height - face_top);
			layout_face_frames.addView(mask_view_left, lp_left);

			View mask_view_right = new View(that);
			mask_view_right.setBackgroundResource(R.color.color_trans_black);
			FrameLayout.LayoutParams lp_right = LayoutUtils.layoutFrameLayoutChild(that,
					mask_view_right, lp_left.width + face_width, face_top,
					lp_left.width, lp_left.height);
			layout_face_frames.addView(mask_view_right, lp_right);

			View mask_view_bottom = new View(that);
			mask_view_bottom.setBackgroundResource(R.color.color_trans_black);
			FrameLayout.LayoutParams lp_bottom = LayoutUtils.layoutFrameLayoutChild(that,
					mask_view_bottom, lp_left.width, lp_top.height + face_height,
					cw - lp_left.width * 2, lp_top.height);
			layout_face_frames.addView(mask_view_bottom, lp_bottom);

		}

		// The hand-held face phase hides the face UI and places a 75 percent wide ID card mask at
		// half the screen height. The speaking phase always shows the face UI.
		if (SDKImpl.use_handHoldIDCard && phase_faceOrVideo) {
			ivFaceMask.setVisibility(View.GONE);
			layout_numbers_container.setVisibility(View.GONE);
			layout_face_frames.setVisibility(View.GONE);

			int idcard_width = (int) (cw * 0.75f);
			int idcard_height = (int) (idcard_width * IDCardUIUtils.idcard_hwRate);
			LayoutUtils.layoutFrameLayoutChild(that, ivIDCardMask,
					(cw - idcard_width) / 2, (int) (ch * 0.5f), idcard_width,
					idcard_height);
		} else {
			ivFaceMask.setVisibility(View.VISIBLE);
			layout_numbers_container.setVisibility(View.VISIBLE);
			layout_face_frames.setVisibility(View.VISIBLE);
			ivIDCardMask.setVisibility(View.GONE);
		}

		// The bottom panel fills the space below the top area, and the mic is 35 percent of its
		// height. With ch 2160 and top 1440, the mic is 252 px and the code row sits at y 1200.
		LayoutUtils.layoutFrameLayoutChild(that, layout_bottom, 0,
				topArea_height, cw, ch - topArea_height);
		LayoutUtils.adjustViewWH(ivMic, (int) (0.35f * (ch - topArea_height)));
		LayoutUtils.adjustViewW(that, tvMessage, 0.8f);

		LayoutUtils.layoutFrameLayoutChild_y(that, layout_numbers_container,
				topArea_height - ((ch - topArea_height) / 3));
	}

	/**
	 * Everything starts hidden until the phases reveal it, and the debug views appear only in log
	 * mode. Must run before layoutViews and before any prompt is set.
	 */
	protected void activity_initView() {
		View view = View.inflate(that, R.layout.layout_liveness, null);
		that.setContentView(view);

		ivIDCardMask = that.findViewById(R.id.ivIDCardMask);
		ivIDCardMask.setVisibility(View.GONE);

		ivFaceMask = that.findViewById(R.id.ivFaceMask);
		ivFaceMask.setVisibility(View.INVISIBLE);

		layout_bottom = that.findViewById(R.id.layout_bottom);
		tvMessage = (TextView) layout_bottom.findViewById(R.id.tvMessage);
		tvMessage.setVisibility(View.INVISIBLE);

		ivMic = layout_bottom.findViewById(R.id.btCapture);
		ivMic.setVisibility(View.INVISIBLE);

		layout_numbers_container = (LinearLayout) that
				.findViewById(R.id.layout_numbers_container);

		tvDebug = (TextView) that.findViewById(R.id.tvDebug);
		tvDebug.setText("启动...");
		tvDebug.setVisibility(SDKImpl.useLog() ? View.VISIBLE : View.GONE);

		tvDebug2 = (TextView) that.findViewById(R.id.tvDebug2);
		tvDebug2.setVisibility(SDKImpl.useLog() ? View.VISIBLE : View.GONE);
	}
}
