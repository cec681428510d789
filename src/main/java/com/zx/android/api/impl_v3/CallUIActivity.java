package com.zx.android.api.impl_v3;

import android.content.Intent;
import android.os.Bundle;

import com.selvovel.uc.DLBasePluginActivity;

/**
 * All lifecycle work is delegated to CallUIActivityHelper.
 */
public class CallUIActivity extends DLBasePluginActivity{
	private CallUIActivityHelper h;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		h = new CallUIActivityHelper(this, that);
		h.activity_onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The helper is torn down before the base class's own destroy.
		h.activity_onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		h.activity_onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
