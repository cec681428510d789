/*
 * Forwards this plugin activity's create, destroy and activity-result callbacks to a
 * ShootCardActivityHelper built in onCreate, so the card-shooting flow lives in the helper, not
 * here.
 */
package com.zx.android.api.impl_v3;

import android.content.Intent;
import android.os.Bundle;

import com.selvovel.uc.DLBasePluginActivity;

public class ShootCardActivity extends DLBasePluginActivity {
	private ShootCardActivityHelper helper;
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before the other callbacks run, because they use it without a null
        // check.
        helper = new ShootCardActivityHelper(this, that);
        helper.activity_onCreate(savedInstanceState);
    }
     @Override
    public void onDestroy() {
    	// The helper is torn down before the superclass runs its own destroy.
    	helper.activity_onDestroy();
        super.onDestroy();
    }
     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	helper.activity_onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
