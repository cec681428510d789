/*
 * Runs the SDK's authentication screens end to end under Robolectric, against the server inherited
 * from SdkServerTestBase. Each entry activity is started with the extras a host app sends. The
 * helpers then start whatever screen the last one launched and pump the main looper together with
 * real time until a condition holds. They also play the camera screens by feeding preview frames
 * and handing the results back to the opener. Each test checks what the screens show, which typed
 * requests reached the server and with what body fields, and the code and data of the result
 * broadcast.
 */
package com.zx.android.api.impl_v3;

import static com.zx.android.api.impl_v3.CameraDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zx.android.api.APIInternelResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The authentication flow as the host starts it: AuthImplActivity, CallUIActivity and the auth center. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraDevice.SCREEN, shadows = LivenessBodyCheckActivityTest.Mic.class, instrumentedPackages = "com.zx.android.api.impl_v3")
public class AuthFlowTest extends SdkServerTestBase {
	/**
	 * ACTION is the broadcast action named in the host intent, so result() can pick the SDK's
	 * reply out of all broadcasts. OTHER_NUMBER is registered to a second uid in the full run, so
	 * a submit that uses it is refused.
	 */
	static final String ACTION = "test.auth.result", OTHER_NUMBER = "110105198001010016";

	@Before
	public void defaults() {
		// install() adds the back camera as id 0 and 300 ms media info. The front camera that the
		// liveness screen uses is added here as id 1, mounted at 270 degrees.
		install();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		// Mic.voice is a static field, so it is set back to LIVELY before every test rather than
		// left at whatever an earlier test chose.
		LivenessBodyCheckActivityTest.Mic.voice = LivenessBodyCheckActivityTest.LIVELY;
		// process-wide settings that a test's conf may have changed
		SDKImpl.useOCRForInputNameAndNumber = false;
		// The latest-record reuse test relies on this flag being true at the start.
		SDKImpl.enable_use_lastest_record = true;
	}

	/** The host's intent for an entry activity, as for a plug-in. */
	Intent intent(Class<?> entry, String uid, Object... conf) {
		// The INIT_V3 request body carries this mobileNo, which the cancel test checks.
		HashMap<String, Object> ext = new HashMap<String, Object>();
		ext.put("mobileNo", "13800000000");
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("custom_server", server.url());
		c.put("ext", ext);
		// The varargs are read as key/value pairs, for example ("useOCRForInputNameAndNumber",
		// true). They go in after custom_server and ext, so a pair with either key replaces it. An
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < conf.length; i += 2) c.put((String) conf[i], conf[i + 1]);
		// custom_server points the SDK at the server running for this test. The PARAM_INPUT_
		// extras carry the result action and the app credentials.
		return new Intent(RuntimeEnvironment.getApplication(), entry)
				.putExtra("PARAM_INPUT_auth_result_action", ACTION)
				.putExtra("PARAM_INPUT_clientAppId", APP_ID)
				.putExtra("PARAM_INPUT_clientAppSecret", SECRET)
				.putExtra("PARAM_INPUT_clientUserId", uid)
				.putExtra("PARAM_Conf", c);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume and makes it visible, as
		// after a real launch.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The activity that from started (with startActivity), started as the system would. */
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call
		// returns the following launch or null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		// The class is loaded from the intent's component name, so one helper can start the center
		// or any other launched screen.
		return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** Lets the UI thread and the workers run until cond holds (at most 20 s). */
	static void until(BooleanSupplier cond) throws InterruptedException {
		// Each round sleeps 20 ms of wall time for background workers and idles the main looper 20
		// ms of its own clock. The condition is tested first, so one that already holds returns
		// without idling.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(20)) {
			// Fails the test once 20 s of wall time have passed without the condition.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The result broadcast to the host, or null. */
	static APIInternelResult result() {
		// The search runs from the newest broadcast back, so when one test ends two runs, the
		// later run's result wins.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (ACTION.equals(sent.get(i).getAction())) return (APIInternelResult) sent.get(i).getSerializableExtra("result");
		}
		// Null means no result has been sent yet; tests assert this to show the flow has not
		// ended.
		return null;
	}

	/** AuthImplActivity started by the host for uid, once its steps show. */
	AuthImplActivity startAuth(String uid, Object... conf) throws Exception {
		AuthImplActivity a = start(AuthImplActivity.class, intent(AuthImplActivity.class, uid, conf));
		// layout_main only becomes visible once the screen's start-up is done, so callers can
		// click its steps straight away.
		until(() -> a.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The ID card scanner that from opened sees a card and the user confirms it; its result goes back. */
	static void scan(Activity from, boolean front) throws Exception {
		// The opener's request is taken from the queue and its intent is kept, so receiveResult
		// can match the reply to it.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		// The default is !front, so a missing extra fails the check for either side.
		assertEquals(front, i.getBooleanExtra("PARAM_FRONTORBACK", !front));
		ScanIDCardActivity s = start(ScanIDCardActivity.class, i);
		surfaceReady(s);
		// The card picture has a face photo only for the front side. Frames go on until the
		// confirm dialog shows, up to 100 of them.
		framesUntilDialog(s, nv21(card(front, false, false)));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		// Robolectric does not pass results between activities built separately, so the scanner's
		// code and intent are handed back by hand.
		shadowOf(from).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	/**
	 * The liveness screen that from opened: the user looks at the front camera, then holds the mic
	 * and reads the code out while the device records a video of the face; the result goes back.
	 */
	static void passLiveness(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		LivenessBodyCheckActivity live = start(LivenessBodyCheckActivity.class, i);
		surfaceReady(live);
		// Lets the screen's start-up delays pass before any frame arrives.
		idle(400);
		Bitmap face = LivenessBodyCheckActivityTest.picture(LivenessBodyCheckActivityTest.WALL, LivenessBodyCheckActivityTest.CENTRED);
		frames(live, LivenessBodyCheckActivityTest.frame(face), 3);
		idle(600);
		View mic = live.findViewById(R.id.btCapture);
		// Pressing the mic starts recording; it stays held until the ACTION_UP below.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A file is pre-written at workHome/0.mp4 with a short MP4 header, and metadata is
		// registered for that path. MediaMetadataRetriever then reports a 6000 ms, 320x240 video
		// and returns the face picture at each whole second.
		String video = new File(AuthImplHelper.getInstance().getWorkHome(), "0.mp4").getAbsolutePath();
		Files.write(Paths.get(video), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// Frame times are in microseconds: sec 0 to 5 gives 0, 1000000 … 5000000.
		for (long sec = 0; sec < 6; sec++) ShadowMediaMetadataRetriever.addFrame(video, sec * 1000000, face);
		// Holds the mic for 4 × 1500 + 1600 = 7600 ms of looper time.
		idle(4 * 1500 + 1600);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		until(live::isFinishing);
		shadowOf(from).receiveResult(i, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
	}

	/** The values of key in the bodies of the server's requests of that type, sorted. */
	String values(String type, String key) {
		List<String> t = new ArrayList<String>();
		// optString gives "" for a missing key. Sorting removes the order of concurrent uploads,
		// so four image uploads read as "[IB, IBR, IF, IFR]".
		for (JSONObject r : server.requests(type)) t.add(r.optJSONObject("body").optString(key));
		Collections.sort(t);
		return t.toString();
	}

	static String text(View parent, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches the whole decor view, so views inside included layouts are found too.
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void registeredUidStartsInTheCenterAndBackThereGivesSuccess() throws Exception {
		register(UID, GOOD_NUMBER);
		AuthImplActivity auth = start(AuthImplActivity.class, intent(AuthImplActivity.class, UID));
		// For a registered uid the entry screen finishes by itself and launches the center.
		until(auth::isFinishing);

		Activity center = next(auth);
		assertTrue(center instanceof AuthImplCenterActivity);
		until(() -> text(center, R.id.tvAuthInfo).length() > 0);
		assertEquals("以上资料已通过公安部数据验真", text(center, R.id.tvAuthInfo));
		assertEquals(GOOD_NUMBER, text(center, R.id.tvNumber));
		// Nothing is broadcast while the center is open; the result goes out only when the user
		// leaves it.
		assertNull(result());

		center.onBackPressed();
		APIInternelResult r = result();
		assertEquals(0, r.getCode());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The result broadcast is limited to the SDK's own package.
		assertEquals(center.getPackageName(), sent.get(sent.size() - 1).getPackage());
		// The data is JSON whose member object carries the registered idcard.
		assertEquals(GOOD_NUMBER, new JSONObject(r.getData()).getJSONObject("member").getString("idcard"));
		assertTrue(center.isFinishing());
	}

	@Test
	public void cancelOnTheFirstScreenGivesCanceledAndSendsTheStats() throws Exception {
		AuthImplActivity auth = start(AuthImplActivity.class, intent(AuthImplActivity.class, UID));
		until(() -> auth.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
		// The initialising spinner is gone once the main layout shows.
		assertEquals(View.GONE, auth.findViewById(R.id.bpIntializing).getVisibility());
		assertEquals("请拍摄身份证正面", text(auth, R.id.tvMessage));
		// INIT_V3 is the first request, and its body echoes the mobileNo from ext.
		assertEquals("13800000000", body("INIT_V3", 0).getString("mobileNo"));

		auth.findViewById(R.id.btCancel).performClick();
		assertEquals(APIInternelResultHelper.CODE_CANCELED, result().getCode());
		assertTrue(auth.isFinishing());
		// The stats upload is asynchronous, so the test waits for it after the cancel result is
		// already out.
		until(() -> server.requests("UPLOAD_LOG_V3").size() > 0);
		JSONObject stats = body("UPLOAD_LOG_V3", 0);
		assertEquals("CANCEL", stats.getString("tag"));
		assertTrue(stats.getJSONObject("content").getBoolean("initialized"));
		// The CANCEL stats record whether init ran and include the init reply's sessionId.
		assertTrue(stats.getJSONObject("content").getJSONObject("initData").has("sessionId"));
	}

	@Test
	public void callUIOpensTheCenterForAMemberAndGivesAnErrorForAnUnknownUid() throws Exception {
		register(UID, GOOD_NUMBER);
		CallUIActivity call = start(CallUIActivity.class, intent(CallUIActivity.class, UID));
		until(call::isFinishing);
		// For a member, CallUIActivity sends no result; it only opens the center.
		assertTrue(next(call) instanceof AuthImplCenterActivity);
		assertNull(result());

		CallUIActivity unknown = start(CallUIActivity.class, intent(CallUIActivity.class, "nobody"));
		until(unknown::isFinishing);
		// An unknown uid gets CODE_INTERNEL_ERROR and no screen is launched.
		assertEquals(APIInternelResultHelper.CODE_INTERNEL_ERROR, result().getCode());
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void centerRetakeSendsTheNewFrontAndPollsTheReview() throws Exception {
		// BAD_NUMBER is registered, so the front card fails the server's check and the center asks
		// for a retake.
		register(UID, BAD_NUMBER);
		CallUIActivity call = start(CallUIActivity.class, intent(CallUIActivity.class, UID));
		until(call::isFinishing);
		Activity center = next(call);
		View front = center.findViewById(R.id.layout_idcard_front);
		until(() -> text(front, R.id.tv).equals("需重拍"));
		assertEquals(View.VISIBLE, front.findViewById(R.id.ivWarning).getVisibility());
		assertEquals("身份证反面", text(center.findViewById(R.id.layout_idcard_back), R.id.tv));
		assertEquals("重新提交资料", text(center, R.id.btAction));

		center.findViewById(R.id.btAction).performClick();
		// The center opens the scanner for the front side, true, and takes the scan back.
		scan(center, true);
		// The front tile switches to processing at once, before any server reply.
		assertEquals("处理中", text(front, R.id.tv));
		assertEquals("正在处理您提交的资料...", text(center, R.id.tvAuthInfo));
		until(() -> server.requests("UPDATE_IMG_V3").size() == 2);
		// The new front goes out as two UPDATE_IMG_V3 requests, IF and IFR.
		assertEquals("[IF, IFR]", values("UPDATE_IMG_V3", "type"));
		// the server's review comes back by polling: the number still fails its check digit
		until(() -> text(front, R.id.tv).equals("需重拍"));
		assertEquals("重新提交资料", text(center, R.id.btAction));

		int details = server.requests("MEMBER_DETAIL_V3").size();
		// Refresh fetches MEMBER_DETAIL_V3 again, seen as a rise over the count taken before the
		// click.
		center.findViewById(R.id.btRefresh).performClick();
		until(() -> server.requests("MEMBER_DETAIL_V3").size() > details);
	}

	@Test
	public void aCenterDestroyedWhileItPollsNeitherShowsNorPollsAgain() throws Exception {
		register(UID, BAD_NUMBER);
		CallUIActivity call = start(CallUIActivity.class, intent(CallUIActivity.class, UID));
		until(call::isFinishing);
		// A controller is kept, rather than using next(), so the center can be paused, stopped and
		// destroyed later.
		ActivityController<AuthImplCenterActivity> c = Robolectric.buildActivity(AuthImplCenterActivity.class, shadowOf(call).getNextStartedActivity()).setup();
		View front = c.get().findViewById(R.id.layout_idcard_front);
		until(() -> text(front, R.id.tv).equals("需重拍"));
		c.get().findViewById(R.id.btAction).performClick();
		scan(c.get(), true);
		assertEquals("处理中", text(front, R.id.tv));
		int details = server.requests("MEMBER_DETAIL_V3").size();
		// the server holds the poll's fetch until the screen is gone
		synchronized (server) {
			// 2500 ms of looper time let the poll's delay pass, and 300 ms of real time let its
			// fetch reach the held server.
			idle(2500);
			Thread.sleep(300);
			c.pause().stop().destroy();
		}
		// Once the lock is released, exactly one more MEMBER_DETAIL_V3 arrives: the fetch that was
		// held.
		awaitRequests("MEMBER_DETAIL_V3", details + 1);
		Thread.sleep(300);
		// A further 6000 ms of looper time brings no new fetch and no tile change, so the
		// destroyed center neither shows the reply nor polls again.
		idle(6000);
		Thread.sleep(300);
		assertEquals("处理中", text(front, R.id.tv));
		assertEquals(details + 1, server.requests("MEMBER_DETAIL_V3").size());
	}

	@Test
	public void latestRecordReuseSkipsReUploading() throws Exception {
		AuthImplActivity first = startAuth(UID);
		first.findViewById(R.id.layout_idcardfront).performClick();
		scan(first, true);
		first.findViewById(R.id.layout_idcardback).performClick();
		scan(first, false);
		assertEquals("请录制视频", text(first, R.id.tvMessage));
		// One back scan counts one time in the stat data.
		assertEquals(1, helper.getStatData().idcardBackTimes);
		// Slots 0 and 1 of the local saved ids are filled when the front and back uploads finish,
		// so the test waits for both.
		until(() -> helper.getLocalSavedIdsHelper().get(0) != null && helper.getLocalSavedIdsHelper().get(1) != null);
		String frontId = helper.getLocalSavedIdsHelper().get(0).getId();
		first.findViewById(R.id.btCancel).performClick();
		// Cancel ends the screen while uploads run in the background; each side sends an image and
		// its R variant.
		until(() -> server.requests("UPLOAD_IMG_V3").size() == 4);
		assertEquals("[IB, IBR, IF, IFR]", values("UPLOAD_IMG_V3", "type"));

		AuthImplActivity second = startAuth(UID);
		// The second run for the same uid starts at the video step, with the saved front and back
		// already shown.
		assertEquals("请录制视频", text(second, R.id.tvMessage));
		assertEquals("正面已拍摄", text(second.findViewById(R.id.layout_idcardfront), R.id.tvStep));
		ImageView back = (ImageView) second.findViewById(R.id.layout_idcardback).findViewById(R.id.ivIDCard);
		assertTrue(back.getDrawable() instanceof BitmapDrawable);
		// The uploader takes the front image id from the first run instead of uploading again.
		assertEquals(frontId, ((AuthImplFlowUploader) helper.getUploader()).getIdcardFrontImgId());
		assertNotNull(helper.getStatData().useLastestRecord);
		Thread.sleep(300);
		// 300 ms later there are still four uploads, so nothing was sent again.
		assertEquals(4, server.requests("UPLOAD_IMG_V3").size());
	}

	/**
	 * With OCR on, as the stand-in reads nothing from the card, the user types name and number;
	 * a number another member holds is refused and the user submits again with the right one.
	 */
	@Test
	public void fullRunFromScansToTheCentersSuccess() throws Exception {
		// The pair switches on OCR input for this run through PARAM_Conf.
		AuthImplActivity auth = startAuth(UID, "useOCRForInputNameAndNumber", true);
		auth.findViewById(R.id.layout_idcardfront).performClick();
		scan(auth, true);
		auth.findViewById(R.id.layout_idcardback).performClick();
		scan(auth, false);
		auth.findViewById(R.id.layout_video).performClick();
		passLiveness(auth);
		assertEquals("视频已录制", text(auth.findViewById(R.id.layout_video), R.id.tvStep));
		assertEquals("请输入姓名和身份证号", text(auth, R.id.tvMessage));
		// Five image uploads: both card sides with their R variants, plus FM from the liveness
		// run.
		until(() -> helper.getLocalSavedIdsHelper().get(0) != null && server.requests("UPLOAD_IMG_V3").size() == 5);
		assertEquals("[FM, IB, IBR, IF, IFR]", values("UPLOAD_IMG_V3", "type"));
		for (JSONObject r : server.requests("UPLOAD_IMG_V3")) {
			// Only the IF upload asks the server for analysis.
			assertEquals("IF".equals(r.getJSONObject("body").getString("type")), r.getJSONObject("body").getBoolean("analysis"));
		}
		Thread.sleep(200);
		idle(10);
		// Before any input, the info line shows its placeholder text.
		assertEquals("姓名和身份证号", text(auth, R.id.tvInfo));

		// The other uid now holds OTHER_NUMBER, so the next submit with that number is refused.
		register("other", OTHER_NUMBER);
		auth.findViewById(R.id.btSubmit).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edName)).setText("张三");
		((EditText) d.findViewById(R.id.edNumber)).setText(GOOD_NUMBER.substring(1));
		// A 17-character number, GOOD_NUMBER without its first character, is refused locally with
		// a toast and the dialog stays open.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("请输入18位身份证号", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.edNumber)).setText(OTHER_NUMBER);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server's refusal comes back as a toast, and the screen stays open for another try.
		until(() -> "iccard(身份证号)已经存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(auth.isFinishing());

		auth.findViewById(R.id.ivModify).performClick();
		((EditText) dialog().findViewById(R.id.edNumber)).setText(GOOD_NUMBER);
		// dialog() is read again because ivModify opens a new dialog. The name typed earlier is
		// kept, as the info line shows.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("张三\n" + GOOD_NUMBER, text(auth, R.id.tvInfo));
		auth.findViewById(R.id.btSubmit).performClick();
		until(auth::isFinishing);
		// Index 2 is the third REGISTER_V3 the server saw.
		JSONObject reg = body("REGISTER_V3", 2);
		assertEquals("张三", reg.getString("memberName"));
		// Three image ids are sent: front, back and face.
		assertEquals(3, reg.getJSONArray("imgIds").length());
		assertEquals(reg.getString("videoId"), ((AuthImplFlowUploader) helper.getUploader()).getSpeechVideoId());

		Activity center = next(auth);
		until(() -> text(center, R.id.btAction).length() > 0);
		assertEquals("认证完成", text(center, R.id.btAction));
		center.findViewById(R.id.btAction).performClick();
		APIInternelResult r = result();
		assertEquals(0, r.getCode());
		assertEquals(GOOD_NUMBER, new JSONObject(r.getData()).getJSONObject("member").getString("idcard"));
		// The recommend index from the server's reply is passed through in the result data.
		assertEquals(3, new JSONObject(r.getData()).getJSONObject("recommend").getInt("index"));
		// The REG stats upload may arrive after the result, so the test waits for it.
		until(() -> values("UPLOAD_LOG_V3", "tag").contains("REG"));
	}
}
