/*
 * Drives the liveness screen through Robolectric from the host's start to its result. A face step
 * is fed camera frames built from drawn pictures, then a speech step has the test hold the capture
 * button, read the code characters as they appear and let go. The Mic shadow supplies microphone
 * amplitudes from a function of the reading index. Each test may change the static SDKImpl
 * thresholds, which are put back afterwards. The looper clock is advanced with idle so the
 * screen's timed steps run. speak only works after passFaceStep, since the capture button shows
 * once the face is taken, and results are checked on the result intent and on the stub server's
 * upload requests.
 */
package com.zx.android.api.impl_v3;

import static com.zx.android.api.impl_v3.CameraDevice.frames;
import static com.zx.android.api.impl_v3.CameraDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.impl_v3.utils.FaceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The liveness screen as the auth flow opens it, on the front camera. The screen times its
 * loudness readings, recordings and light windows by System.currentTimeMillis, so its package is
 * instrumented to put that on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraDevice.SCREEN, shadows = LivenessBodyCheckActivityTest.Mic.class, instrumentedPackages = "com.zx.android.api.impl_v3")
public class LivenessBodyCheckActivityTest extends SdkServerTestBase {
	/** The device's microphone: the loudness of each reading, as the user's voice gives it. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Maps the index of each amplitude reading to the amplitude returned. It is static, so
		 * setUp resets it to LIVELY before each test, and a test may swap it part-way through.
		 */
		static IntUnaryOperator voice;
		/**
		 * Counts the readings taken so far. It is reset to 0 in setUp, and again whenever a test
		 * wants its new voice function to start from its first reading.
		 */
		static int reading;

		@Implementation
		protected int getMaxAmplitude() {
			// Post-increment: the first reading asks voice for index 0, so with LIVELY the
			// readings go 30000, 1000, 30000 and so on.
			return voice.applyAsInt(reading++);
		}
	}

	/** A lively voice: readings swing between about 60 and 90 dB. */
	static final IntUnaryOperator LIVELY = i -> i % 2 == 0 ? 30000 : 1000;

	/**
	 * The screen under test, built in open from the intent the host started.
	 */
	private LivenessBodyCheckActivity act;
	/**
	 * A snapshot of the static SDKImpl settings that tests change, taken each time JUnit creates
	 * the instance for a test. restore writes them back by the same indices, so the order here and
	 * the casts there must agree.
	 */
	private Object[] saved = {SDKImpl.use_handHoldIDCard, SDKImpl.FACE_Brightness, SDKImpl.envLightValue_min,
			SDKImpl.authRecordMaxDBUnderLine};

	@Before
	public void setUp() {
		// Registers the front camera as camera 1, mounted at 270 degrees as frame assumes, and
		// gives the mic a lively voice from its first reading.
		CameraDevice.install();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		Mic.voice = LIVELY;
		Mic.reading = 0;
	}

	@After
	public void restore() {
		// Runs after every test, so a threshold changed through these static fields does not carry
		// into the next test.
		SDKImpl.use_handHoldIDCard = (Boolean) saved[0];
		SDKImpl.FACE_Brightness = (Integer) saved[1];
		SDKImpl.envLightValue_min = (Double) saved[2];
		SDKImpl.authRecordMaxDBUnderLine = (Integer) saved[3];
	}

	/** The host opens the screen; its surface comes up and the greeting plays out. */
	private void open() {
		// The screen is opened through its static open with the host and the argument 100, as a
		// start for result. Nothing launches started activities here, so the test builds the
		// screen itself from the recorded intent.
		DLBasePluginActivity host = Robolectric.buildActivity(DLBasePluginActivity.class).setup().get();
		LivenessBodyCheckActivity.open(host, 100);
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		act = Robolectric.buildActivity(LivenessBodyCheckActivity.class, intent).setup().get();
		CameraDevice.surfaceReady(act);
		// Advances the looper clock so the greeting's delayed steps have run before any frame is
		// fed.
		idle(400);
	}

	/** A picture of the upright view: a blue wall, and a skin-toned oval {cx, cy, w, h} per face. */
	static Bitmap picture(int wall, float[]... faces) {
		// The picture is 480 by 640, portrait. Each face {cx, cy, w, h} becomes the oval in the
		// box from (cx - w/2, cy - h/2) to (cx + w/2, cy + h/2); CENTRED gives the box (120, 100)
		// to (360, 400).
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(wall);
		Paint p = new Paint();
		p.setColor(Color.rgb(224, 172, 140));
		for (float[] f : faces) {
			c.drawOval(new RectF(f[0] - f[2] / 2, f[1] - f[3] / 2, f[0] + f[2] / 2, f[1] + f[3] / 2), p);
		}
		return b;
	}

	static final int WALL = Color.rgb(70, 100, 160);
	/**
	 * A face 240 wide and 300 high, centred at (240, 250), a little above the picture's middle row
	 * of 320; the face step accepts it.
	 */
	static final float[] CENTRED = {240, 250, 240, 300};

	/** The NV21 frame the front camera (mounted 270 degrees) gives of an upright picture. */
	static byte[] frame(Bitmap upright) {
		// A 180 degree turn keeps the 480 by 640 size, so the frame has the picture's dimensions.
		Matrix m = new Matrix();
		m.postRotate(180);
		return CameraDevice.nv21(Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true));
	}

	private String message() {
		return ((TextView) act.findViewById(R.id.tvMessage)).getText().toString();
	}

	/**
	 * The files the screen writes or is expected to leave, such as face_full.jpg and 0.mp4, are in
	 * the helper's work home.
	 */
	private File work(String name) {
		return new File(helper.getWorkHome(), name);
	}

	private void touch(int action) {
		// A single touch event at (10, 10) on the capture button; ACTION_DOWN holds the mic and
		// ACTION_UP lets it go.
		act.findViewById(R.id.btCapture).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/**
	 * The recorder leaves the video file with its metadata, and the picture seen in each second
	 * of it, as the device would.
	 */
	private void recorded(Bitmap seen) throws Exception {
		// The name 0.mp4 in the work home is the path the result intent is expected to carry. A
		// few header bytes are written so the file exists and is not empty.
		File f = work("0.mp4");
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		}
		String path = f.getAbsolutePath();
		// The metadata is keyed by the path: a video 6000 ms long and 320 by 240.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// Adds one frame per second at 0 to 5 seconds, given in microseconds, so each of the six
		// seconds shows seen.
		for (long s = 0; s < 6; s++) {
			ShadowMediaMetadataRetriever.addFrame(path, s * 1000000, seen);
		}
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Each turn sleeps 10 ms of real time, letting background threads move on, and idles 10 ms
		// of looper time so posted work is handled. After 1000 turns, about 10 s, the final assert
		// fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The face step: the third frame of a centred face has it taken; the mic is then offered. */
	private void passFaceStep() throws Exception {
		// Two frames of a centred face leave no face file; the third writes face_full.jpg.
		byte[] face = frame(picture(WALL, CENTRED));
		frames(act, face, 2);
		assertFalse(work("face_full.jpg").exists());
		frames(act, face, 1);
		assertTrue(work("face_full.jpg").exists());
		// After the capture, 600 ms of looper time brings up the capture button for the speech
		// step.
		idle(600);
		assertEquals(View.VISIBLE, act.findViewById(R.id.btCapture).getVisibility());
	}

	/** The character shown at place i of the code, "-" before its turn or with no code shown. */
	private String shown(int i) {
		LinearLayout numbers = (LinearLayout) act.findViewById(R.id.layout_numbers_container);
		// Returns "-" both when the code container is hidden and when it has fewer than i + 1
		// children, so a place not yet reached reads the same as no code.
		return numbers.getVisibility() != View.VISIBLE || numbers.getChildCount() <= i ? "-"
				: ((TextView) numbers.getChildAt(i)).getText().toString();
	}

	/** Waits until the code's character at place i shows, while the later ones do not yet. */
	private String awaitShown(int i) {
		// Polls up to 30 times for 100 ms, 3 s of looper time in all, for place i to fill.
		// Checking that place i + 1 is still "-" shows the characters come one at a time.
		for (int t = 0; t < 30 && "-".equals(shown(i)); t++) {
			idle(100);
		}
		assertNotEquals("-", shown(i));
		assertEquals("-", shown(i + 1));
		return shown(i);
	}

	/**
	 * Holds the mic while the code shows, one character after another, reads them, and lets go
	 * after the last one has had its time. The device leaves a video of seen (none when null).
	 */
	private String speak(Bitmap seen) throws Exception {
		// The video is registered after the press, while the screen is recording.
		touch(MotionEvent.ACTION_DOWN);
		if (seen != null) {
			recorded(seen);
		}
		StringBuilder code = new StringBuilder();
		// The code has four characters, and each is read as soon as it appears, before the next
		// one does.
		for (int i = 0; i < 4; i++) {
			code.append(awaitShown(i));
		}
		// After the fourth character, 1600 ms more pass so it gets its full time before the
		// release. Letting go earlier is a failed try, as the second test shows.
		idle(1600);
		touch(MotionEvent.ACTION_UP);
		return code.toString();
	}

	@Test
	public void wholeCheckTakesTheFaceThenTheSpokenCodeOnVideo() throws Exception {
		open();
		// The greeting asks the user to look at the centre of the screen.
		assertEquals("请注视屏幕中央:)", message());
		passFaceStep();
		AuthImplFlowUploader uploader = (AuthImplFlowUploader) helper.getUploader();
		// The face image upload is asked for as soon as the face is taken, before the speech step.
		assertTrue(uploader.isFaceImgRequested());
		// The prompt now asks the user to hold the mic and read out the characters shown.
		assertEquals("请按住话筒然后念出屏幕中的汉字", message());

		String code = speak(picture(WALL, CENTRED));
		// Finishing can take more than one looper pass, so until keeps sleeping and idling until
		// it happens.
		until(() -> act.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		Intent data = shadowOf(act).getResultIntent();
		assertEquals(work("face_full.jpg").getAbsolutePath(), data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_FACE_FILEPATH));
		assertEquals(work("0.mp4").getAbsolutePath(), data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_VIDEO_FILEPATH));
		// The spoken code is followed by a colon and one value of 1500 per character, four in all.
		assertEquals(code + ":1500,1500,1500,1500", data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_DCAPTCHA));
		int[] dbs = data.getIntArrayExtra(LivenessBodyCheckActivityHelper.PARAM_DBS);
		// At least 30 loudness readings for each of the four characters.
		assertTrue(dbs.length >= 4 * 30);
		// The first two readings are LIVELY's amplitudes 30000 and 1000, expected here as 89 and
		// 60.
		assertEquals(89, dbs[0]);
		assertEquals(60, dbs[1]);

		// blockUntilFinished waits for the uploads. The face image goes up as type FM, and the
		// video as type SPEECH with the spoken code as vcode.
		assertTrue(uploader.blockUntilFinished());
		assertEquals("FM", body("UPLOAD_IMG_V3", 0).getString("type"));
		JSONObject video = body("UPLOAD_VIDEO_V3", 0);
		assertEquals(code, video.getString("vcode"));
		assertEquals("SPEECH", video.getString("type"));
	}

	@Test
	public void aFailedTryAsksAgainAndAMissingVideoEndsWithoutIt() throws Exception {
		open();
		passFaceStep();
		// Letting go after only the first character is a failed try: 2 s later the screen asks the
		// user to read to the end before letting go.
		touch(MotionEvent.ACTION_DOWN);
		awaitShown(0);
		touch(MotionEvent.ACTION_UP);
		idle(2000);
		assertEquals("念完才能松开,再来一次吧:)", message());

		// A video of the wall with no face in it is refused, with a request to look at the centre
		// and read again.
		speak(picture(WALL));
		until(() -> "请确保注视屏幕中央,再念一次吧:)".equals(message()));

		// When the recorder leaves no video, the check still ends with RESULT_OK and the face
		// path, but with no video path.
		speak(null);
		until(() -> act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		Intent data = shadowOf(act).getResultIntent();
		assertNotNull(data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_FACE_FILEPATH));
		assertFalse(data.hasExtra(LivenessBodyCheckActivityHelper.PARAM_VIDEO_FILEPATH));
		// The default is true, so false here means the extra was set to false.
		assertFalse(data.getBooleanExtra(LivenessBodyCheckActivityHelper.PARAM_MAYBE_USER_FORBIDDEN_RECODER, true));
		assertFalse(((AuthImplFlowUploader) helper.getUploader()).isSpeechVideoRequested());
	}

	@Test
	public void handHeldIDCardModeGuidesFirstThenWantsBothFacesInPlace() throws Exception {
		SDKImpl.use_handHoldIDCard = true;
		// The card is a second, smaller skin-toned oval below and to the right of the face; this
		// is where the screen accepts it later in the test.
		float[] card = {330, 500, 90, 110};
		open();
		// In this mode a guide dialog opens first, and frames fed while it shows take no face.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		frames(act, frame(picture(WALL, CENTRED, card)), 3);
		assertFalse(work("face_full.jpg").exists());

		guide.findViewById(R.id.btOk).performClick();
		idle(400);
		assertFalse(guide.isShowing());
		// After OK the card mask shows and the prompt asks the user to hold the ID card and look
		// at the centre.
		assertEquals(View.VISIBLE, act.findViewById(R.id.ivIDCardMask).getVisibility());
		assertEquals("请手持身份证并注视屏幕中央:)", message());
		// The face alone is not taken. An oval at (410, 330), higher than the card's 500, gets a
		// request to lower the card.
		frames(act, frame(picture(WALL, CENTRED)), 3);
		assertFalse(work("face_full.jpg").exists());
		frames(act, frame(picture(WALL, CENTRED, new float[] {410, 330, 80, 100})), 1);
		assertEquals("请把证件放下一点。", message());

		frames(act, frame(picture(WALL, CENTRED, card)), 3);
		// Face and card in place for three frames take the face. Once the speech step opens, a
		// toast says the card need not be held while reading.
		assertTrue(work("face_full.jpg").exists());
		idle(600);
		assertEquals("念汉字时可以不用手持身份证。", ShadowToast.getTextOfLatestToast());
		assertEquals("请按住话筒然后念出屏幕中的汉字", message());
	}

	@Test
	public void aFaceOutOfPlaceOrDistanceIsToldWhichWayToMove() throws Exception {
		open();
		// Each case puts a 160 by 200 face at (x, y). Left of centre at x 90 is told to move
		// right, x 390 to move left, high at y 80 to move the phone up, and low at y 500 to move
		// the phone down.
		String[][] cases = {{"90", "250", "请朝右一点:)"}, {"390", "250", "请朝左一点:)"}, {"240", "80", "请把手机上移一点:)"},
				{"240", "500", "请把手机下移一点:)"}};
		for (String[] c : cases) {
			frames(act, frame(picture(WALL, new float[] {Float.parseFloat(c[0]), Float.parseFloat(c[1]), 160, 200})), 1);
			assertEquals(c[2], message());
		}
		// With no face in view, the prompt goes back to asking the user to look at the centre.
		frames(act, frame(picture(WALL)), 1);
		assertEquals("请注视屏幕中央:)", message());
		assertFalse(work("face_full.jpg").exists());

		StringBuffer far = new StringBuffer(), near = new StringBuffer(), fine = new StringBuffer();
		// detectFace, given the upright picture, returns null and writes its reason into the
		// buffer. A 150 by 190 face is too far and 400 by 500 too near, while CENTRED gives a face
		// and leaves the buffer empty.
		assertNull(FaceUtils.detectFace(act, picture(WALL, new float[] {240, 250, 150, 190}), null, far, false));
		assertEquals("您离摄像头太远了，请稍稍隔近一点。", far.toString());
		assertNull(FaceUtils.detectFace(act, picture(WALL, new float[] {240, 300, 400, 500}), null, near, false));
		assertEquals("您离摄像头太近了，请稍稍隔远一点。", near.toString());
		assertNotNull(FaceUtils.detectFace(act, picture(WALL, CENTRED), null, fine, false));
		assertEquals("", fine.toString());
	}

	@Test
	public void faceBrightnessTurnsAwayDarkFacesAndDarkVideos() throws Exception {
		// At a brightness threshold of 200 the centred face counts as too dark and is not taken;
		// 60 lets it pass.
		SDKImpl.FACE_Brightness = 200;
		open();
		frames(act, frame(picture(WALL, CENTRED)), 3);
		assertEquals("您的拍摄环境光线太暗了,换个地方试一下?", message());
		assertFalse(work("face_full.jpg").exists());

		SDKImpl.FACE_Brightness = 60;
		passFaceStep();
		// A video of a dark wall is refused, with a request to read again in good light.
		speak(picture(Color.rgb(20, 20, 30)));
		until(() -> "请在光线良好的环境下操作，再念一次吧:)".equals(message()));
	}

	@Test
	public void aDimRoomIsToldToFindLightBeforeTheFaceIsLookedFor() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(light);
		SDKImpl.envLightValue_min = 50;
		init(server.url(), APP_ID, SECRET);
		open();
		// At 10 lux the screen asks for better light and takes no face, even though the face is
		// centred; at 300 the face step passes.
		lux(sm, light, 10);
		frames(act, frame(picture(WALL, CENTRED)), 3);
		assertEquals("请在光线良好的环境下进行操作", message());
		assertFalse(work("face_full.jpg").exists());

		lux(sm, light, 300);
		passFaceStep();
	}

	/** The light sensor reads lux for a little over a second. */
	private static void lux(SensorManager sm, Sensor light, float lux) {
		// Three events 600 ms of looper time apart; the idle after the last one makes 1.8 s in
		// all.
		for (int i = 0; i < 3; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build());
			idle(600);
		}
	}

	@Test
	public void eachCharactersPartOfTheVoiceMustBeLoudAndLively() throws Exception {
		SDKImpl.authRecordMaxDBUnderLine = 70;
		open();
		passFaceStep();
		// Readings 90 to 119, a run of 30, come out at amplitude 100, so one stretch of the speech
		// is too quiet and the try is refused as not loud enough.
		Mic.voice = i -> i >= 90 && i < 120 ? 100 : LIVELY.applyAsInt(i);
		speak(picture(WALL, CENTRED));
		assertEquals("请再大声点，再来一次吧:)", message());

		// A voice held steady between 20000 and 18000 is loud throughout yet is still refused.
		// reading is reset so the new function starts at index 0.
		Mic.voice = i -> i % 2 == 0 ? 20000 : 18000;
		Mic.reading = 0;
		speak(picture(WALL, CENTRED));
		assertEquals("请再大声点，再来一次吧:)", message());

		// The lively voice, from its first reading, passes, and the result carries a video path.
		Mic.voice = LIVELY;
		Mic.reading = 0;
		speak(picture(WALL, CENTRED));
		until(() -> act.isFinishing());
		assertNotNull(shadowOf(act).getResultIntent().getStringExtra(LivenessBodyCheckActivityHelper.PARAM_VIDEO_FILEPATH));
	}
}
