/*
 * A plugin activity that forwards each overridden lifecycle callback to an
 * AuthImplCenterActivityHelper created in onCreate: the helper runs first and the superclass
 * after, except in onCreate. The static open method is the launch path: it packs a MemberDetail
 * and two flags into a DLIntent under the helper's own keys and starts the activity through the
 * calling plugin activity.
 */
package com.zx.android.api.impl_v3;

import android.content.Intent;
import android.os.Bundle;

import com.selvovel.uc.DLBasePluginActivity;
import com.selvovel.uc.internal.DLIntent;
import com.zx.android.api.data.MemberDetail;

public class AuthImplCenterActivity extends DLBasePluginActivity {
	
	private AuthImplCenterActivityHelper helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created only after super.onCreate; the later callbacks assume it is already set.
		this.helper = new AuthImplCenterActivityHelper(this, that);
		this.helper.activity_onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		this.helper.activity_onResume();
		super.onResume();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.helper.activity_onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		this.helper.activity_onBackPressed();
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		this.helper.activity_onDestroy();
		super.onDestroy();
	}
	
	/**
	 * The context both supplies the package name for the intent and performs the start.
	 */
	public static void open(DLBasePluginActivity context, MemberDetail md, boolean justRegistered, boolean presetNameAndNumber) {
		DLIntent dlIntent = new DLIntent(context.getPackageName(), AuthImplCenterActivity.class);
		// The keys are the ones the helper reads. The two flags are stored as booleans, so they
		// should be read back as booleans.
		dlIntent.putExtra(AuthImplCenterActivityHelper.PARAM_MemberDetail, md);
		dlIntent.putExtra(AuthImplCenterActivityHelper.PARAM_justRegistered, justRegistered);
		dlIntent.putExtra(AuthImplCenterActivityHelper.PARAM_presetNameAndNumber, presetNameAndNumber);
		context.startPluginActivity(dlIntent);
	}
}
