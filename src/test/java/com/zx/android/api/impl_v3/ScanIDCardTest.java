/*
 * Starts the ID card scanner for the front or back side against an initialised AuthImplHelper and
 * feeds it NV21 frames of drawn cards through the CameraDevice helpers. setUp runs init before
 * each scanner is built, and scan then readies the preview surface so frames can be delivered.
 * Results are read from the finishing activity's result intent and from the helper's stat data.
 */
package com.zx.android.api.impl_v3;

import static com.zx.android.api.impl_v3.CameraDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ID card scanner, started for one side as the auth flow starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraDevice.SCREEN)
public class ScanIDCardTest {

	@Before
	public void setUp() {
		install();
		// The switch offer waits 10 s, which theSwitchOfferReturnsRetry relies on. The custom
		// server is a local address, and no stub server is started in this class.
		SDKImpl.idcard_waiting_for_switch_to_baisc_quality = 10 * 1000;
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("custom_server", "http://127.0.0.1:1");
		Activity flow = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(AuthImplHelper.getInstance().init(flow, "host.RESULT", "app1", "sec1", "u1", conf, false));
	}

	private static ScanIDCardActivity scan(boolean front) {
		// PARAM_FRONTORBACK set to true asks for the front side.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanIDCardActivity.class)
				.putExtra("PARAM_FRONTORBACK", front);
		ScanIDCardActivity a = Robolectric.buildActivity(ScanIDCardActivity.class, i).setup().get();
		surfaceReady(a);
		return a;
	}

	@Test
	public void theFrontSideTakesACardWithAFace() throws Exception {
		ScanIDCardActivity a = scan(true);
		// Frames of a card with a face are fed until the confirm dialog appears; its positive
		// button takes the card.
		framesUntilDialog(a, nv21(card(true, false, false)));
		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// Both the processed and the raw image are written, as front_idcard.jpg and
		// front_idcard_raw.jpg, and each decodes as a bitmap.
		for (String key : new String[] {"PARAM_FILEPATH", "PARAM_RAW_FILEPATH"}) {
			String path = result.getStringExtra(key);
			assertTrue(path.endsWith(key.contains("RAW") ? "front_idcard_raw.jpg" : "front_idcard.jpg"));
			byte[] jpeg = Files.readAllBytes(new File(path).toPath());
			assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		}
		assertTrue(AuthImplHelper.getInstance().getStatData().idcardFrontQuality > SDKImpl.idcard_qualityV2_min);
	}

	@Test
	public void theBackSideRejectsACardWithAFace() throws Exception {
		ScanIDCardActivity a = scan(false);
		// Fifty frames of a card with a face bring no dialog on the back side, while a card
		// without a face does.
		frames(a, nv21(card(true, false, false)), 50);
		assertNull(dialog());
		assertFalse(a.isFinishing());

		assertNotNull(framesUntilDialog(a, nv21(card(false, false, false))));
	}

	@Test
	public void theSwitchOfferReturnsRetry() {
		ScanIDCardActivity a = scan(true);
		View tvSwitch = a.findViewById(R.id.tvSwitch);
		// With the 10 s wait, the switch link is still hidden at 9 s and shown by 15 s.
		idle(9000);
		assertEquals(View.GONE, tvSwitch.getVisibility());
		idle(6000);
		assertEquals(View.VISIBLE, tvSwitch.getVisibility());
		tvSwitch.performClick();
		// The dialog's positive button reads switch; taking it ends with RESULT_OK and PARAM_RETRY
		// set.
		assertEquals("切换", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("PARAM_RETRY", false));
	}

	@Test
	public void cancelIsRecordedAndEndsCanceled() {
		ScanIDCardActivity a = scan(false);
		// The camera is kept before the click so its release can be checked after the cancel.
		Camera camera = a.camera;
		a.findViewById(R.id.tvCancel).performClick();

		assertTrue(AuthImplHelper.getInstance().getStatData().idcardBackCanceled);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
