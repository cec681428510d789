/*
 * Tests SDK parts that need no screen flow: helper init, server URL selection, SDKImpl settings
 * from conf and from the init reply, the stats record's JSON, bind session storage, the spoken
 * code's walk, InitData's two reply forms, and the data catchers. Tests that change static SDKImpl
 * settings set them back at the end, since later tests in the process see them.
 */
package com.zx.android.api.impl_v3;

import static org.junit.Assert.*;

import android.app.Activity;

import com.zx.android.api.impl_v3.api.APIOperator;
import com.zx.android.api.impl_v3.api.InitData;
import com.zx.android.api.impl_v3.sensor.FloatDataCatcher;
import com.zx.android.api.impl_v3.sensor.LongDataCatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	private static HashMap<String, Object> conf(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void initStartsARunOnTheChosenServer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BindSessionHelper.save(activity, "app1", new BindSession("u1", "138", "n", "x", new String[] {"a"}, "v", false));
		AuthImplHelper helper = AuthImplHelper.getInstance();
		AuthImplStatData before = helper.getStatData();

		// The port-1 server is only used to build the URL; the test sends nothing to it.
		assertTrue(helper.init(activity, "act", "app1", "sec", "u1", conf("custom_server", "http://127.0.0.1:1"), true));

		assertTrue(helper.getWorkHome().isDirectory());
		assertTrue(helper.getWorkHome().getAbsolutePath().endsWith("u1"));
		assertNull(BindSessionHelper.get(activity, "app1", "u1"));
		assertNotNull(helper.getStatData());
		// Every init creates a new stat record.
		assertNotSame(before, helper.getStatData());
		// The call URL is custom_server followed by /zxsdk/call.
		assertEquals("http://127.0.0.1:1/zxsdk/call", helper.getApiOperator().getURL());
		assertTrue(helper.getUploader() instanceof AuthImplFlowUploader);
		((AuthImplFlowUploader) helper.getUploader()).cancel();
		// The uploader is cancelled and the helper destroyed, so the shared instance ends idle.
		helper.destroy();
	}

	@Test
	public void configurationPicksServerAndAppliesSettings() throws Exception {
		// custom_server wins over custom_server_url when both are given.
		assertEquals("http://h:1", ServerInfoHelper.init(conf("custom_server", "http://h:1", "custom_server_url", "http://x")));
		// custom_server_url alone comes back with a leading ":", and APIOperator then uses the URL
		// after it as is.
		assertEquals(":http://x/call", ServerInfoHelper.init(conf("custom_server_url", "http://x/call")));
		assertEquals("http://x/call", new APIOperator(ServerInfoHelper.init(conf("custom_server_url", "http://x/call")), "a", "s").getURL());
		assertTrue(ServerInfoHelper.init(conf("use_test_env", true)).contains("test-"));
		assertFalse(ServerInfoHelper.init(conf("use_test_env", false)).contains("test-"));
		// A null conf gives the same server as use_test_env false.
		assertEquals(ServerInfoHelper.init(conf("use_test_env", false)), ServerInfoHelper.init(null));

		SDKImpl.enable_use_lastest_record = true;
		// oll false turns enable_use_lastest_record off, as the next asserts show.
		SDKImpl.init(conf("oll", false, "idcard_useConfirm", false, "useOCRForInputNameAndNumber", true));
		assertFalse(SDKImpl.idcard_useConfirm);
		assertTrue(SDKImpl.useOCRForInputNameAndNumber);
		assertFalse(SDKImpl.enable_use_lastest_record);
		// Restores the two flags for later tests.
		SDKImpl.init(conf("useOCRForInputNameAndNumber", false, "idcard_useConfirm", true));

		// The configMap inside an init reply sets static SDKImpl fields.
		JSONObject reply = new JSONObject("{sessionId:'s1',configMap:{use_handHoldIDCard:true,voice_variance_check_base:12,"
				+ "preSetAuthCodeHZSet:'一二三四五',IDCard_ExplosurePercent:0.5,size_face_video_width:640,"
				+ "idcard_qualityV2_min:15.7,enable_use_lastest_record:false}}");
		SDKImpl.initByInitData(InitData.parse(reply));
		assertTrue(SDKImpl.use_handHoldIDCard);
		assertEquals(12, SDKImpl.voice_variance_check_base);
		assertEquals("一二三四五", SDKImpl.preSetAuthCodeHZSet);
		assertEquals(0.5, SDKImpl.IDCard_ExplosurePercent, 0);
		// A face video width of 640 comes out as -1.
		assertEquals(-1, SDKImpl.size_face_video_width);
		// 15.7 becomes 15, so the fraction is dropped.
		assertEquals(15f, SDKImpl.idcard_qualityV2_min, 0);
		assertFalse(SDKImpl.enable_use_lastest_record);
		// A second reply sets the flags back for later tests.
		SDKImpl.initByInitData(InitData.parse(new JSONObject("{configMap:{use_handHoldIDCard:false,enable_use_lastest_record:true,"
				+ "preSetAuthCodeHZSet:'" + "八马大他王下上开关好元长宝陪忙到唐万小双宽高汉羊川贝美多团为向手卡广月水" + "',idcard_qualityV2_min:11}}")));
		assertTrue(SDKImpl.enable_use_lastest_record);
		// The reply above left idcard_qualityV2_min at 11, so it is set to 11.99 here.
		SDKImpl.idcard_qualityV2_min = 11.99F;
	}

	@Test
	public void statRecordTellsHowTheRunEnded() throws Exception {
		AuthImplStatData stat = new AuthImplStatData();
		// The argument picks the status: null gives DONE, true REG, false CANCEL. An empty record
		// has no qualities and no logs.
		assertEquals("DONE", stat.toJSONObject(null).getString("status"));
		assertEquals("REG", stat.toJSONObject(true).getString("status"));
		JSONObject canceled = stat.toJSONObject(false);
		assertEquals("CANCEL", canceled.getString("status"));
		assertFalse(canceled.getJSONObject("idcard_front").has("qualities"));
		assertFalse(canceled.has("logs"));

		stat.idcardFrontQualityCatcher.add(12.34f);
		stat.idcardFrontQualityCatcher.add(999);
		stat.speechDBsCatcher.add(40);
		stat.speechDBsCatcher.add(999);
		stat.idcardFront_imgId = "img1";
		stat.startTimeMs = 1000;
		// 3999 - 1000 = 2999 ms, and the token reads "2s".
		stat.endTimeMs = 3999;
		int cap = SDKImpl.log_maxItems;
		SDKImpl.log_maxItems = 2;
		stat.appendLog("a");
		stat.appendLog("b");
		// With the cap at 2, three appends leave the newest two, b and c. The cap is applied when
		// each line is added, so restoring it below changes nothing.
		stat.appendLog("c");
		SDKImpl.log_maxItems = cap;

		JSONObject jo = stat.toJSONObject(true);
		assertEquals("2s", jo.getString("token"));
		// 12.34 is printed with one decimal, "12.3".
		assertEquals("[\"12.3\",\"---\"]", jo.getJSONObject("idcard_front").getJSONArray("qualities").toString());
		assertEquals("img1", jo.getJSONObject("idcard_front").getString("imgId"));
		assertEquals("[40,\"---\"]", jo.getJSONObject("liveness").getJSONObject("authCode").getJSONArray("dbs").toString());
		assertEquals("[\"b\",\"c\"]", jo.getJSONArray("logs").toString());
		assertEquals(SDKImpl.SDK_VERSION_BUILD_INFO, jo.getString("ver"));
	}

	@Test
	public void bindSessionIsSavedReadAndCleared() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BindSession s = new BindSession("u2", "139", "张三", "11010519491231002X", new String[] {"f", "b", "face"}, "v1", true);
		assertTrue(BindSessionHelper.save(activity, "app", s));

		BindSession read = BindSessionHelper.get(activity, "app", "u2");
		assertEquals("张三", read.getName());
		assertEquals("11010519491231002X", read.getNumber());
		assertArrayEquals(new String[] {"f", "b", "face"}, read.getImgIds());
		assertEquals("v1", read.getVideoId());
		assertTrue(read.isMaybe_user_forbidden_recoder());
		// Sessions are keyed by app id as well as uid, so another app id finds none.
		assertNull(BindSessionHelper.get(activity, "other", "u2"));

		BindSessionHelper.clear(activity, "app", "u2");
		assertNull(BindSessionHelper.get(activity, "app", "u2"));
	}

	@Test
	public void spokenCodeIsWalkedCharacterByCharacter() {
		SDKImpl.use_fixed_authcode_interval = true;
		DCAPTCHA fixed = DCAPTCHA.create();
		// With the fixed interval a code has four distinct characters, all from
		// preSetAuthCodeHZSet.
		assertEquals(4, fixed.count());
		Set<Character> distinct = new HashSet<Character>();
		for (char c : fixed.codes().toCharArray()) {
			assertTrue(SDKImpl.preSetAuthCodeHZSet.indexOf(c) >= 0);
			distinct.add(c);
		}
		assertEquals(4, distinct.size());
		// first() does not move the position; each next() moves it by one, reaching seq 3 after
		// three calls.
		assertEquals(fixed.codes().substring(0, 1), fixed.first());
		assertEquals(0, fixed.seq());
		assertEquals(1500, fixed.duration());
		assertEquals("1.5", fixed.duration_str_s());
		assertEquals(fixed.codes().substring(1, 2), fixed.next());
		assertEquals(fixed.codes().substring(2, 3), fixed.next());
		assertEquals(fixed.codes().substring(3, 4), fixed.next());
		assertEquals(3, fixed.seq());
		fixed.reset();
		// After reset(), next() starts again from the first character.
		assertEquals(fixed.codes().substring(0, 1), fixed.next());
		// _toString lists the code, then each character's interval, 1500 ms for all four.
		assertEquals(fixed.codes() + ":1500,1500,1500,1500", DCAPTCHA._toString(fixed));

		SDKImpl.use_fixed_authcode_interval = false;
		// Over 50 codes with free intervals, the durations seen are exactly 1000, 1500 and 2000
		// ms.
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 50; i++) {
			DCAPTCHA free = DCAPTCHA.create();
			free.reset();
			for (int j = 0; j < free.count(); j++) {
				free.next();
				seen.add(free.duration());
			}
		}
		// The fixed interval is restored before the assert, so a failure here does not leave it
		// off.
		SDKImpl.use_fixed_authcode_interval = true;
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1000, 1500, 2000)), seen);
	}

	@Test
	public void initDataReadsBothReplyForms() throws Exception {
		JSONObject member = new JSONObject("{uid:'u9',memberName:'李四',idcard:'110'}");
		JSONObject flat = new JSONObject().put("uidExist", true).put("member", member)
				.put("recommend", new JSONObject("{index:3}")).put("checkStatus", new JSONObject("{idcardFront:'1',idcardBack:'2',video:'1'}"));
		// The flat form has member, recommend and checkStatus at the top level of the reply.
		InitData d = InitData.parse(flat);
		assertTrue(d.isUidExist());
		assertEquals("u9", d.getMd().getUid());
		assertEquals("李四", d.getMd().getMember().memberName);
		assertEquals(3, d.getMd().getRecommend().index);
		assertEquals("2", d.getMd().getItemsCheckStatus().idcardBack);
		// The nested form puts member under md, and parse reads both forms the same way.
		InitData nested = InitData.parse(new JSONObject().put("uidExist", true).put("md", new JSONObject().put("member", member)));
		assertEquals("u9", nested.getMd().getUid());
		assertEquals("李四", nested.getMd().getMember().memberName);

		InitData newUser = InitData.parse(new JSONObject("{uidExist:false,sessionId:'s',configMap:{}}"));
		assertFalse(newUser.isUidExist());
		// A new user's reply has no md, and parse(null) returns null.
		assertNull(newUser.getMd());
		assertEquals("s", newUser.getSessionId());
		assertFalse(new InitData().hasConf("x"));
		assertNull(InitData.parse(null));
	}

	@Test
	public void catchersKeepTheNewestAndMarkSegments() {
		LongDataCatcher l = new LongDataCatcher(3);
		FloatDataCatcher f = new FloatDataCatcher(2);
		// Cap 3 keeps the newest values from 1, 2, 999, 4, leaving 2, 999, 4; 999 prints as "---".
		for (long i = 1; i <= 4; i++) l.add(i == 3 ? 999 : i);
		f.add(1.26f);
		f.add(999f);
		f.add(2.04f);
		JSONArray la = l.toJSONObject();
		assertEquals("[2,\"---\",4]", la.toString());
		// Cap 2 keeps 999 and 2.04. Floats print with one decimal, so 2.04 shows as "2.0".
		assertEquals("[\"---\",\"2.0\"]", f.toJSONObject().toString());
	}
}
