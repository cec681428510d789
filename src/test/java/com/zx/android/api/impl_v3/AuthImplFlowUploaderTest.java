/*
 * Tests the upload queue of AuthImplFlowUploader against the server from SdkServerTestBase. Files
 * are queued with add calls and blockUntilFinished drains them. Listeners note each upload's file
 * name and thread to check order and which thread sent it. Hand-held ID capture is switched on
 * before each test and off after, because the flag is static and shared across the process.
 */
package com.zx.android.api.impl_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zx.android.api.impl_v3.api.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServerStub;

/** The upload queue against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthImplFlowUploaderTest extends SdkServerTestBase {
	/**
	 * Filled from upload threads, so writes and reads go under the lock on sent.
	 */
	private final List<String> sent = new ArrayList<String>();
	private final List<Thread> threads = new ArrayList<Thread>();

	@Before
	public void countHandhold() {
		SDKImpl.use_handHoldIDCard = true;
	}

	@After
	public void resetHandhold() {
		SDKImpl.use_handHoldIDCard = false;
	}

	private AuthImplFlowUploader up() {
		return (AuthImplFlowUploader) helper.getUploader();
	}

	/** Notes each upload the server took: its file name and the thread it ran on. */
	private IUploader.UploadByFileListener note() {
		// Only uploads that got a non-empty id are noted, so attempts made while the server is
		// down leave no entry.
		return (file, id, holder) -> {
			if (id != null && !id.isEmpty()) {
				synchronized (sent) {
					sent.add(file.getName());
					threads.add(Thread.currentThread());
				}
			}
		};
	}

	/** Queues ID front and back, face, speech video and hand-held face, each with its listener. */
	private void addAll(IUploader.UploadByFileListener... l) throws Exception {
		// The listeners are taken by position, so callers must pass five of them.
		up().addIDCardImg(file("front.jpg"), null, true, true, false, l[0]);
		up().addIDCardImg(file("back.jpg"), null, false, true, false, l[1]);
		up().addFace(file("face.jpg"), l[2]);
		up().addSpeechVideo(video(), "h264", DCAPTCHA.create(), new int[] {40}, l[3]);
		up().addHandholdIdcarFace(file("hand.jpg"), new JSONObject(), l[4]);
	}

	@Test
	public void sendsQueuedUploadsInOrder() throws Exception {
		IUploader.UploadByFileListener l = note();
		addAll(l, l, l, l, l);
		// True means the queue drained with every upload done.
		assertTrue(up().blockUntilFinished());
		assertEquals(Arrays.asList("front.jpg", "back.jpg", "face.jpg", "speech.mp4", "hand.jpg"), sent);
		assertEquals("IF", body("UPLOAD_IMG_V3", 0).optString("type"));
		// Video goes to UPLOAD_VIDEO_V3, so position 3 of the image uploads is the hand-held face,
		// type IFC.
		assertEquals("IFC", body("UPLOAD_IMG_V3", 3).optString("type"));
		assertEquals("SPEECH", body("UPLOAD_VIDEO_V3", 0).optString("type"));
	}

	@Test
	public void failedUploadStaysAtHead_blockUntilFinishedDrainsOnCallersThread() throws Exception {
		// The port is kept so the restarted server answers on the same URL the uploader holds.
		int port = server.getPort();
		server.stop();
		up().addIDCardImg(file("front.jpg"), null, true, true, false, note());
		up().addIDCardImg(file("back.jpg"), null, false, true, false, note());
		// With the server down the drain returns false; the front file stays at the head and the
		// back stays behind it.
		assertFalse(up().blockUntilFinished());
		server = SdkServerStub.start(port, APP_ID, SECRET);
		assertTrue(up().blockUntilFinished());
		assertEquals(Arrays.asList("front.jpg", "back.jpg"), sent);
		// Both uploads ran on the test's own thread, the one that called blockUntilFinished.
		assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), threads);
	}

	@Test
	public void updateMode_sendsUpdateTypes() throws Exception {
		register(UID, BAD_NUMBER);
		// false selects update mode, so the registered member's front and video go out as UPDATE
		// requests.
		up().setCreateOrUpdateMode(false);
		up().addIDCardImg(file("front.jpg"), null, true, true, false, null);
		up().addSpeechVideo(video(), "h264", DCAPTCHA.create(), null, null);
		assertTrue(up().blockUntilFinished());
		assertEquals(1, server.requests("UPDATE_IMG_V3").size());
		assertEquals(1, server.requests("UPDATE_VIDEO_V3").size());
		assertEquals(3, server.requests("UPLOAD_IMG_V3").size());
	}

	@Test
	public void updateModeWhileTheWorkerUploads_eachActionGoesOnce() throws Exception {
		register(UID, BAD_NUMBER);
		CountDownLatch uploading = new CountDownLatch(1), go = new CountDownLatch(1);
		IUploader.UploadByFileListener l = note();
		// The front's listener notes the upload, then parks the worker on go, so the mode switch
		// below happens while the worker is mid-queue.
		up().addIDCardImg(file("front.jpg"), null, true, true, false, (f, id, h) -> {
			l.onUploaded(f, id, h);
			if (uploading.getCount() > 0) {
				uploading.countDown();
				try {
					go.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		up().addIDCardImg(file("back.jpg"), null, false, true, false, l);
		assertTrue(uploading.await(10, TimeUnit.SECONDS));
		Thread center = new Thread(() -> up().setCreateOrUpdateMode(false));
		center.start();
		// Gives the switching thread time to begin before the worker is released.
		Thread.sleep(300);
		go.countDown();
		center.join(10000);
		assertTrue(up().blockUntilFinished());
		assertEquals(Arrays.asList("front.jpg", "back.jpg"), sent);
		// Each file is noted once, and only one UPDATE_IMG_V3 goes out despite the switch during
		// the upload.
		assertEquals(1, server.requests("UPDATE_IMG_V3").size());
	}

	@Test
	public void restoresIdsSavedByLocalSavedIdsHelper() throws Exception {
		LocalSavedIdsHelper ids = helper.getLocalSavedIdsHelper();
		// Slots 0 to 4 of the local saved ids record the five uploads' ids as they finish.
		addAll(ids.createUploadListener(0), ids.createUploadListener(1), ids.createUploadListener(2),
				ids.createUploadListener(3), ids.createUploadListener(4));
		assertTrue(up().blockUntilFinished());
		String front = up().getIdcardFrontImgId(), speech = up().getSpeechVideoId();
		up().cancel();
		// a later run for the same user
		op = init(server.url(), APP_ID, SECRET);
		// Restoring from the saved ids gives back the ids from the first run, including the
		// hand-held request flag.
		up().tryRestoreByLocalSavedIDs(helper.getLocalSavedIdsHelper());
		assertEquals(front, up().getIdcardFrontImgId());
		assertEquals(speech, up().getSpeechVideoId());
		assertTrue(up().isHandholdIdcardFaceRequested());
		String[] imgIds = {up().getIdcardFrontImgId(), up().getIdcardBackImgId(), up().getFaceImgId()};
		// A REGISTER built only from restored ids gets a reply from the server.
		assertNotNull(op.REGISTER(UID, null, "张三", GOOD_NUMBER, imgIds, speech, false, DeviceInfo.gen(activity)));
	}
}
