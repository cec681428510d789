/*
 * Keeps a sliding window of the latest max float readings, dropping the oldest first, and exports
 * them as JSON strings with one decimal place.
 */
package com.zx.android.api.impl_v3.sensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FloatDataCatcher {
	private List<Float> list = new ArrayList<Float>();
	private int max;

	public FloatDataCatcher(int max) {
		this.max = max;
	}

	public void add(float l) {
		list.add(l);
		if (list.size() > max) {
			list.remove(0);
		}
	}

	public int size() {
		return list.size();
	}

	public void clear() {
		list.clear();
	}

	public JSONArray toJSONObject() {
		JSONArray ja = new JSONArray();

		for (float l : list) {
			// An entry exactly equal to 999 is exported as "---" instead of a number.
			if (l == 999) {
				ja.put("---");
			} else {
				ja.put(String.format("%.1f", l));
			}
		}

		return ja;
	}

}
