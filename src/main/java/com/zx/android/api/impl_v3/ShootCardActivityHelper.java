/*
 * Runs one card-shooting session. On create, it reads type and message from the "ext" map inside
 * the intent's "PARAM_Conf" extra, initialises the shared AuthImplHelper and opens
 * ScanCardActivity under REQ_CARD. The scan comes back through activity_onActivityResult. A retry
 * there reopens the scanner; otherwise the file path is reported as JSON through AuthImplHelper,
 * the image is uploaded on a background thread and the activity finishes. The type and message
 * fields set in initData are reused for every reopen and for the upload.
 */
package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import apphi.framework.android.utils.ImageFileUtils;
import apphi.jcommon.utils.JStrUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.APIInternelResult;
import com.zx.android.api.impl_v3.api.DeviceInfo;
import com.zx.android.api.impl_v3.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShootCardActivityHelper {
	/**
	 * Request code passed to ScanCardActivity.open and matched in activity_onActivityResult. An OK
	 * result under any other code reports nothing and just finishes.
	 */
	public static final int REQ_CARD = 13;
	private static final String TAG = "ShootCardActivityHelper";
	private DLBasePluginActivity plugin;
	private Activity that;
	private AuthImplHelper helper;
	private String type;
	private String message;
	public ShootCardActivityHelper(DLBasePluginActivity activity, Activity that) {
		plugin = activity;
		this.that = that;
	}
	public void activity_onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this comes
		// first.
		that.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A blank type or a failed AuthImplHelper init reports an internal error and finishes
		// without opening the scanner.
		if(!initData()) {
			helper.sendResult(APIInternelResultHelper.internel_error("unkown"));
			that.finish();
			return;
		}
		ScanCardActivity.open(plugin, type, message, REQ_CARD);
	}
	
	private boolean initData() {
		DeviceInfo.gen(that);
		Intent intent= that.getIntent();
		HashMap<String, Object> configData = (HashMap<String, Object>) intent.getSerializableExtra("PARAM_Conf");
		HashMap<String, Object> ext = (HashMap<String, Object>) configData.get("ext");
		// With no "ext" map, type becomes empty, so initData returns false.
		if (ext != null) {
			type = (String) ext.get("type");
			message = (String) ext.get("message");
			// Only the message gets a default prompt; a missing type is left blank and still fails
			// initData.
			if (JStrUtils.isBlank(message)) {
				message = "请拍摄卡片";
			}
		} else {
			type = "";
			message = "";
		}
		helper = AuthImplHelper.getInstance();
		// Passes the result action, client app id, secret, user id and the whole config map from
		// the intent to the shared helper.
		boolean inited = helper.init(
				that,
				intent.getStringExtra("PARAM_INPUT_auth_result_action"),
				intent.getStringExtra("PARAM_INPUT_clientAppId"),
				intent.getStringExtra("PARAM_INPUT_clientAppSecret"),
				intent.getStringExtra("PARAM_INPUT_clientUserId"),
				configData,
				false
				);
		// Debug toast showing user id, type and init outcome, shown only when SDKImpl.useLog() is
		// on.
		if (SDKImpl.useLog()) {
			ToastUtils.show(that, ":"+helper.getClientUserId() +"/"+type+"/"+inited);
		}
		// For example, type "A" with inited true returns true; type "" returns false even when
		// init succeeded.
		return !JStrUtils.isBlank(type) && inited;
	}


	public void activity_onDestroy() {
		helper.destroy();
	}
	public void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode== Activity.RESULT_OK) {
			switch(requestCode) {
			case REQ_CARD:
				// The scanner's switch answer: scan again with the same type and message.
				if (data.getBooleanExtra("PARAM_RETRY", false)) {
					ScanCardActivity.open(plugin, type, message, REQ_CARD);
					return;
				}
				try {
					final String filePath = data.getStringExtra("PARAM_FILEPATH");
					JSONObject json = new JSONObject();
					json.put("filePath", filePath);
					String jsonText = json.toString();
					// Success, with code 0 and {"filePath": path}, is reported right away, before
					// the upload runs; the upload's outcome is only logged.
					helper.sendResult(new APIInternelResult(0, "", jsonText));
					
					// 后台上传拍摄的卡片图片
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Sends the file's image data with no URL or property, ensureQty and
							// autoShoot true, and doAnalysis false, so the null holder is never
							// touched. createOrUpdate true selects UPLOAD_IMG_V3.
							String imgId = helper.getApiOperator().UPLOAD_IMG(
									helper.getClientUserId(),
									ImageFileUtils.genImageArg_byFile(new File(filePath)), 
									null, 
									type, 
									null, 
									true, 
									true, 
									false, 
									null, 
									true);
							if (SDKImpl.useLog()) {
								Log.i(TAG, "imgId:" + imgId);
							}
						}
					}).start();
	
				} catch (JSONException e) {
					// A JSON failure is reported as an internal error; the activity then finishes
					// as usual.
					helper.sendResult(APIInternelResultHelper.internel_error(e.toString()));
				}
				break;
			}
		}
		else
		{
			// Any non-OK result code, such as a back press in the scanner, is reported as
			// canceled.
			helper.sendResult(APIInternelResultHelper.canceled);
		}
		// The activity closes after one result; only a retry (above) keeps it open.
		that.finish();
	}
	
}
