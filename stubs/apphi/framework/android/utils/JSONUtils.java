// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json without checked exceptions: a getter gives null (false, 0) for a missing key or a
 * null object, and put swallows JSONException.
 */
public class JSONUtils {
	public static void put(JSONObject jo, String key, Object value) {
		try {
			jo.put(key, value);
		} catch (JSONException e) {
		}
	}

	public static String getString(JSONObject jo, String key) {
		return jo == null || jo.isNull(key) ? null : jo.optString(key);
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONObject(key);
	}

	public static Double getDouble(JSONObject jo, String key) {
		if (jo == null || jo.isNull(key)) return null;
		double d = jo.optDouble(key);
		return Double.isNaN(d) ? null : d;
	}

	public static boolean getBoolean(JSONObject jo, String key) {
		return jo != null && jo.optBoolean(key);
	}

	public static int getInt(JSONObject jo, String key) {
		return jo == null ? 0 : jo.optInt(key);
	}

	/** The object parsed from text, or null when it is not a JSON object. */
	public static JSONObject json(String text) {
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String toString(JSONObject jo) {
		return jo == null ? null : jo.toString();
	}

	public static void putStrArray(JSONObject jo, String key, String[] values) {
		if (values == null) return;
		JSONArray ja = new JSONArray();
		for (String v : values) ja.put(v);
		put(jo, key, ja);
	}

	public static String[] getStrArray(JSONObject jo, String key) {
		JSONArray ja = jo == null ? null : jo.optJSONArray(key);
		if (ja == null) return null;
		String[] r = new String[ja.length()];
		for (int i = 0; i < r.length; i++) r[i] = ja.isNull(i) ? null : ja.optString(i);
		return r;
	}
}
