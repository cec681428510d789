/*
 * Checks photos and recorded video for a usable face with Android's FaceDetector. detectFace finds
 * at most one face, can reject it as too near or too far, and returns a clamped box around the
 * eyes. checkFacePosition tests whether the eye midpoint lies near a target point. checkValidFace
 * runs detection and a caller's position check on an image file. checkFaces_bg samples video
 * frames, counts good faces, bad faces and dark frames, and reports the outcome through callbacks.
 */
package com.zx.android.api.impl_v3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import apphi.framework.android.ui.dialog.LongTimeActionHelper;
import apphi.framework.android.ui.dialog.LongTimeActionHelper2;

import com.ocr.imagehelper.ImageHelper;
import com.zx.android.api.impl_v3.SDKImpl;

import java.io.File;

public class FaceUtils {
	public static final String TAG = "FaceUtils";

	public interface IPositionCheckor {
		boolean checkPosition(Bitmap bitmap, PointF pointF);
	}

	public interface OnfailedCallback {
		static final int CODE_NOTFOUND_FACE = -1;
		static final int CODE_ENV_DARKER = -2;
		static final int CODE_FACES_TOO_LESS = -3;

		void callback(int code, String message);
	}

	public static boolean checkValidFace(Activity that, String imageFilePath, IPositionCheckor checkor) {
		Bitmap bitmap = null;
		try {
			PointF eyeMidPoint = new PointF();
			bitmap = BitmapFactory.decodeFile(imageFilePath);
			// Passing null for outMsg skips the near and far distance checks, so only detection
			// and checkor decide the result.
			Rect rect = detectFace(that, bitmap, eyeMidPoint, null, false);
			if (rect == null) {
				return false;
			}
			return checkor.checkPosition(bitmap, eyeMidPoint);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	public static Rect detectFace(Context that, Bitmap bitmap, PointF eyeMidPoint, StringBuffer outMsg, boolean logError) {
		Rect rect;
		// FaceDetector needs an RGB_565 bitmap, so a copy is made. The copy is recycled in
		// finally, and the caller's bitmap is left as it was.
		Bitmap image = bitmap.copy(Bitmap.Config.RGB_565, true);
		int max_faces = 1;
		try {
			FaceDetector mFaceDetector = new FaceDetector(image.getWidth(), image.getHeight(), max_faces);
			FaceDetector.Face[] mFaces = new FaceDetector.Face[max_faces];

			int faces = mFaceDetector.findFaces(image, mFaces);
			if (faces <= 0) {
				return null;
			}

			FaceDetector.Face face = mFaces[0];
			if (!(face.confidence() > 0.4f)) {
				return null;
			}

			if (eyeMidPoint == null) {
				eyeMidPoint = new PointF();
			}
			face.getMidPoint(eyeMidPoint);
			float eyesDistance = face.eyesDistance();

			// The distance limits are fractions of the source bitmap width taken from SDKImpl.
			// They are checked only when outMsg is given, and logError also appends the measured
			// value and the limit.
			if (outMsg != null) {
				double face_max_width = bitmap.getWidth() * SDKImpl.face_eyesDistance_maxRate;
				if (eyesDistance > face_max_width) {
					outMsg.append("您离摄像头太近了，请稍稍隔远一点。" + (logError ? (eyesDistance + "/" + face_max_width) : ""));
					return null;
				}
			}
			if (outMsg != null) {
				double face_min_width = bitmap.getWidth() * SDKImpl.face_eyesDistance_minRate;
				if (eyesDistance < face_min_width) {
					outMsg.append("您离摄像头太远了，请稍稍隔近一点。" + (logError ? (eyesDistance + "/" + face_min_width) : ""));
					return null;
				}
			}

			// The box is a square of side twice the eye distance, centred on the eye midpoint. A
			// midpoint of (300, 400) with distance 80 gives 220, 320, 380, 480, and the edges are
			// then clamped into the image.
			rect = new Rect((int) (eyeMidPoint.x - eyesDistance), (int) (eyeMidPoint.y - 1.0f * eyesDistance), (int) (eyeMidPoint.x + eyesDistance),
					(int) (eyeMidPoint.y + 1.0f * eyesDistance));

			if (rect.left <= 0) {
				rect.left = 0;
			}
			if (rect.top <= 0) {
				rect.top = 0;
			}
			if (rect.right >= image.getWidth()) {
				rect.right = image.getWidth() - 1;
			}
			if (rect.bottom >= image.getHeight()) {
				rect.bottom = image.getHeight() - 1;
			}

			return rect;

		} finally {
			if (image != null) {
				image.recycle();
			}
		}
	}

	public static boolean checkFacePosition(Bitmap bitmap, Rect faceRect, PointF eyeMidPoint, StringBuffer outMsg) {
		// The target is centred horizontally and 30% down the image, with a tolerance of 15% of
		// each dimension. A 720x1280 bitmap accepts x from 252 to 468 and y from 192 to 576.
		int center_x = bitmap.getWidth() / 2;
		int center_y = (int) (bitmap.getHeight() * (0.3f));
		int off_x = (int) (bitmap.getWidth() * 0.15f);
		int off_y = (int) (bitmap.getHeight() * 0.15f);
		if (eyeMidPoint.x < center_x - off_x) {
			if (outMsg != null) {
				outMsg.append("请朝右一点:)");
			}
			return false;
		}
		if (eyeMidPoint.x > center_x + off_x) {
			if (outMsg != null) {
				outMsg.append("请朝左一点:)");
			}
			return false;
		}
		if (eyeMidPoint.y < center_y - off_y) {
			if (outMsg != null) {
				outMsg.append("请把手机上移一点:)");
			}
			return false;
		}
		if (eyeMidPoint.y > center_y + off_y) {
			if (outMsg != null) {
				outMsg.append("请把手机下移一点:)");
			}
			return false;
		}
		return true;
	}

	public static void checkFaces_bg(final Activity that, final File file, final boolean strict_mode, final Runnable onSuccess,
			final OnfailedCallback onFailed, final Runnable onBadFile) {

		new LongTimeActionHelper(that).setWaitingText("正在处理...").startAction(new LongTimeActionHelper2.ILongTimeAction() {
			private int fineFaces = 0;
			private int badFaces = 0;
			private int badFaces_darker = 0;
			private boolean isValidMediaFile = false;
			private StringBuffer message = new StringBuffer();

			@Override
			public void doAction() {
				// A missing or empty file leaves isValidMediaFile false, which makes afterAction
				// call onBadFile.
				if (!file.exists() || file.length() == 0) {
					if (SDKImpl.useLog())
						Log.i(TAG, "cfff/bad file," + file);
					message.append("bad file");
					return;
				}
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();

				try {
					retriever.setDataSource(file.getAbsolutePath());
				} catch (Exception ex) {
					if (SDKImpl.useLog())
						Log.i(TAG, "cfff/bad file," + file + "," + ex.toString());
					message.append("bad file:" + ex.toString());
					try {
						retriever.release();
					} catch (Exception e) {
					}
					return;
				}
				isValidMediaFile = true;
				String time_ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				// The duration metadata is in milliseconds and getFrameAtTime takes microseconds,
				// hence the factor of 1000; a step of 500000 is half a second.
				long duration = 1000 * Integer.valueOf(time_ms);
				long step = 500000;
				boolean b = true;
				// The toggle b handles only every other step: l=0 is sampled, 500000 is skipped
				// and 1000000 is sampled, so a frame is taken about once a second.
				for (long l = 0; l < duration; l += step) {
					if (!b) {
						b = true;
						continue;
					}
					if (b) {
						b = false;
					} else {
						b = true;
					}
					// A null frame adds "x" and counts as neither good nor bad.
					Bitmap frame = retriever.getFrameAtTime(l, MediaMetadataRetriever.OPTION_NEXT_SYNC);
					if (frame != null) {
						try {
							PointF eyeMidPoint = new PointF();
							Rect rect = FaceUtils.detectFace(that, frame, eyeMidPoint, new StringBuffer(), false);
							boolean badFace = false;
							// message builds a trace for each frame: "ff" means a face was found,
							// a following "x" means it was badly placed in strict mode, "bf" means
							// no face, "b" marks a dark bad frame, and ":" ends each sample.
							if (rect != null) {
								message.append("ff");
								if (strict_mode) {
									if (FaceUtils.checkFacePosition(frame, rect, eyeMidPoint, null)) {
										fineFaces++;
									} else {
										message.append("x");
										badFaces++;
										badFace = true;
									}
								} else {
									fineFaces++;
								}
							} else {
								message.append("bf");
								badFaces++;
								badFace = true;
							}

							// Brightness is measured only for bad frames and only when a threshold
							// is set; frames below the threshold count as dark.
							if (badFace && SDKImpl.FACE_Brightness != null) {
								int width = frame.getWidth();
								int height = frame.getHeight();
								int[] pixels = new int[width * height];
								frame.getPixels(pixels, 0, width, 0, 0, width, height);
								int fb = ImageHelper.getBrightness(width, height, pixels);
								if (fb < SDKImpl.FACE_Brightness) {
									message.append("b");
									badFaces_darker++;
								}
							}
						} finally {
							frame.recycle();
						}
					} else {
						message.append("x");
					}
					message.append(":");
				}

				try {
					retriever.release();
				} catch (Exception e) {
				}
			}

			@Override
			public void afterAction() {
				if (isValidMediaFile) {
					double fineRates = fineFaces / 1.0 / (fineFaces + badFaces);
					if (fineRates >= SDKImpl.video_faces_check_fine_rate) {
						onSuccess.run();
					} else {
						// With 5 bad frames, the integer division gives 2, so at least 3 dark
						// frames are needed for the dark code. Otherwise, no good face at all
						// gives CODE_NOTFOUND_FACE and anything else gives CODE_FACES_TOO_LESS.
						if (badFaces_darker > (badFaces / 2)) {// 大半人脸识别异常的情况环境是较暗的
							onFailed.callback(OnfailedCallback.CODE_ENV_DARKER, message.toString());
						} else {
							if (fineFaces == 0) {
								onFailed.callback(OnfailedCallback.CODE_NOTFOUND_FACE, message.toString());
							} else {
								onFailed.callback(OnfailedCallback.CODE_FACES_TOO_LESS, message.toString());
							}
						}
					}
				} else {
					onBadFile.run();
				}
			}
		});
	}
}
