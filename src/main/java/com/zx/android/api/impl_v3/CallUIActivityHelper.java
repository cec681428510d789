package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import apphi.jcommon.utils.JStrUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.impl_v3.api.DeviceInfo;
import com.zx.android.api.impl_v3.api.InitData;

import java.util.HashMap;

/**
 * Opens the auth center for a member the server already knows; any other uid gets an internal
 * error result.
 */
public class CallUIActivityHelper {
	private DLBasePluginActivity plugin;
	private Activity that;
	private AuthImplHelper helper;
	private String mobile;
	/** Set once the auth center is opened: it goes on using what init set up. */
	private boolean centerOpened = false;

	public CallUIActivityHelper(DLBasePluginActivity plugin, Activity that) {
		this.plugin = plugin;
		this.that = that;
	}

	public void activity_onCreate(Bundle savedInstanceState) {
		if (!initData()) {
			helper.sendResult(APIInternelResultHelper.internel_error("init failed"));
			that.finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final InitData initData = helper.getApiOperator().INIT(helper.getClientUserId(), mobile, DeviceInfo.getIns());
				that.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onInitialized(initData);
					}
				});
			}
		}).start();
	}

	private boolean initData() {
		DeviceInfo.gen(that);
		Intent intent = that.getIntent();
		HashMap<String, Object> configData = (HashMap<String, Object>) intent.getSerializableExtra("PARAM_Conf");
		HashMap<String, Object> ext = (HashMap<String, Object>) ServerInfoHelper.safeGet(configData, "ext");
		mobile = (String) ServerInfoHelper.safeGet(ext, "mobileNo");
		if (JStrUtils.isBlank(mobile)) {
			mobile = "";
		}
		helper = AuthImplHelper.getInstance();
		// The real uploader: the auth center casts it for its retakes.
		return helper.init(
				that,
				intent.getStringExtra("PARAM_INPUT_auth_result_action"),
				intent.getStringExtra("PARAM_INPUT_clientAppId"),
				intent.getStringExtra("PARAM_INPUT_clientAppSecret"),
				intent.getStringExtra("PARAM_INPUT_clientUserId"),
				configData,
				true);
	}

	private void onInitialized(InitData initData) {
		if (initData != null) {
			helper.setInitData(initData);
			SDKImpl.initByInitData(initData);
			helper.getStatData().initialized = true;
		}
		if (initData == null || initData.getMd() == null) {
			String message = helper.getApiOperator().getLastestErrorMessage();
			helper.sendResult(APIInternelResultHelper.internel_error(JStrUtils.isBlank(message) ? "未找到会员" : message));
		} else {
			AuthImplCenterActivity.open(plugin, initData.getMd(), false, false);
			centerOpened = true;
		}
		that.finish();
	}

	public void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void activity_onDestroy() {
		if (!centerOpened) {
			helper.destroy();
		}
	}
}
