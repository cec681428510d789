/*
 * Runs the bank card flow as a host starts it. ShootCardActivity is launched with the
 * configuration and credentials and starts ScanCardActivity. The test builds that scanner from the
 * recorded intent, feeds it frames, and hands its result back with handBack. ShootCardActivity
 * then reports through a broadcast on host.RESULT, which setUp's receiver collects into results,
 * and uploads the card to the stub server. The last tests check the scanner's own rules: light and
 * sharpness, glare checks, tap focus, and the preview and valid area.
 */
package com.zx.android.api.impl_v3;

import static com.zx.android.api.impl_v3.CameraDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zx.android.api.APIInternelResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sdkserver.SdkServerStub;

/** ShootCardActivity as the host starts it, and the card scanner it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraDevice.SCREEN)
public class ShootCardTest {
	/**
	 * The prompt passed in the ext configuration; the scanner shows it as its message.
	 */
	private static final String MESSAGE = "请拍摄银行卡正面";
	private SdkServerStub server;
	/**
	 * Every result broadcast on host.RESULT, in the order it arrived.
	 */
	private final List<APIInternelResult> results = new ArrayList<APIInternelResult>();
	private ShootCardActivity shoot;
	private Intent scanIntent;

	@Before
	public void setUp() throws Exception {
		install();
		// The switch offer waits 10 s. IDCard_ExplosurePercent is cleared, and only the glare test
		// sets it.
		SDKImpl.idcard_waiting_for_switch_to_baisc_quality = 10 * 1000;
		SDKImpl.IDCard_ExplosurePercent = null;
		server = SdkServerStub.start(0, "app1", "sec1");
		// The receiver is registered on the application for each test and collects the results
		// broadcast under the action the host passed.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				results.add((APIInternelResult) i.getSerializableExtra("result"));
			}
		}, new IntentFilter("host.RESULT"), Context.RECEIVER_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The host starts ShootCardActivity; it opens the scanner, which the test starts in turn. */
	private ScanCardActivity start(String type) {
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("custom_server", server.url());
		// With no type, no ext map goes into the configuration; the no-type test uses this to get
		// an internal error with no scanner started.
		if (type != null) {
			HashMap<String, Object> ext = new HashMap<String, Object>();
			ext.put("type", type);
			ext.put("message", MESSAGE);
			conf.put("ext", ext);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShootCardActivity.class)
				.putExtra("PARAM_Conf", conf).putExtra("PARAM_INPUT_auth_result_action", "host.RESULT")
				.putExtra("PARAM_INPUT_clientAppId", "app1").putExtra("PARAM_INPUT_clientAppSecret", "sec1")
				.putExtra("PARAM_INPUT_clientUserId", "u1");
		shoot = Robolectric.buildActivity(ShootCardActivity.class, i).setup().get();
		return scanner();
	}

	private ScanCardActivity scanner() {
		// Null when ShootCardActivity started nothing, as happens with no card type.
		scanIntent = shadowOf(shoot).getNextStartedActivity();
		if (scanIntent == null) {
			return null;
		}
		ScanCardActivity scan = Robolectric.buildActivity(ScanCardActivity.class, scanIntent).setup().get();
		surfaceReady(scan);
		return scan;
	}

	/** The scanner's result goes back to ShootCardActivity. */
	private void handBack(Activity scan) {
		assertTrue(scan.isFinishing());
		// The scanner's code and intent are passed to ShootCardActivity as its activity result,
		// and the short idle lets whatever that posts run.
		shadowOf(shoot).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle(10);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aConfirmedCardIsReturnedAndUploaded() throws Exception {
		ScanCardActivity scan = start("BANKCARD");
		assertEquals(ScanCardActivity.class.getName(), scanIntent.getComponent().getClassName());
		assertEquals(MESSAGE, text(scan, R.id.tvMessage));

		// The dialog's positive button reads confirm, and taking it finishes the scanner with the
		// card.
		assertEquals("确认", framesUntilDialog(scan, nv21(card(false, false, false))).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		handBack(scan);

		assertEquals(1, results.size());
		// Code 0, and data JSON whose filePath points to a decodable JPEG.
		assertEquals(0, results.get(0).getCode());
		File file = new File(new JSONObject(results.get(0).getData()).getString("filePath"));
		byte[] jpeg = Files.readAllBytes(file.toPath());
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		assertTrue(shoot.isFinishing());
		// The test sleeps without idling, so the upload reaches the stub server from another
		// thread; this polls up to 200 times for 50 ms, 10 s in all.
		for (int i = 0; i < 200 && server.requests("UPLOAD_IMG_V3").isEmpty(); i++) {
			Thread.sleep(50);
		}
		JSONObject upload = server.requests("UPLOAD_IMG_V3").get(0);
		assertEquals("u1", upload.getString("uid"));
		assertEquals("BANKCARD", upload.getJSONObject("body").getString("type"));
	}

	@Test
	public void retakeResumesScanning() throws Exception {
		ScanCardActivity scan = start("BANKCARD");
		byte[] frame = nv21(card(false, false, false));
		AlertDialog first = framesUntilDialog(scan, frame);
		// The negative button closes the dialog and scanning goes on; the next match opens a new
		// dialog.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(dialog());
		assertFalse(scan.isFinishing());

		assertNotSame(first, framesUntilDialog(scan, frame));
	}

	@Test
	public void backGivesTheCanceledResult() {
		ScanCardActivity scan = start("BANKCARD");
		Camera camera = scan.camera;
		// Back releases the camera and sets RESULT_CANCELED, which ShootCardActivity turns into
		// CODE_CANCELED.
		scan.onBackPressed();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		handBack(scan);
		assertEquals(APIInternelResultHelper.CODE_CANCELED, results.get(0).getCode());
		assertTrue(shoot.isFinishing());
	}

	@Test
	public void noCardTypeGivesAnInternalError() {
		// start returns null because no scanner was started, and CODE_INTERNEL_ERROR is broadcast
		// instead.
		assertNull(start(null));
		idle(10);
		assertEquals(APIInternelResultHelper.CODE_INTERNEL_ERROR, results.get(0).getCode());
		assertTrue(shoot.isFinishing());
	}

	@Test
	public void theSwitchAnswerReopensTheScanner() {
		ScanCardActivity scan = start("BANKCARD");
		View tvSwitch = scan.findViewById(R.id.tvSwitch);
		// With the 10 s wait set in setUp, the switch link is hidden at 9 s and shown by 15 s.
		idle(9000);
		assertEquals(View.GONE, tvSwitch.getVisibility());
		idle(6000);
		assertEquals(View.VISIBLE, tvSwitch.getVisibility());
		tvSwitch.performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(scan).getResultIntent().getBooleanExtra("PARAM_RETRY", false));
		handBack(scan);

		// The retry result makes ShootCardActivity start a new scanner with the same PARAM_TYPE
		// and message, and broadcast nothing.
		ScanCardActivity again = scanner();
		assertNotNull(again);
		assertEquals("BANKCARD", scanIntent.getStringExtra("PARAM_TYPE"));
		assertEquals(MESSAGE, text(again, R.id.tvMessage));
		assertFalse(shoot.isFinishing());
		assertTrue(results.isEmpty());
	}

	// The rules the scanner rests on.

	@Test
	public void onlyASharpCardInTheFrameIsTaken() throws Exception {
		ScanCardActivity scan = start("BANKCARD");
		// 21 frames of card(false, false, true) bring no dialog and a request for good light,
		// which goes back to MESSAGE 2 s later. A blank bitmap is refused the same way, and
		// card(false, false, false) is taken.
		frames(scan, nv21(card(false, false, true)), 21);
		assertNull(dialog());
		assertEquals("请确保在光线良好的情况下拍摄", text(scan, R.id.tvMessage));
		idle(2000);
		assertEquals(MESSAGE, text(scan, R.id.tvMessage));

		frames(scan, nv21(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)), 21);
		assertNull(dialog());
		assertEquals("请确保在光线良好的情况下拍摄", text(scan, R.id.tvMessage));

		assertNotNull(framesUntilDialog(scan, nv21(card(false, false, false))));
	}

	@Test
	public void glareIsCheckedOnEveryOtherFrame() throws Exception {
		ScanCardActivity scan = start("BANKCARD");
		SDKImpl.IDCard_ExplosurePercent = 20.0;
		byte[] glare = nv21(card(false, true, false));
		// The first glare frame gets the reflection warning, and three more still bring no dialog.
		frames(scan, glare, 1);
		assertEquals("有点反光，请调整拍摄角度...", text(scan, R.id.tvMessage));
		frames(scan, glare, 3);
		assertNull(dialog());
		// The frames between pass unchecked, so this card of fair quality is found there and
		// taken once idcard_keepchecking_duration has passed.
		assertNotNull(framesUntilDialog(scan, glare));
	}

	@Test
	public void aTapFocusesThatPlaceOfTheTurnedSensorWithinItsRange() {
		ScanCardActivity scan = start("BANKCARD");
		idle(10);
		Camera.Parameters p = scan.camera.getParameters();
		// Allowing one focus area lets the tap set one.
		shadowOf(p).setMaxNumFocusAreas(1);
		scan.camera.setParameters(p);
		// the portrait screen's bottom right corner is the top right of the sensor, turned 90 degrees
		scan.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 719, 1279, 0));
		// The focus area is 300 units on each side and sits in the corner of the -1000 to 1000
		// range, inside its bounds.
		assertEquals(new Rect(700, -1000, 1000, -700), scan.camera.getParameters().getFocusAreas().get(0).rect);
	}

	@Test
	public void previewSizeAndValidAreaFollowTheScreen() {
		ScanCardActivity scan = start("BANKCARD");
		Camera.Size preview = scan.camera.getParameters().getPreviewSize();
		assertEquals(640, preview.width);
		assertEquals(480, preview.height);
		// Preview 640 by 480 and picture width 800 for this screen. The valid area from 169 to 471
		// is 302 wide and centred on the preview's middle column, 320.
		assertEquals(800, scan.camera.getParameters().getPictureSize().width);
		// The card's band across the portrait screen: full preview height, card-shaped.
		assertEquals(new Rect(169, 0, 471, 480), scan.getValidArea());
	}
}
