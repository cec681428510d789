/*
 * Stands in for the identity-check SDK's server (the one APIOperator calls at <server>/zxsdk/call).
 * A small working server on the JDK's com.sun.net.httpserver: members, images and videos are kept
 * in memory and reviewed by plain rules (GB 11643 check digit, images and spoken code present).
 * Start: mvn -q compile exec:java -Dexec.mainClass=sdkserver.SdkServerStub
 * -Dexec.args="PORT APPID APPSECRET" -Dexec.classpathScope=compile; tests call start(0, appId, secret).
 * Point the SDK at it with the conf "custom_server" = http://127.0.0.1:PORT.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServerStub {
	/** A refusal: the code, and a message or null (then the SDK shows its own text for the code). */
	static class Refusal extends Exception {
		final String code;
		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class Member {
		String uid, memberName, idcard, mobileNo, videoId;
		JSONObject device;
		/** image type (IF, IB, FM, IFC, ...) -> imgId */
		final Map<String, String> imgIds = new HashMap<String, String>();
		String idcardFront, idcardBack, video;
		int index;
	}

	private static final String[] REQUIRED_NONE = {};
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();
	static {
		REQUIRED.put("INIT_V3", new String[] {"device"});
		REQUIRED.put("UPLOAD_IMG_V3", new String[] {"type"});
		REQUIRED.put("UPDATE_IMG_V3", new String[] {"type"});
		REQUIRED.put("UPLOAD_VIDEO_V3", new String[] {"type", "video"});
		REQUIRED.put("UPDATE_VIDEO_V3", new String[] {"type", "video"});
		REQUIRED.put("REGISTER_V3", new String[] {"memberName", "idcard", "imgIds"});
		REQUIRED.put("MEMBER_DETAIL_V3", REQUIRED_NONE);
		REQUIRED.put("MEMBER_STATUS_V3", REQUIRED_NONE);
		REQUIRED.put("IDCARD_VERIFICATION_V3", REQUIRED_NONE);
		REQUIRED.put("MEMBER_MOBILENO_UPD_V3", new String[] {"mobileNo"});
		REQUIRED.put("UPDATE_PROPERTY_V3", new String[] {"memberName", "idcard"});
		REQUIRED.put("UNBIND_UID_V3", new String[] {"reasonCode"});
		REQUIRED.put("UPLOAD_LOG_V3", new String[] {"level", "tag"});
		REQUIRED.put("UPLOAD_PERINFO_V3", new String[] {"type", "content"});
	}

	private final HttpServer server;
	private final String appId, appSecret;
	private final List<JSONObject> requests = new ArrayList<JSONObject>();
	private final Map<String, Member> members = new HashMap<String, Member>();
	/** imgId / videoId -> {uid, body of its upload} */
	private final Map<String, JSONObject> images = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> videos = new HashMap<String, JSONObject>();
	private int lastId = 0;

	private SdkServerStub(int port, String appId, String appSecret) throws IOException {
		this.appId = appId;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/zxsdk/call", this::handle);
	}

	public static SdkServerStub start(int port, String appId, String appSecret) throws IOException {
		SdkServerStub s = new SdkServerStub(port, appId, appSecret);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<JSONObject> requests(String type) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject jo : requests) {
			if (type.equals(jo.optString("type"))) r.add(jo);
		}
		return r;
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject reply;
		try {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new Refusal("MSG-0020", null);
			reply = new JSONObject().put("code", "0").put("body", answer(readAll(ex.getRequestBody())));
		} catch (Refusal r) {
			reply = new JSONObject();
			try {
				reply.put("code", r.code);
				if (r.getMessage() != null) reply.put("msg", r.getMessage());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Only ASCII goes out (other characters as \\u escapes), so the reply reads the same in any charset.
		StringBuilder sb = new StringBuilder();
		for (char c : reply.toString().toCharArray()) {
			if (c < 0x80) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		byte[] out = sb.toString().getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = is.read(b)) > 0;) bo.write(b, 0, n);
		return bo.toString(StandardCharsets.UTF_8);
	}

	private synchronized JSONObject answer(String text) throws Refusal, JSONException {
		JSONObject req;
		try {
			req = new JSONObject(text);
		} catch (JSONException e) {
			throw new Refusal("MSG-0012", e.getMessage());
		}
		requests.add(req);
		if (!appId.equals(req.optString("appId"))) throw new Refusal("MSG-0027", null);
		if (!appSecret.equals(req.optString("appSecret"))) throw new Refusal("MSG-0023", null);
		String uid = req.optString("uid").trim();
		if (uid.isEmpty()) throw new Refusal("MSG-0028", null);
		String type = req.optString("type");
		String[] required = REQUIRED.get(type);
		if (required == null) throw new Refusal("MSG-0006", null);
		JSONObject body = req.optJSONObject("body");
		if (body == null) body = new JSONObject();
		for (String f : required) {
			if (body.isNull(f) || body.optString(f).trim().isEmpty()) throw new Refusal("MSG-0001", "缺少参数: " + f);
		}
		Member m = members.get(uid);
		JSONObject r = new JSONObject();
		switch (type) {
		case "INIT_V3":
			r.put("sessionId", UUID.randomUUID().toString());
			r.put("uidExist", m != null);
			r.put("configMap", new JSONObject());
			if (m != null) {
				JSONObject d = detail(m);
				for (String k : new String[] {"member", "idcard", "recommend", "checkStatus"}) r.put(k, d.get(k));
			}
			return r;
		case "UPDATE_IMG_V3":
			member(m);
			// fall through
		case "UPLOAD_IMG_V3": {
			if (body.optString("img").isEmpty() && body.optString("imgUrl").isEmpty()) {
				throw new Refusal("MSG-0001", "缺少参数: img");
			}
			String id = keep(images, "I", uid, body);
			r.put("imgId", id);
			if (body.optBoolean("analysis")) {
				// No OCR here: nothing is read from the card.
				r.put("analysisResult", new JSONObject().put("info", unread()));
			}
			if (m != null && type.startsWith("UPDATE")) {
				m.imgIds.put(body.getString("type"), id);
				review(m);
			}
			return r;
		}
		case "UPDATE_VIDEO_V3":
			member(m);
			// fall through
		case "UPLOAD_VIDEO_V3": {
			String id = keep(videos, "V", uid, body);
			r.put("videoId", id);
			if (m != null && type.startsWith("UPDATE")) {
				m.videoId = id;
				review(m);
			}
			return r;
		}
		case "REGISTER_V3": {
			Member n = new Member();
			n.uid = uid;
			n.memberName = body.getString("memberName");
			n.idcard = body.getString("idcard");
			n.mobileNo = body.optString("mobileNo", null);
			n.device = body.optJSONObject("device");
			JSONArray ids = body.getJSONArray("imgIds");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject img = issued(images, uid, ids.optString(i));
				n.imgIds.put(img.getJSONObject("body").getString("type"), ids.optString(i));
			}
			String videoId = body.optString("videoId");
			if (!videoId.isEmpty()) {
				issued(videos, uid, videoId);
				n.videoId = videoId;
			}
			numberFree(uid, n.idcard);
			members.put(uid, n);
			review(n);
			return detail(n);
		}
		case "MEMBER_DETAIL_V3":
			return detail(member(m));
		case "MEMBER_STATUS_V3":
			return r.put("checkStatus", detail(member(m)).get("checkStatus"));
		case "IDCARD_VERIFICATION_V3":
			member(m);
			return r.put("passed", !m.memberName.trim().isEmpty() && numberValid(m.idcard));
		case "MEMBER_MOBILENO_UPD_V3":
			member(m).mobileNo = body.getString("mobileNo");
			return r;
		case "UPDATE_PROPERTY_V3":
			member(m);
			numberFree(uid, body.getString("idcard"));
			m.memberName = body.getString("memberName");
			m.idcard = body.getString("idcard");
			review(m);
			return r;
		case "UNBIND_UID_V3":
			members.remove(member(m).uid);
			return r;
		default: // UPLOAD_LOG_V3, UPLOAD_PERINFO_V3: kept in the request record
			return r;
		}
	}

	private String keep(Map<String, JSONObject> store, String prefix, String uid, JSONObject body) throws JSONException {
		String id = prefix + (++lastId);
		store.put(id, new JSONObject().put("uid", uid).put("body", body));
		return id;
	}

	/** The kept upload, when the id was issued to this uid. */
	private static JSONObject issued(Map<String, JSONObject> store, String uid, String id) throws Refusal {
		JSONObject jo = store.get(id);
		if (jo == null || !uid.equals(jo.optString("uid"))) throw new Refusal("MSG-0002", null);
		return jo;
	}

	private static Member member(Member m) throws Refusal {
		if (m == null) throw new Refusal("MSG-0008", null);
		return m;
	}

	private void numberFree(String uid, String number) throws Refusal {
		for (Member o : members.values()) {
			if (!o.uid.equals(uid) && o.idcard.equalsIgnoreCase(number)) throw new Refusal("MSG-0007", null);
		}
	}

	private static JSONObject unread() throws JSONException {
		return new JSONObject().put("name", "").put("number", "");
	}

	/** GB 11643: 17 digits, then the check character of their weighted sum. */
	static boolean numberValid(String n) {
		if (n == null || !n.matches("\\d{17}[\\dXx]")) return false;
		int sum = 0;
		for (int i = 0; i < 17; i++) sum += (n.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(n.charAt(17));
	}

	private void review(Member m) {
		m.idcardFront = m.imgIds.containsKey("IF") && numberValid(m.idcard) ? "1" : "2";
		m.idcardBack = m.imgIds.containsKey("IB") ? "1" : "2";
		JSONObject v = m.videoId == null ? null : videos.get(m.videoId).optJSONObject("body");
		Object vcode = v == null ? null : v.opt("vcode");
		boolean spoken = vcode instanceof JSONArray ? ((JSONArray) vcode).length() > 0
				: vcode != null && !vcode.toString().isEmpty();
		m.video = spoken ? "1" : "2";
		m.index = "1".equals(m.idcardFront) && "1".equals(m.idcardBack) && "1".equals(m.video) ? 3 : 1;
	}

	private static JSONObject detail(Member m) throws JSONException {
		JSONObject member = new JSONObject().put("uid", m.uid).put("memberName", m.memberName)
				.put("idcard", m.idcard).put("mobileNo", m.mobileNo);
		// What was read from the card's front: nothing, as there is no OCR here.
		JSONObject idcard = new JSONObject();
		if (m.imgIds.containsKey("IF")) idcard.put("front", unread());
		return new JSONObject().put("member", member).put("idcard", idcard)
				.put("recommend", new JSONObject().put("index", m.index))
				.put("checkStatus", new JSONObject().put("idcardFront", m.idcardFront)
						.put("idcardBack", m.idcardBack).put("video", m.video));
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: SdkServerStub PORT APPID APPSECRET");
			System.exit(2);
		}
		SdkServerStub s = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println(s.url());
	}
}
