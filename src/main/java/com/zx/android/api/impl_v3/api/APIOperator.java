/*
 * Sends every server operation as one JSON envelope posted to a single endpoint, using the server
 * URL, app credentials, session and member identity held here. Each public operation method builds
 * a new APIImpl around this operator and returns its result. The package-private call(type, uid,
 * noReturn, body) wraps a body with credentials, SDK and OS details, posts it through the private
 * call(JSONObject), and unwraps the reply. A session id or member set through the setters goes
 * into every later request. The latest request id and error fields describe only the most recent
 * call made with noReturn false, so read them straight after that call.
 */
package com.zx.android.api.impl_v3.api;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JIOUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.data.ItemsCheckStatus;
import com.zx.android.api.impl_v3.DCAPTCHA;
import com.zx.android.api.impl_v3.SDKImpl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the Android lint check named TrulyRandom for this class, which draws random UUIDs for
 * request ids.
 */
@SuppressLint("TrulyRandom")
public class APIOperator {
	public static final String TAG = "o";

	public final static String UD_celphonyOperator = "BSC";
	public final static String UD_camera = "CAM";
	public final static String UD_contacts = "PBK";
	public final static String UD_activeNetwork = "NET";
	
	/**
	 * Client-side codes that the private call puts into a reply it builds itself when no usable
	 * server reply exists: network failures, a reply that is not JSON, and any other failure.
	 */
	public final static String MSG_CLIENT_ERROR = "MSG-9999";
	public final static String MSG_CLIENT_NETWORK_ERROR = "MSG-9999999";
	public final static String MSG_CLIENT_DATA_ERROR = "MSG-999999";
	
	/**
	 * Fallback messages, consulted only when a failed reply carries a blank msg; a code missing
	 * from this map gets "错误代码:" followed by the code instead.
	 */
	private static Map<String, String> error_messages = new HashMap<String, String>();
	static {
		error_messages.put("MSG-0001", "缺少参数");
		error_messages.put("MSG-0002", "参数错误");
		error_messages.put("MSG-0003", "需要登录");
		error_messages.put("MSG-0004", "权限不足");
		error_messages.put("MSG-0005", "登录失败");
		error_messages.put("MSG-0006", "不存在的请求类型");
		error_messages.put("MSG-0007", "iccard(身份证号)已经存在");
		error_messages.put("MSG-0008", "未找到会员");
		error_messages.put("MSG-0009", "会员已经是您的朋友，不需要添加");
		error_messages.put("MSG-0010", "消息不存在");
		error_messages.put("MSG-0011", "获取短信验证码失败");
		error_messages.put("MSG-0012", "json格式错误");
		error_messages.put("MSG-0013", "人脸图片尚未检测");
		error_messages.put("MSG-0014", "未找到登记的人脸图片");
		error_messages.put("MSG-0015", "调用人脸接口失败");
		error_messages.put("MSG-0016", "更新失败：未找到记录");
		error_messages.put("MSG-0017", "不正确的短信验证码");
		error_messages.put("MSG-0018", "错误的KEY");
		error_messages.put("MSG-0019", "错误的TOKEN");
		error_messages.put("MSG-0020", "非法访问");
		error_messages.put("MSG-0021", "电话号码已存在");
		error_messages.put("MSG-0022", "人脸匹配失败");
		error_messages.put("MSG-0023", "appSecret为空或错误");
		error_messages.put("MSG-0024", "APP被禁用");
		error_messages.put("MSG-0025", "渠道未绑定");
		error_messages.put("MSG-0026", "余额不足");
		error_messages.put("MSG-0027", "appId为空或错误");
		error_messages.put("MSG-0028", "uid为空或错误");
		error_messages.put("MSG-0030", "HACK检测未通过");
		error_messages.put(MSG_CLIENT_ERROR, "其它错误");
		error_messages.put(MSG_CLIENT_DATA_ERROR, "数据错误");
		error_messages.put(MSG_CLIENT_NETWORK_ERROR, "网络访问错误");
	}
	
	/**
	 * Resolved once in the constructor, and every request is posted to it.
	 */
	private String URL;
	private String appid;
	private String appsecret;
	private String sessionId;
	private String memberName;
	private String idcard;
	/**
	 * These three are written only by calls with noReturn false, so a noReturn call leaves them as
	 * the previous request left them.
	 */
	private String lastestRequestId;
	private String lastestErrorCode;
	private String lastestErrorMessage;
	
	/**
	 * For example, server "S" gives the URL "S/zxsdk/call", while ":S" gives just "S".
	 */
	public APIOperator(String server, String appid, String appsecret) {
		// a leading ":" means the full call URL is given as is
		if (server.startsWith(":")) {
			this.URL = server.substring(1);
		}else {
			this.URL = server + "/zxsdk/call";
		}
		
		this.appid = appid;
		this.appsecret = appsecret;
		
		if (SDKImpl.useLog()) {
			Log.i(TAG, appid + "/" + URL);
		}
	}
	
	public String getAppid() {
		return this.appid;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Member name and idcard are added to requests only when both are non-blank.
	 */
	public void setMember(String memberName, String idcard) {
		this.memberName = memberName;
		this.idcard = idcard;
	}
	
	public String getURL() {
		return URL;
	}
	
	public String getLastestRequestId() {
		return this.lastestRequestId;
	}
	
	public String getLastestErrorCode() {
		return this.lastestErrorCode;
	}
	
	public String getLastestErrorMessage() {
		return this.lastestErrorMessage;
	}
	
	/**
	 * A fresh APIImpl is built for every operation, so the state that lasts between operations is
	 * the session, member and last-result fields of this operator.
	 */
	public InitData INIT(String uid,String mobile,DeviceInfo deviceInfo) {
		APIImpl api = new APIImpl(this);
		return api.INIT(uid, mobile,deviceInfo);
	}
	
	public ItemsCheckStatus MEMBER_STATUS(String uid) {
		APIImpl api = new APIImpl(this);
		return api.MEMBER_STATUS(uid);
	}

	public JSONObject IDCARD_VERIFICATION(String uid) {
		APIImpl api = new APIImpl(this);
		return api.IDCARD_VERIFICATION(uid);
	}
	
	public Boolean MEMBER_MOBILENO_UPD(String uid, String newMobileNo) {
		APIImpl api = new APIImpl(this);
		return api.MEMBER_MOBILENO_UPD(uid, newMobileNo);
	}
	
	public Boolean UPDATE_PROPERTY(String uid, String memberName, String idcard) {
		APIImpl api = new APIImpl(this);
		return api.UPDATE_PROPERTY(uid, memberName, idcard);
	}
	
	public JSONObject MEMBER_DETAIL(String uid) {
		APIImpl api = new APIImpl(this);
		return api.MEMBER_DETAIL(uid);
	}
	
	public Boolean UPLOAD_PERINFO(String uid, String infoType, JSONObject infoData) {
		APIImpl api = new APIImpl(this);
		return api.UPLOAD_PERINFO(uid, infoType, infoData);
	}
	
	public Boolean UPLOAD_LOG(String uid, String level, String tag, JSONObject message) {
		APIImpl api = new APIImpl(this);
		return api.UPLOAD_LOG(uid, level, tag, message);
	}
	
	public Boolean UNBIND_UID(final String uid, String reasonCode,String reasonRemark) {
		APIImpl api = new APIImpl(this);
		return api.UNBIND_UID(uid, reasonCode, reasonRemark);
	}
	
	/**
	 * 注册 
	 */
	public JSONObject REGISTER(String userId, String mobileNo, String name, String number, String[] imageIds, String videoId, boolean maybe_user_forbidden_recoder, DeviceInfo deviceInfo) {
		APIImpl api = new APIImpl(this);
		return api.REGISTER(userId, mobileNo, name, number, imageIds, videoId, maybe_user_forbidden_recoder, deviceInfo);
	}
	
	public String UPLOAD_VIDEO(String uid, String type, String filePath, String vEncoderName, DCAPTCHA authCode, int[] db1List, int[] db2List, boolean createOrUpdate) {
		APIImpl api = new APIImpl(this);
		return api.UPLOAD_VIDEO(uid,type,filePath,vEncoderName,authCode,db1List,db2List,createOrUpdate);
	}
	
	/**
	 * 上传图片
	 */
	public String UPLOAD_IMG(String uid, String imgData, String imgUrl, String type, JSONObject property, boolean ensureQty, boolean autoShoot, boolean doParse, APIImpl.JSONObjectHolder holder, boolean createOrUpdate) {
		APIImpl api = new APIImpl(this);
		return api.UPLOAD_IMG(uid, imgData, imgUrl, type, property, ensureQty, autoShoot, doParse, holder, createOrUpdate);
	}
	
	/**
	 * Returns the reply body on success, an empty object if that body is absent, or null on any
	 * failure. With noReturn true, no request id is sent and failures are neither recorded nor
	 * logged.
	 */
	JSONObject call(String type, String uid, boolean noReturn, JSONObject body) {
		JSONObject jo = new JSONObject();
		JSONUtils.put(jo, "type", type);
		JSONUtils.put(jo, "body", body);
		JSONUtils.put(jo, "appId", appid);
		JSONUtils.put(jo, "appSecret", appsecret);
		JSONUtils.put(jo, "sdkversion", SDKImpl.SDK_VERSION_SEQ);
		JSONUtils.put(jo, "svbi", SDKImpl.SDK_VERSION_BUILD_INFO);
		JSONUtils.put(jo, "os", "Android-"+Build.VERSION.RELEASE);
		JSONUtils.put(jo, "uid", uid);
		if (!JStrUtils.isBlank(this.sessionId)) {
			JSONUtils.put(jo, "sessionId", this.sessionId);
		}
		
		if (!noReturn) {
			// The request id is stored in the same expression that adds it, so getLastestRequestId
			// matches exactly what was sent.
			JSONUtils.put(jo, "requestId", this.lastestRequestId = UUID.randomUUID().toString());
		}
		
		if (!JStrUtils.isBlank(this.memberName) && !JStrUtils.isBlank(this.idcard)) {
			JSONUtils.put(jo, "memberName", this.memberName);
			JSONUtils.put(jo, "idcard", this.idcard);
		}
		
		// The error fields are cleared before sending, so a successful call leaves them empty
		// rather than holding an older failure.
		if (!noReturn) {
			this.lastestErrorCode = "";
			this.lastestErrorMessage = "";
		}
		
		JSONObject r = call(jo);
		
		if (!noReturn && SDKImpl.useLog()) {
			Log.i(TAG, "requestId:" + this.lastestRequestId + ",r=" + r.toString());
		}
		
		JSONObject result = null;
		// Success means the code is exactly the string "0". A missing body becomes an empty
		// object, so callers can tell success (non-null) from failure (null).
		if ("0".equals(JSONUtils.getString(r, "code"))) {
			result = JSONUtils.getJSONObject(r, "body");
			if (null == result) result = new JSONObject();
		}else {
			if (!noReturn) {
				String code = JSONUtils.getString(r, "code");
				String msg = JSONUtils.getString(r, "msg");
				this.lastestErrorCode = code;
				this.lastestErrorMessage = msg;
				// The server's msg wins; otherwise the table is used, then the generic text. For
				// example, code "MSG-0026" with an empty msg gives "余额不足", and an unknown code "X"
				// gives "错误代码:X".
				if (JStrUtils.isBlank(msg)) {
					String m = error_messages.get(code);
					if (JStrUtils.isBlank(m)) {
						m = "错误代码:" + code;
					}

					this.lastestErrorMessage = m;
				}
				Log.w(TAG, "request failed/requestId:" + this.lastestRequestId + "/code:" + this.lastestErrorCode + "/message:" + this.lastestErrorMessage);
			}
		}
		
		return result;
	}
	
	private HttpURLConnection getHttpURLConnection(String url) throws Exception {
		URL urlobj = new URL(url);
		HttpURLConnection conn = null;
		if (url.trim().toLowerCase(Locale.getDefault()).startsWith("https")) {
			conn = (HttpsURLConnection) urlobj.openConnection();
	    }else {
	    	conn = (HttpURLConnection) urlobj.openConnection();
	    }
		
		return conn;
	}
	
	/**
	 * Never throws. Every failure is turned into a JSON object with code and msg, so the caller
	 * handles local failures and server errors on the same path.
	 */
	private JSONObject call(JSONObject jo) {
		JSONObject response;
		OutputStream os = null;
		InputStream is = null;
		try {
			HttpURLConnection connection = getHttpURLConnection(this.URL);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			// When either 15-second limit runs out, a SocketTimeoutException is raised; it is an
			// InterruptedIOException, so it is reported as a network error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			os = connection.getOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			String data = jo.toString();
			out.write(data.getBytes());
			out.flush();
			
			// Lines are joined without separators, which keeps JSON intact because line breaks
			// there can only be whitespace between tokens.
			StringBuffer result = new StringBuffer();
			is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String line = reader.readLine();
				if (null == line) break;
				result.append(line);
			}
			reader.close();
			
			if (SDKImpl.useLog()) {
				Log.i("ao", result.toString());
			}
			
			// A reply that is not a JSON object becomes MSG_CLIENT_DATA_ERROR, with the parser's
			// exception text as msg.
			try {
				response = new JSONObject(result.toString());
			} catch (JSONException ex_json) {
				response = new JSONObject();
				JSONUtils.put(response, "code", MSG_CLIENT_DATA_ERROR);
				JSONUtils.put(response, "msg", ex_json.toString());
			}
		} catch (IOException ex_io) {
			response = new JSONObject();
			// Socket, SSL, unknown-host, connect and interrupted or timed-out I/O failures count
			// as network errors; any other IOException is a general client error.
			if (ex_io instanceof SocketException
					|| ex_io instanceof SSLException
					|| ex_io instanceof UnknownHostException
					|| ex_io instanceof ConnectException
					|| ex_io instanceof InterruptedIOException) {
				JSONUtils.put(response, "code", MSG_CLIENT_NETWORK_ERROR);
			} else {
				JSONUtils.put(response, "code", MSG_CLIENT_ERROR);
			}
			JSONUtils.put(response, "msg", ex_io.toString());
		} catch (Exception ex) {
			response = new JSONObject();
			JSONUtils.put(response, "code", MSG_CLIENT_ERROR);
			JSONUtils.put(response, "msg", ex.toString());
		} finally {
			// Both streams are closed whatever the outcome, the input stream first.
			JIOUtils.safeClose(is);
			JIOUtils.safeClose(os);
		}
		
		return response;
	}
}
