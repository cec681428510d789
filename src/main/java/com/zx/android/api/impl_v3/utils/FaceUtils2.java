/*
 * Finds faces in bitmaps with Android's FaceDetector, mainly to check a photo of a person holding
 * an ID card, where the card's portrait is the smaller of two faces. Each detector call works on
 * an RGB_565 copy of the input and recycles that copy before returning. detectFaces fills
 * caller-made FaceInfo holders through copyFrom. checkFacesPosition and tryGetIDCardFace then use
 * the smaller face's eye midpoint and rectangle. Timings of the last call go into public static
 * fields that all callers share.
 */
package com.zx.android.api.impl_v3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import apphi.framework.android.utils.JSONUtils;

import com.zx.android.api.impl_v3.SDKImpl;

import org.json.JSONObject;

public class FaceUtils2
{
	public static final String TAG = "FaceUtils2";

	// ///////////////////////////////////////////////////////////
	// 人脸识别部分
	// ///////////////////////////////////////////////////////////
	public static class FaceInfo
	{
		/**
		 * Face box from getFaceRect, in the source bitmap's pixel coordinates and clamped to its
		 * bounds.
		 */
		public Rect rect;
		public PointF eyeMidPoint;
		public FaceDetector.Face face;
		/**
		 * Size of the working copy the face was found in; in parseFaceInfo this can be the
		 * even-sized copy, not src.
		 */
		public int rawWidth;
		public int rawHeight;

		public FaceInfo()
		{
		}

		/**
		 * Writes only the eye midpoint and eye distance; it dereferences eyeMidPoint and face, so
		 * a FaceInfo still empty from the no-argument constructor cannot be serialized.
		 */
		public JSONObject toJSONObject()
		{
			JSONObject jo = new JSONObject();
			JSONObject jo_eyeMidPoint = new JSONObject();
			JSONUtils.put(jo_eyeMidPoint, "x", eyeMidPoint.x);
			JSONUtils.put(jo_eyeMidPoint, "y", eyeMidPoint.y);
			JSONUtils.put(jo, "eyeMidPoint", jo_eyeMidPoint);
			JSONUtils.put(jo, "eyesDistance", face.eyesDistance());
			return jo;
		}
		public FaceInfo(Rect rect, PointF eyeMidPoint, FaceDetector.Face face, int rawWidth, int rawHeight)
		{
			this.rect = rect;
			this.eyeMidPoint = eyeMidPoint;
			this.face = face;
			this.rawWidth = rawWidth;
			this.rawHeight = rawHeight;
		}

		/**
		 * Eye distance stands in for face size, so a closer or larger face wins; equal distances
		 * return false.
		 */
		public boolean isBigThen(FaceInfo f)
		{
			return face.eyesDistance() > f.face.eyesDistance();
		}

		/**
		 * Copies references, so the Rect and PointF are shared with the source, and later edits to
		 * one show in the other.
		 */
		private void copyFrom(FaceInfo src)
		{
			this.rect = src.rect;
			this.eyeMidPoint = src.eyeMidPoint;
			this.face = src.face;
			this.rawWidth = src.rawWidth;
			this.rawHeight = src.rawHeight;
		}
	}

	/**
	 * Milliseconds spent in the most recent parseFaceInfo call, set even when it throws.
	 */
	public static long parseFaceInfo_token = 0;

	public static FaceInfo parseFaceInfo(Context that, Bitmap src)
	{
		long t = System.currentTimeMillis();
		
		FaceInfo ret = null;
		Bitmap bitmap = src.copy(Bitmap.Config.RGB_565, true);
		// FaceDetector needs even dimensions
		if ((bitmap.getWidth() % 2 != 0) || (bitmap.getHeight() % 2 != 0))
		{
			// Both sides are bumped whenever either is odd, and an even side also grows by 2:
			// 501x375 becomes 502x376, 500x375 becomes 502x376.
			int newWidth = bitmap.getWidth() + (2 - bitmap.getWidth() % 2);
			int newHeight = bitmap.getHeight() + (2 - bitmap.getHeight() % 2);
			Bitmap resizedCardBimap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			bitmap.recycle();
			bitmap = resizedCardBimap;
		}

		try
		{
			int maxFaces = 1;
			FaceDetector mFaceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxFaces);
			FaceDetector.Face[] mFaces = new FaceDetector.Face[maxFaces];
			int numberOfFace = mFaceDetector.findFaces(bitmap, mFaces);
			if (numberOfFace > 0)
			{
				FaceDetector.Face f = mFaces[0];
				// A face at or below 0.4 confidence counts as no face, so the method returns null.
				if (f.confidence() > 0.4f)
				{
					PointF eyeMP = new PointF();
					f.getMidPoint(eyeMP);
					Rect rect = getFaceRect(src, eyeMP, f.eyesDistance());
					ret = new FaceInfo(rect, eyeMP, f, bitmap.getWidth(), bitmap.getHeight());
				}
			}

			return ret;
		}
		finally
		{
			// Runs on every path, so the working copy never outlives the call; the returned
			// FaceInfo keeps only its Face and numbers.
			bitmap.recycle();
			parseFaceInfo_token = System.currentTimeMillis() - t;
		}
	}

	/**
	 * Succeeds only if the big face's eyes sit above the small face's eyes, and the small face's
	 * eye height, as a fraction of the image height, lies within the SDKImpl min and max rates;
	 * otherwise it appends a hint to outMsg and returns false.
	 */
	public static boolean checkFacesPosition(FaceInfo faceBig, FaceInfo faceSmall, StringBuffer outMsg)
	{
		if (faceBig.eyeMidPoint.y >= faceSmall.eyeMidPoint.y)
		{
			outMsg.append("请把证件放在脸部下方。");
			return false;
		}

		{
			// Example: eyes at y=600 in a 1000-pixel-high image give 0.6, compared against
			// idcard_face_position_maxYRate.
			float v = faceSmall.eyeMidPoint.y * 1.0f / faceSmall.rawHeight;
			if (v > SDKImpl.idcard_face_position_maxYRate)
			{
				outMsg.append("请把证件放上一点。" + (SDKImpl.useLog() ? ("" + v) : ""));
				return false;
			}
		}

		{
			float v = faceSmall.eyeMidPoint.y * 1.0f / faceSmall.rawHeight;
			if (v < SDKImpl.idcard_face_position_minYRate)
			{
				outMsg.append("请把证件放下一点。" + (SDKImpl.useLog() ? ("" + v) : ""));
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a crop around the smaller of two faces, or null unless exactly two confident faces
	 * are found.
	 */
	public static Bitmap tryGetIDCardFace(Context that, Bitmap src)
	{
		FaceInfo faceInfo_big = new FaceInfo();
		FaceInfo faceInfo_small = new FaceInfo();
		Bitmap result = null;
		if (FaceUtils2.detectFaces(that, src, faceInfo_big, faceInfo_small))
		{
			Rect rect = faceInfo_small.rect;
			// The box grows by half its size on each side, doubling it: 100x124 at (50,60) becomes
			// 200x248 at (0,-2), then top clamps to 0.
			int dw = rect.width() / 2;
			int dh = rect.height() / 2;

			rect.left -= dw;
			rect.top -= dh;
			rect.right += dw;
			rect.bottom += dh;
			if (rect.left < 0)
				rect.left = 0;
			if (rect.top < 0)
				rect.top = 0;
			if (rect.right >= src.getWidth())
				rect.right = src.getWidth() - 1;
			if (rect.bottom >= src.getHeight())
				rect.bottom = src.getHeight() - 1;

			result = Bitmap.createBitmap(src, rect.left, rect.top, rect.width(), rect.height(), null, true);
		}
		
		return result;
	}

	
	/**
	 * Box spans 1.25 eye distances either side of the midpoint, 1.4 above and 1.7 below; es=100 at
	 * (300,400) gives (175,260)-(425,570).
	 */
	private static Rect getFaceRect(Bitmap bitmap, PointF eyeMP, float es)
	{
		Rect rect = new Rect((int) (eyeMP.x - es * 1.25f), (int) (eyeMP.y - es * 1.4f), (int) (eyeMP.x + es * 1.25f), (int) (eyeMP.y + es * 1.7f));
		if (rect.left < 0)
		{
			rect.left = 0;
		}
		if (rect.top < 0)
		{
			rect.top = 0;
		}
		if (rect.right >= bitmap.getWidth())
		{
			rect.right = bitmap.getWidth() - 1;
		}
		if (rect.bottom >= bitmap.getHeight())
		{
			rect.bottom = bitmap.getHeight() - 1;
		}
		return rect;
	}

	public static boolean detectFaces(Context that, Bitmap src, FaceInfo faceBig, FaceInfo faceSmall) {
		return detectFaces(that, src, faceBig, faceSmall, null);
	}
	/**
	 * Needs exactly maxFaces faces, each above 0.4 confidence; only then are faceBig and faceSmall
	 * filled, and on false they are left untouched.
	 */
	public static boolean detectFaces(Context that, Bitmap src, FaceInfo faceBig, FaceInfo faceSmall, StringBuffer detectFace_errorMsgForDebug)
	{
		Bitmap bitmap = src.copy(Bitmap.Config.RGB_565, true);
		try
		{
			// With no faceSmall holder only one face is sought, so faceInfos[1] stays null and is0
			// picks index 0.
			int maxFaces = (faceSmall != null) ? 2 : 1;
			FaceDetector mFaceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxFaces);
			FaceDetector.Face[] mFaces = new FaceDetector.Face[maxFaces];
			int numberOfFace = mFaceDetector.findFaces(bitmap, mFaces);
			if (numberOfFace == maxFaces)
			{
				FaceInfo[] faceInfos = new FaceInfo[2];
				for (int i = 0; i < numberOfFace; ++i)
				{
					FaceDetector.Face f = mFaces[i];
					if (f.confidence() > 0.40f)
					{
						PointF eyeMP = new PointF();
						f.getMidPoint(eyeMP);
						Rect rect = getFaceRect(src, eyeMP, f.eyesDistance());
						faceInfos[i] = new FaceInfo(rect, eyeMP, f, bitmap.getWidth(), bitmap.getHeight());
					}
					else
					{
						return false;
					}
				}

				boolean is0 = (faceInfos[1] == null) || faceInfos[0].isBigThen(faceInfos[1]);
				faceBig.copyFrom(faceInfos[is0 ? 0 : 1]);
				if (faceSmall != null)
					faceSmall.copyFrom(faceInfos[is0 ? 1 : 0]);

				return true;
			}else
			{
				if (detectFace_errorMsgForDebug != null) {
					// Appends found/wanted counts, e.g. "1/2,", so repeated calls build a running
					// log.
					detectFace_errorMsgForDebug
					.append(numberOfFace)
					.append("/")
					.append(maxFaces)
					.append(",")
					;
				}
				return false;
			}
		}
		finally
		{
			if (bitmap != null)
				bitmap.recycle();
		}
	}

}
