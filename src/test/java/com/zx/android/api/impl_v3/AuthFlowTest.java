package com.zx.android.api.impl_v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zx.android.api.APIInternelResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The authentication flow as the host starts it: AuthImplActivity, CallUIActivity and the auth center. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest extends SdkServerTestBase {
	static final String ACTION = "test.auth.result";

	@Before
	public void defaults() {
		// process-wide settings that a test's conf may have changed
		SDKImpl.useOCRForInputNameAndNumber = false;
		SDKImpl.enable_use_lastest_record = true;
	}

	/** The host's intent for an entry activity, as for a plug-in. */
	Intent intent(Class<?> entry, String uid, Object... conf) {
		HashMap<String, Object> ext = new HashMap<String, Object>();
		ext.put("mobileNo", "13800000000");
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("custom_server", server.url());
		c.put("ext", ext);
		for (int i = 0; i < conf.length; i += 2) c.put((String) conf[i], conf[i + 1]);
		return new Intent(RuntimeEnvironment.getApplication(), entry)
				.putExtra("PARAM_INPUT_auth_result_action", ACTION)
				.putExtra("PARAM_INPUT_clientAppId", APP_ID)
				.putExtra("PARAM_INPUT_clientAppSecret", SECRET)
				.putExtra("PARAM_INPUT_clientUserId", uid)
				.putExtra("PARAM_Conf", c);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The activity that from started (with startActivity), started as the system would. */
	static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** Lets the UI thread and the workers run until cond holds (at most 20 s). */
	static void until(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The result broadcast to the host, or null. */
	static APIInternelResult result() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (ACTION.equals(sent.get(i).getAction())) return (APIInternelResult) sent.get(i).getSerializableExtra("result");
		}
		return null;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void registeredUidStartsInTheCenterAndBackThereGivesSuccess() throws Exception {
		register(UID, GOOD_NUMBER);
		AuthImplActivity auth = start(AuthImplActivity.class, intent(AuthImplActivity.class, UID));
		until(auth::isFinishing);

		Activity center = next(auth);
		assertTrue(center instanceof AuthImplCenterActivity);
		until(() -> text(center, R.id.tvAuthInfo).length() > 0);
		assertEquals("以上资料已通过公安部数据验真", text(center, R.id.tvAuthInfo));
		assertEquals(GOOD_NUMBER, text(center, R.id.tvNumber));
		assertNull(result());

		center.onBackPressed();
		APIInternelResult r = result();
		assertEquals(0, r.getCode());
		assertEquals(GOOD_NUMBER, new JSONObject(r.getData()).getJSONObject("member").getString("idcard"));
		assertTrue(center.isFinishing());
	}

	@Test
	public void cancelOnTheFirstScreenGivesCanceledAndSendsTheStats() throws Exception {
		AuthImplActivity auth = start(AuthImplActivity.class, intent(AuthImplActivity.class, UID));
		until(() -> auth.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, auth.findViewById(R.id.bpIntializing).getVisibility());
		assertEquals("请拍摄身份证正面", text(auth, R.id.tvMessage));
		assertEquals("13800000000", body("INIT_V3", 0).getString("mobileNo"));

		auth.findViewById(R.id.btCancel).performClick();
		assertEquals(APIInternelResultHelper.CODE_CANCELED, result().getCode());
		assertTrue(auth.isFinishing());
		until(() -> server.requests("UPLOAD_LOG_V3").size() > 0);
		JSONObject stats = body("UPLOAD_LOG_V3", 0);
		assertEquals("CANCEL", stats.getString("tag"));
		assertTrue(stats.getJSONObject("content").getBoolean("initialized"));
		assertTrue(stats.getJSONObject("content").getJSONObject("initData").has("sessionId"));
	}

	@Test
	public void callUIOpensTheCenterForAMemberAndGivesAnErrorForAnUnknownUid() throws Exception {
		register(UID, GOOD_NUMBER);
		CallUIActivity call = start(CallUIActivity.class, intent(CallUIActivity.class, UID));
		until(call::isFinishing);
		assertTrue(next(call) instanceof AuthImplCenterActivity);
		assertNull(result());

		CallUIActivity unknown = start(CallUIActivity.class, intent(CallUIActivity.class, "nobody"));
		until(unknown::isFinishing);
		assertEquals(APIInternelResultHelper.CODE_INTERNEL_ERROR, result().getCode());
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}
}
