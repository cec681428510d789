package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import com.zx.android.api.impl_v3.api.APIOperator;
import com.zx.android.api.impl_v3.api.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import sdkserver.SdkServerStub;

/** Starts the SDK server stand-in on a free port and inits AuthImplHelper against it, as the host does. */
public abstract class SdkServerTestBase {
	static final String APP_ID = "app1", SECRET = "secret1", UID = "user1";
	static final String GOOD_NUMBER = "11010519491231002X", BAD_NUMBER = "110105194912310021";
	protected final AuthImplHelper helper = AuthImplHelper.getInstance();
	protected SdkServerStub server;
	protected Activity activity;
	protected APIOperator op;

	@Before
	public void startServer() throws IOException {
		server = SdkServerStub.start(0, APP_ID, SECRET);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		op = init(server.url(), APP_ID, SECRET);
	}

	@After
	public void stopServer() {
		((AuthImplFlowUploader) helper.getUploader()).cancel();
		helper.destroy();
		server.stop();
	}

	APIOperator init(String url, String appId, String secret) {
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("custom_server", url);
		helper.init(activity, "test.auth.result", appId, secret, UID, conf, true);
		return helper.getApiOperator();
	}

	File file(String name) throws IOException {
		File f = new File(activity.getCacheDir(), name);
		Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A recorded video whose metadata the device's retriever reports. */
	File video() throws IOException {
		File f = file("speech.mp4");
		DataSource ds = DataSource.toDataSource(f.getAbsolutePath());
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "12999");
		return f;
	}

	String uploadImg(String uid, String type) {
		return op.UPLOAD_IMG(uid, "aW1n", null, type, null, true, true, false, null, true);
	}

	/** Uploads ID front and back, face and a speech video for uid, then registers them. */
	JSONObject register(String uid, String number) throws IOException {
		String videoId = op.UPLOAD_VIDEO(uid, "SPEECH", video().getAbsolutePath(), "h264", DCAPTCHA.create(), null, new int[] {40}, true);
		String[] imgIds = {uploadImg(uid, "IF"), uploadImg(uid, "IB"), uploadImg(uid, "FM")};
		return op.REGISTER(uid, "13800000000", "张三", number, imgIds, videoId, false, DeviceInfo.gen(activity));
	}

	/** The requests of that type once at least n arrived (background senders), or after 5 s. */
	List<JSONObject> awaitRequests(String type, int n) throws InterruptedException {
		List<JSONObject> r = server.requests(type);
		for (int i = 0; i < 100 && r.size() < n; i++) {
			Thread.sleep(50);
			r = server.requests(type);
		}
		return r;
	}

	/** The body of the i-th request of that type the server received. */
	JSONObject body(String type, int i) {
		return server.requests(type).get(i).optJSONObject("body");
	}
}
