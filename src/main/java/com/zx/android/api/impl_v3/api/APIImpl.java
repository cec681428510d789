/*
 * Wraps each server operation: it builds a JSON parameter object, sends it through the given
 * APIOperator under an operation name ending in _V3, and maps the JSON reply. A null reply means
 * failure and becomes null, or false for the log and personal-info uploads. Otherwise a field, a
 * parsed object or the whole reply is returned. The boolean third argument of operator.call is
 * chosen per operation: true for the log and personal-info uploads, the inverse of ensureQty for
 * images, true for videos whose type is not "SPEECH", and false for the rest.
 */
package com.zx.android.api.impl_v3.api;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import apphi.framework.android.utils.ImageFileUtils;
import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.data.ItemsCheckStatus;
import com.zx.android.api.impl_v3.DCAPTCHA;
import com.zx.android.api.impl_v3.SDKImpl;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API
 */
public class APIImpl {
	private static final String TAG = "ai";
	private APIOperator operator;
	public APIImpl(APIOperator operator) {
		this.operator = operator;
	}

	/**
	 * 初始化参数
	 * @param uid
	 * @param mobileNo
	 * @param deviceInfo
	 */
	public InitData INIT(String uid, String mobileNo, DeviceInfo deviceInfo) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "mobileNo", mobileNo);
		JSONUtils.put(param, "device", deviceInfo.toJSONObject());
		JSONObject r = this.operator.call("INIT_V3", uid,false, param);
		// InitData is parsed only from a non-null reply; a failed call gives null.
		return r != null ? InitData.parse(r) : null;
	}

	/**
	 * 补全会员信息
	 * @param uid
	 * @param memberName
	 * @param idcard
	 * @return: 成功返回TRUE，失败返回NULL
	 */
	public Boolean UPDATE_PROPERTY(String uid, String memberName, String idcard) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "memberName", memberName);
		JSONUtils.put(param, "idcard", idcard);
		JSONObject r = this.operator.call("UPDATE_PROPERTY_V3", uid, false, param);
		// Returns TRUE or null, never FALSE; callers test for null.
		return r != null ? Boolean.TRUE : null;
	}

	/**
	 * 上传图片
	 * 
	 * @param uid
	 * @param imgData
	 * @param type
	 *            图片的类型
	 * @param property
	 *            图片附带的属性，可为空；
	 * @param imgUrl
	 * @param autoShoot
	 * @param doAnalysis
	 * @return: 成功返回imgId，失败返回NULL（上传中可能遇到业务上的错误）
	 */
	public String UPLOAD_IMG(String uid, String imgData, String imgUrl,
			String type, JSONObject property, boolean ensureQty, boolean autoShoot,
			boolean doAnalysis,
			JSONObjectHolder analysisResult,
			boolean createOrUpdate) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "type", type);
		JSONUtils.put(param, "autoShoot", autoShoot);
		// img and imgUrl are each added only when non-blank, so both, either or neither may be
		// sent.
		if (!JStrUtils.isBlank(imgData)) {
			JSONUtils.put(param, "img", imgData);// 图片
		}
		if (!JStrUtils.isBlank(imgUrl)) {
			JSONUtils.put(param, "imgUrl", imgUrl);// 图片链接
		}
		JSONUtils.put(param, "analysis", doAnalysis);
		if (property != null) {
			JSONUtils.put(param, "property", property);
		}
		// createOrUpdate true calls UPLOAD_IMG_V3 and false calls UPDATE_IMG_V3; ensureQty true
		// sends the flag as false.
		JSONObject r = this.operator.call(
				createOrUpdate ? "UPLOAD_IMG_V3" : "UPDATE_IMG_V3", 
				uid, !ensureQty, param);
		if (r != null) {
			String imgId = JSONUtils.getString(r, "imgId");
			// When doAnalysis is true, analysisResult must be non-null; it receives the reply's
			// "analysisResult" object.
			if (doAnalysis) {
				analysisResult.value = JSONUtils.getJSONObject(r, "analysisResult");
			}
			return imgId;
		} else {
			return null;
		}
	}

	/**
	 * 上传视频
	 * 
	 * @param uid
	 * @param videoFilePath
	 * @param authCode
	 * @param type
	 *            视频内容类型
	 * @return: 成功返回videoId，失败返回NULL（上传中可能遇到业务上的错误）
	 */
	public String UPLOAD_VIDEO(String uid, String type, String videoFilePath,
			String vEncoderName, DCAPTCHA authCode,
			int[] db1List, int[] db2List,
			boolean createOrUpdate
			) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "encoder", vEncoderName);
		JSONUtils.put(param, "type", type);
		// Sends the codes plus one duration per code. reset is called before the loop so the
		// durations start at the first code and follow the same order.
		if (authCode != null) {
			JSONUtils.put(param, "vcode", authCode.codes());
			JSONArray vcodeTimeInterval = new JSONArray();
			authCode.reset();
			for (int i = 0; i < authCode.count(); i++) {
				authCode.next();
				vcodeTimeInterval.put(authCode.duration_str_s());
			}
			JSONUtils.put(param, "vcodeTimeInterval", vcodeTimeInterval);
		}

		// Width, height and duration come from the file's metadata; the duration is in
		// milliseconds and is cut to whole seconds, so 2500 becomes 2. Any failure here, including
		// missing metadata making Integer.valueOf throw, returns null before the server is called.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoFilePath);
			JSONUtils.put(param, "width", Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
			JSONUtils.put(param, "height", Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
			JSONUtils.put(param, "durationSecond", Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
			JSONUtils.put(param, "video", ImageFileUtils.genImageArg_byFile(new File(videoFilePath)));
		} catch (Exception ex) {
			if (SDKImpl.useLog()) {
				Log.i(TAG, "vu", ex);
			}
			return null;
		} finally {
			try {
				// Release runs on both the success and failure paths; errors from release itself
				// are ignored.
				retriever.release();
			} catch (Exception e) {
			}
		}

		{
			JSONArray ja = new JSONArray();
			// A null list is sent as an empty array, so "db1List" and "db2List" are always
			// present.
			if (db1List != null) {
				for (int db : db1List) {
					ja.put(db);
				}
			}
			JSONUtils.put(param, "db1List", ja);
		}
		{
			JSONArray ja = new JSONArray();
			if (db2List != null) {
				for (int db : db2List) {
					ja.put(db);
				}
			}
			JSONUtils.put(param, "db2List", ja);
		}

		// createOrUpdate picks UPLOAD_VIDEO_V3 or UPDATE_VIDEO_V3; the flag is false only for type
		// "SPEECH".
		JSONObject r = this.operator.call(
				createOrUpdate ? "UPLOAD_VIDEO_V3" : "UPDATE_VIDEO_V3",
						uid, !"SPEECH".equals(type), param);
		return r != null ? JSONUtils.getString(r, "videoId") : null;
	}

	/**
	 * 身份鉴权接口
	 * 
	 * @param uid
	 *            用户标识
	 */
	public JSONObject IDCARD_VERIFICATION(String uid) {
		JSONObject param = new JSONObject();
		return this.operator.call("IDCARD_VERIFICATION_V3", uid, false, param);
	}

	/**
	 * 获取会员状态
	 * 
	 * @param uid
	 */
	public ItemsCheckStatus MEMBER_STATUS(String uid) {
		JSONObject param = new JSONObject();
		ItemsCheckStatus r = null;
		JSONObject json = this.operator.call("MEMBER_STATUS_V3", uid, false, param);
		// Null is returned both when the call fails and when the reply has no "checkStatus"
		// object.
		if (json != null) {
			JSONObject checkStatusJSON = JSONUtils.getJSONObject(json, "checkStatus");
			if (checkStatusJSON != null) {
				r = ItemsCheckStatus.parse(checkStatusJSON);
			}
		}
		return r;
	}

	/**
	 * 获取会员注册之后的属性以及详细鉴权信息
	 * 
	 * @param uid
	 */
	public JSONObject MEMBER_DETAIL(String uid) {
		JSONObject param = new JSONObject();
		return this.operator.call("MEMBER_DETAIL_V3", uid, false, param);
	}

	/**
	 * 更新手机号
	 * 
	 * @param uid
	 * @param mobileNo
	 */
	public Boolean MEMBER_MOBILENO_UPD(String uid, String mobileNo) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "mobileNo", mobileNo);
		JSONObject r = this.operator.call("MEMBER_MOBILENO_UPD_V3", uid, false, param);
		return r != null ? Boolean.TRUE:null;
	}

	/**
	 * 解绑uid
	 * 
	 * @param uid
	 * @param reasonCode
	 * @param reasonRemark
	 */
	public Boolean UNBIND_UID(String uid, String reasonCode, String reasonRemark) {
		// 为空时使用默认值
		JSONObject param = new JSONObject();
		// A blank reasonCode becomes "99". Only a null remark becomes ""; a blank non-null remark
		// is sent as given.
		if ( JStrUtils.isBlank(reasonCode)) {
			reasonCode = "99";
		}
		if ( reasonRemark == null) {
			reasonRemark = "";
		}
		JSONUtils.put(param, "reasonCode", reasonCode);
		JSONUtils.put(param, "reasonRemark", reasonRemark);
		JSONObject r = this.operator.call("UNBIND_UID_V3", uid, false, param);
		return r != null ? Boolean.TRUE : null;
	}

	public JSONObject REGISTER(String userId, String mobileNo,
			String trueName,
			String idNumber,
			String[] idImageIds,
			String speechVideoId,
			boolean maybe_user_forbidden_recoder,
			DeviceInfo deviceInfo) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "memberName", trueName);
		JSONUtils.put(param, "mobileNo", mobileNo);
		JSONUtils.put(param, "device", deviceInfo.toJSONObject());
		JSONUtils.put(param, "idcard", idNumber);
		JSONArray imgIdsJSA = new JSONArray();
		// idImageIds must be non-null; its order is kept in the "imgIds" array.
		for(String id : idImageIds) {
			imgIdsJSA.put(id);
		}
		JSONUtils.put(param, "imgIds", imgIdsJSA);
		JSONUtils.put(param, "videoId", speechVideoId);
		JSONUtils.put(param, "maybe_user_forbidden_recoder", maybe_user_forbidden_recoder);
		return this.operator.call("REGISTER_V3", userId, false, param);
	}

	/**
	 * 上传用户日志到服务器
	 */
	public Boolean UPLOAD_LOG(String uid, String level, String tag,
			JSONObject content) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "level", level);
		JSONUtils.put(param, "tag", tag);
		JSONUtils.put(param, "content", content);
		JSONObject r = this.operator.call("UPLOAD_LOG_V3", uid, true, param);
		// Unlike the other operations, failure here gives false rather than null.
		return r != null;
	}

	/**
	 * 上传用户的私人信息
	 * 
	 * @param uid
	 * @param dataType
	 * @param dataValue
	 */
	public Boolean UPLOAD_PERINFO(String uid, String dataType, JSONObject dataValue) {
		JSONObject param = new JSONObject();
		JSONUtils.put(param, "type", dataType);
		// 转换成字符串
		JSONUtils.put(param, "content", dataValue.toString());
		JSONObject r = this.operator.call("UPLOAD_PERINFO_V3", uid, true, param);
		return r != null;
	}

	/**
	 * 接收JSONObject的类
	 * 
	 */
	public static class JSONObjectHolder {
		/**
		 * Out-parameter that lets UPLOAD_IMG return the analysis object along with the imgId.
		 */
		public JSONObject value;

		public JSONObject getValue() {
			return value;
		}

		public void setValue(JSONObject value) {
			this.value = value;
		}
	}
}
