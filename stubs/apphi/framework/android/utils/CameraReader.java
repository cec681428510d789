// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.hardware.Camera;

import java.util.List;

import org.json.JSONArray;

/** Reads a camera's facts for logs. */
public class CameraReader {
	private final Camera camera;

	private CameraReader(Camera camera) {
		this.camera = camera;
	}

	public static CameraReader get(Camera camera) {
		return new CameraReader(camera);
	}

	/** The sizes as a JSON array of "WxH" texts (empty for null), for a remote log. */
	public JSONArray getSizes(List<Camera.Size> sizes) {
		JSONArray ja = new JSONArray();
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				ja.put(s.width + "x" + s.height);
			}
		}
		return ja;
	}
}
