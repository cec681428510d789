/*
 * A plugin activity that hands each lifecycle callback it overrides to an AuthImplActivityHelper
 * built in onCreate, calling the helper before the superclass in every callback except onCreate,
 * where the superclass runs first.
 */
package com.zx.android.api.impl_v3;

import android.content.Intent;
import android.os.Bundle;

import com.selvovel.uc.DLBasePluginActivity;

public class AuthImplActivity extends DLBasePluginActivity {

	/**
	 * Null until onCreate runs, yet every other overridden callback dereferences it.
	 */
	private AuthImplActivityHelper helper;
	
	public AuthImplActivityHelper getHelper() {
		return helper;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built only after super.onCreate, passing this and the inherited that.
		this.helper = new AuthImplActivityHelper(this, that);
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
}
