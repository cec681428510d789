/*
 * Reads the three review-state strings of a checkStatus object into public fields;
 * MemberDetail.parse calls it only when that object is present, and MemberDetail.toJSONText writes
 * the same three keys back.
 */
package com.zx.android.api.data;

import apphi.framework.android.utils.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Review state of each submitted item: "0" processing, "1" passed, "2" to be taken again.
 */
public class ItemsCheckStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public String idcardFront;
	public String idcardBack;
	public String video;

	public static ItemsCheckStatus parse(JSONObject jo) {
		ItemsCheckStatus obj = new ItemsCheckStatus();
		obj.idcardFront = JSONUtils.getString(jo, "idcardFront");
		obj.idcardBack = JSONUtils.getString(jo, "idcardBack");
		obj.video = JSONUtils.getString(jo, "video");
		return obj;
	}
}
