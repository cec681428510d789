package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import apphi.jcommon.utils.JStrUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.impl_v3.api.InitData;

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
		mobile = AuthImplActivityHelper.mobileOf(that.getIntent());
		helper = AuthImplHelper.getInstance();
		if (!AuthImplActivityHelper.initHelper(that)) {
			helper.sendResult(APIInternelResultHelper.internel_error("init failed"));
			that.finish();
			return;
		}
		AuthImplActivityHelper.init_bg(that, mobile, new AuthImplActivityHelper.IInitListener() {
			@Override
			public void onInitialized(InitData initData) {
				if (initData == null || initData.getMd() == null) {
					String message = helper.getApiOperator().getLastestErrorMessage();
					helper.sendResult(APIInternelResultHelper.internel_error(JStrUtils.isBlank(message) ? "未找到会员" : message));
				} else {
					AuthImplCenterActivity.open(plugin, initData.getMd(), false, false);
					centerOpened = true;
				}
				that.finish();
			}
		});
	}

	public void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void activity_onDestroy() {
		if (!centerOpened) {
			helper.destroy();
		}
	}
}
