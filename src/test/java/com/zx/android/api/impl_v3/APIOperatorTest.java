/*
 * Tests drive APIOperator against the local HTTP server that SdkServerTestBase provides, then
 * check both what the server recorded (server.requests, body) and what the operator reports (its
 * return value, getLastestErrorCode and getLastestErrorMessage). Most tests first call register so
 * that later calls find a member for UID. State is shared across steps through op, helper and
 * server, and a call to init returns a fresh operator; canned servers answer every call with fixed
 * text so that client-side error handling can be tested.
 */
package com.zx.android.api.impl_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zx.android.api.data.MemberDetail;
import com.zx.android.api.impl_v3.api.APIImpl;
import com.zx.android.api.impl_v3.api.APIOperator;
import com.zx.android.api.impl_v3.api.DeviceInfo;
import com.zx.android.api.impl_v3.api.IDCardOCRResultHelper;
import com.zx.android.api.impl_v3.api.InitData;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every API call of APIOperator against the SDK server stand-in, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class APIOperatorTest extends SdkServerTestBase {

	/**
	 * Sends a new MEMBER_DETAIL request on each call, so the result reflects any change made
	 * earlier in the same test.
	 */
	private MemberDetail detail() {
		return MemberDetail.parse(UID, op.MEMBER_DETAIL(UID));
	}

	@Test
	public void initNewUid_sessionIdReachesLaterCalls() {
		// A UID nobody has registered makes INIT report that the uid does not exist and return no
		// member detail; once the InitData is set on helper, the first MEMBER_STATUS_V3 request is
		// expected to carry its sessionId.
		InitData d = op.INIT(UID, "13800000000", DeviceInfo.gen(activity));
		assertFalse(d.isUidExist());
		assertNull(d.getMd());
		helper.setInitData(d);
		op.MEMBER_STATUS(UID);
		assertEquals(d.getSessionId(), server.requests("MEMBER_STATUS_V3").get(0).optString("sessionId"));
	}

	@Test
	public void initRegisteredUid_fillsMemberDetail() throws Exception {
		// After a register with GOOD_NUMBER, INIT already holds the full detail: name 张三, the
		// number, an empty OCR front name, recommend index 3 and video status "1".
		register(UID, GOOD_NUMBER);
		MemberDetail md = op.INIT(UID, null, DeviceInfo.gen(activity)).getMd();
		assertEquals("张三", md.getMember().memberName);
		assertEquals(GOOD_NUMBER, md.getMember().idcard);
		assertEquals("", md.getIdcard().front.name);
		assertEquals(3, md.getRecommend().index);
		assertEquals("1", md.getItemsCheckStatus().video);
	}

	@Test
	public void uploadImg_withData() {
		assertNotNull(uploadImg(UID, "FM"));
		assertEquals("aW1n", body("UPLOAD_IMG_V3", 0).optString("img"));
	}

	@Test
	public void uploadImg_withUrl() {
		// With empty image data and a URL, the body carries imgUrl and no img key at all.
		assertNotNull(op.UPLOAD_IMG(UID, "", "http://host/card.jpg", "IF", null, true, false, false, null, true));
		JSONObject b = body("UPLOAD_IMG_V3", 0);
		assertEquals("http://host/card.jpg", b.optString("imgUrl"));
		assertFalse(b.has("img"));
	}

	@Test
	public void uploadImg_withAnalysis_holderGetsIt() {
		APIImpl.JSONObjectHolder holder = new APIImpl.JSONObjectHolder();
		// With the OCR result requested, the body's analysis flag is true and the OCR reply lands
		// in holder.value, whose front number here parses to "".
		assertNotNull(op.UPLOAD_IMG(UID, "aW1n", null, "IF", null, true, true, true, holder, true));
		assertTrue(body("UPLOAD_IMG_V3", 0).optBoolean("analysis"));
		assertEquals("", IDCardOCRResultHelper.parse(holder.value).front.number);
	}

	@Test
	public void uploadVideo_sendsMetadataCodeAndIntervals() throws Exception {
		DCAPTCHA code = DCAPTCHA.create();
		// vcode must equal code.codes(), with one interval per character; width 640 and
		// durationSecond 12 come from the file video() gives, and the int array is sent as the
		// JSON text "[40,50]".
		assertNotNull(op.UPLOAD_VIDEO(UID, "SPEECH", video().getAbsolutePath(), "h264", code, null, new int[] {40, 50}, true));
		JSONObject b = body("UPLOAD_VIDEO_V3", 0);
		assertEquals(code.codes(), b.optString("vcode"));
		assertEquals(code.count(), b.getJSONArray("vcodeTimeInterval").length());
		assertEquals(640, b.optInt("width"));
		assertEquals(12, b.optInt("durationSecond"));
		assertEquals("[40,50]", b.optString("db2List"));
	}

	@Test
	public void register_thenMemberDetail() throws Exception {
		assertNotNull(register(UID, GOOD_NUMBER));
		MemberDetail md = detail();
		assertEquals(GOOD_NUMBER, md.getMember().idcard);
		assertEquals("1", md.getItemsCheckStatus().idcardFront);
		assertEquals("1", md.getItemsCheckStatus().idcardBack);
		assertEquals(3, md.getRecommend().index);
	}

	@Test
	public void memberStatus() throws Exception {
		// BAD_NUMBER makes the server mark the front side "2", while the back side is still "1".
		register(UID, BAD_NUMBER);
		assertEquals("2", op.MEMBER_STATUS(UID).idcardFront);
		assertEquals("1", op.MEMBER_STATUS(UID).idcardBack);
	}

	@Test
	public void idcardVerification() throws Exception {
		register(UID, GOOD_NUMBER);
		assertTrue(op.IDCARD_VERIFICATION(UID).optBoolean("passed"));
	}

	@Test
	public void memberMobileNoUpd() throws Exception {
		register(UID, GOOD_NUMBER);
		assertTrue(op.MEMBER_MOBILENO_UPD(UID, "13900000000"));
		assertEquals("13900000000", op.MEMBER_DETAIL(UID).getJSONObject("member").optString("mobileNo"));
	}

	@Test
	public void updateProperty_reviewChanges() throws Exception {
		// BAD_NUMBER first yields recommend index 1; correcting the name and number with
		// UPDATE_PROPERTY moves the front side to "1" and the index to 3.
		register(UID, BAD_NUMBER);
		assertEquals(1, detail().getRecommend().index);
		assertTrue(op.UPDATE_PROPERTY(UID, "李四", GOOD_NUMBER));
		MemberDetail md = detail();
		assertEquals("李四", md.getMember().memberName);
		assertEquals("1", md.getItemsCheckStatus().idcardFront);
		assertEquals(3, md.getRecommend().index);
	}

	@Test
	public void unbindUid_memberGone() throws Exception {
		register(UID, GOOD_NUMBER);
		// A null reason is sent as reasonCode "99"; afterwards the member is gone from both
		// MEMBER_DETAIL and INIT.
		assertTrue(op.UNBIND_UID(UID, null, null));
		assertEquals("99", body("UNBIND_UID_V3", 0).optString("reasonCode"));
		assertNull(op.MEMBER_DETAIL(UID));
		assertFalse(op.INIT(UID, null, DeviceInfo.gen(activity)).isUidExist());
	}

	@Test
	public void uploadLog() throws Exception {
		// UPLOAD_LOG keeps content as a JSON object, whereas UPLOAD_PERINFO at 862 sends it as a
		// JSON string.
		assertTrue(op.UPLOAD_LOG(UID, "E", "crash", new JSONObject().put("k", "v")));
		JSONObject b = body("UPLOAD_LOG_V3", 0);
		assertEquals("crash", b.optString("tag"));
		assertEquals("v", b.getJSONObject("content").optString("k"));
	}

	@Test
	public void uploadPerinfo() throws Exception {
		assertTrue(op.UPLOAD_PERINFO(UID, "NET", new JSONObject().put("k", "v")));
		assertEquals("{\"k\":\"v\"}", body("UPLOAD_PERINFO_V3", 0).optString("content"));
	}

	@Test
	public void remoteLoggerAndStat_arriveAsUploadLog() throws Exception {
		RemoteLogger.log("W", "tag1", "message1");
		helper.uploadStat_bg(true);
		// Both uploads run in the background, so the test waits for two requests and indexes them
		// by tag, since their order is not fixed.
		List<JSONObject> logs = awaitRequests("UPLOAD_LOG_V3", 2);
		assertEquals(2, logs.size());
		JSONObject byTag = new JSONObject();
		for (JSONObject l : logs) byTag.put(l.getJSONObject("body").optString("tag"), l.getJSONObject("body"));
		assertEquals("message1", byTag.getJSONObject("tag1").getJSONObject("content").optString("message"));
		assertEquals("REG", byTag.getJSONObject("REG").getJSONObject("content").optString("status"));
	}

	@Test
	public void crashSavedByOneRunIsSentOnceByTheNext() throws Exception {
		// The default handler is cleared so that init installs its own; a crash reported to that
		// handler is sent by the next init as one "F" log with the exception text and the thread
		// name, and a third init sends nothing more, which the 300 ms wait checks.
		helper.destroy();
		Thread.setDefaultUncaughtExceptionHandler(null);
		init(server.url(), APP_ID, SECRET);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
		helper.destroy();
		init(server.url(), APP_ID, SECRET);
		List<JSONObject> logs = awaitRequests("UPLOAD_LOG_V3", 1);
		assertEquals(1, logs.size());
		JSONObject body = logs.get(0).getJSONObject("body");
		assertEquals("F", body.getString("level"));
		assertTrue(body.getJSONObject("content").getString("exception").contains("boom"));
		assertEquals("worker", body.getJSONObject("content").getString("thread"));
		helper.destroy();
		init(server.url(), APP_ID, SECRET);
		Thread.sleep(300);
		assertEquals(1, server.requests("UPLOAD_LOG_V3").size());
	}

	@Test
	public void errorMessage_fromServerThenTable() {
		// Each failed call replaces both the latest code and the latest message, so only the most
		// recent failure can be read back.
		assertNull(op.MEMBER_MOBILENO_UPD(UID, null));
		assertEquals("MSG-0001", op.getLastestErrorCode());
		assertEquals("缺少参数: mobileNo", op.getLastestErrorMessage());
		assertNull(op.MEMBER_DETAIL(UID));
		assertEquals("MSG-0008", op.getLastestErrorCode());
		assertEquals("未找到会员", op.getLastestErrorMessage());
	}

	private final List<HttpServer> cannedServers = new ArrayList<HttpServer>();

	@After
	public void stopCanned() {
		// Stops every server canned() started in this test, with no delay.
		for (HttpServer s : cannedServers) s.stop(0);
	}

	/** A server that answers every call with the same text. */
	private String canned(String reply) throws Exception {
		// Port 0 lets the system pick a free loopback port; the returned URL uses it.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/zxsdk/call", ex -> {
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		cannedServers.add(s);
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	@Test
	public void errorCodes_clientSide() throws Exception {
		// A code the client has no text for comes back as "错误代码:" followed by the code; a reply
		// that is not JSON gives MSG_CLIENT_DATA_ERROR; a stopped server gives
		// MSG_CLIENT_NETWORK_ERROR.
		APIOperator unlisted = init(canned("{\"code\":\"MSG-0029\"}"), APP_ID, SECRET);
		assertNull(unlisted.MEMBER_DETAIL(UID));
		assertEquals("错误代码:MSG-0029", unlisted.getLastestErrorMessage());
		APIOperator notJson = init(canned("<html>busy</html>"), APP_ID, SECRET);
		assertNull(notJson.MEMBER_DETAIL(UID));
		assertEquals(APIOperator.MSG_CLIENT_DATA_ERROR, notJson.getLastestErrorCode());
		server.stop();
		assertNull(op.MEMBER_DETAIL(UID));
		assertEquals(APIOperator.MSG_CLIENT_NETWORK_ERROR, op.getLastestErrorCode());
	}

	@Test
	public void serverRefusals() throws Exception {
		APIOperator wrongApp = init(server.url(), "other", SECRET);
		assertNull(wrongApp.INIT(UID, null, DeviceInfo.gen(activity)));
		assertEquals("appId为空或错误", wrongApp.getLastestErrorMessage());
		APIOperator wrongSecret = init(server.url(), APP_ID, "other");
		assertNull(wrongSecret.INIT(UID, null, DeviceInfo.gen(activity)));
		assertEquals("MSG-0023", wrongSecret.getLastestErrorCode());
		// op is reassigned from a fresh init with the right appId and secret, and the rest of the
		// test runs on it.
		op = init(server.url(), APP_ID, SECRET);
		assertNull(op.MEMBER_STATUS(UID));
		assertEquals("MSG-0008", op.getLastestErrorCode());
		register(UID, GOOD_NUMBER);
		// A second uid with a number that is already registered is refused with MSG-0007;
		// registering with BAD_NUMBER is refused with MSG-0002.
		assertNull(register("user2", GOOD_NUMBER));
		assertEquals("MSG-0007", op.getLastestErrorCode());
		assertNull(op.REGISTER("user2", null, "李四", BAD_NUMBER, new String[] {uploadImg(UID, "IF")}, null, false, DeviceInfo.gen(activity)));
		assertEquals("MSG-0002", op.getLastestErrorCode());
	}
}
