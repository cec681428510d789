/*
 * Keeps a sliding window of the latest max long readings, dropping the oldest first, and exports
 * them as a JSON array.
 */
package com.zx.android.api.impl_v3.sensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LongDataCatcher {
	private List<Long> list = new ArrayList<Long>();
	private int max;

	public LongDataCatcher(int max) {
		this.max = max;
	}

	public void clear() {
		list.clear();
	}

	public void add(long l) {
		list.add(l);
		if (list.size() > max) {
			list.remove(0);
		}
	}

	public int size() {
		return list.size();
	}

	public JSONArray toJSONObject() {
		JSONArray ja = new JSONArray();

		for (long l : list) {
			// An entry equal to 999 becomes the string "---"; every other entry stays numeric.
			if (l == 999) {
				ja.put("---");
			} else {
				ja.put(l);
			}
		}

		return ja;
	}

}
