/*
 * Serializable record of a user's bind data (uid, mobile, name, number, image ids, video id and a
 * flag), with conversion to and from JSON text. toJSONText writes each field under a key equal to
 * its name, and fromJSONText reads those same keys back, so both must change together when a field
 * is added. BindSessionHelper stores this text in shared preferences under a key built from the
 * app id and the uid.
 */
package com.zx.android.api.impl_v3;

import apphi.framework.android.utils.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BindSession implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String uid;
	private String mobile;
	private String name;
	private String number;
	private String[] imgIds;
	private String videoId;
	private boolean maybe_user_forbidden_recoder;
	
	public BindSession(){}
	public BindSession(String uid, String mobile, String name,
			String number, String[] imgIds, String videoId, boolean maybe_user_forbidden_recoder) {
		super();
		this.uid = uid;
		this.mobile = mobile;
		this.name = name;
		this.number = number;
		this.imgIds = imgIds;
		this.videoId = videoId;
		this.maybe_user_forbidden_recoder = maybe_user_forbidden_recoder;
	}
	
	public String toJSONText(){
		return toJSONText(this);
	}
	
	/**
	 * The static form serializes any session; imgIds is written as a JSON string array, and the
	 * other fields are written as plain values.
	 */
	public static String toJSONText(BindSession session) {
		JSONObject jo = new JSONObject();
		JSONUtils.put(jo, "uid", session.uid);
		JSONUtils.put(jo, "mobile", session.mobile);
		JSONUtils.put(jo, "name", session.name);
		JSONUtils.put(jo, "number", session.number);
		
		JSONUtils.putStrArray(jo, "imgIds", session.imgIds);
		JSONUtils.put(jo, "videoId", session.videoId);
		JSONUtils.put(jo, "maybe_user_forbidden_recoder", session.maybe_user_forbidden_recoder);
		return jo.toString();
	}
	
	/**
	 * Returns null when JSONUtils.json yields no object; otherwise every setter runs, and a
	 * missing key is left to the JSONUtils getter's default.
	 */
	public static BindSession fromJSONText(String jsonText) {
		JSONObject jo = JSONUtils.json(jsonText);
		BindSession session = null;
		if(jo != null){
			session = new BindSession();
			session.setImgIds(JSONUtils.getStrArray(jo, "imgIds"));
			session.setMaybe_user_forbidden_recoder(JSONUtils.getBoolean(jo, "maybe_user_forbidden_recoder"));
			session.setMobile(JSONUtils.getString(jo, "mobile"));
			session.setName(JSONUtils.getString(jo, "name"));
			session.setNumber(JSONUtils.getString(jo, "number"));
			session.setUid(JSONUtils.getString(jo, "uid"));
			session.setVideoId(JSONUtils.getString(jo, "videoId"));
		}
		return session ;
	}
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String[] getImgIds() {
		return imgIds;
	}
	public void setImgIds(String[] imgIds) {
		this.imgIds = imgIds;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public boolean isMaybe_user_forbidden_recoder() {
		return maybe_user_forbidden_recoder;
	}
	public void setMaybe_user_forbidden_recoder(boolean maybe_user_forbidden_recoder) {
		this.maybe_user_forbidden_recoder = maybe_user_forbidden_recoder;
	}
}
