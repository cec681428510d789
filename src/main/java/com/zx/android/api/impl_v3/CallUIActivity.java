/*
 * Plugin activity that passes its create, destroy and activity-result callbacks on to a
 * CallUIActivityHelper, built from itself and the inherited that field.
 */
package com.zx.android.api.impl_v3;

import android.content.Intent;
import android.os.Bundle;

import com.selvovel.uc.DLBasePluginActivity;

public class CallUIActivity extends DLBasePluginActivity{
	private CallUIActivityHelper helper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper exists only after onCreate, so the other callbacks assume onCreate has
		// already run.
		helper = new CallUIActivityHelper(this, that);
		helper.activity_onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Helper cleanup runs before the superclass teardown.
		helper.activity_onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		helper.activity_onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
