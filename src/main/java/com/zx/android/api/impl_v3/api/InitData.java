/*
 * Holds the parsed startup response: the raw JSON, a session id, a config object, an optional
 * member detail, and a downloaded SDK file that is set separately. parse fills these fields from
 * the response. Every typed getter reads the config object. That object starts empty, so lookups
 * made before parse, or when "configMap" is absent, run against an empty object.
 */
package com.zx.android.api.impl_v3.api;

import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.data.MemberDetail;

import java.io.File;

import org.json.JSONObject;

public class InitData {
	private JSONObject jo_config;
	private String sessionId;
	private MemberDetail md;
	private JSONObject jo;
	private File downloadedSdkFile;
	
	public File getDownloadedSdkFile() {
		return downloadedSdkFile;
	}
	public void setDownloadedSdkFile(File downloadedSdkFile) {
		this.downloadedSdkFile = downloadedSdkFile;
	}
	/**
	 * Returns false when no raw response is stored, as happens for an InitData made only by the
	 * constructor.
	 */
	public boolean isUidExist(){
		return jo!=null && JSONUtils.getBoolean(jo,"uidExist");
	}
	public InitData(){
		jo_config=new JSONObject();
	}
	/**
	 * Checks whether the key is present, unlike the typed getters, which return whatever JSONUtils
	 * gives for an absent key.
	 */
	public boolean hasConf(String pname){
		return jo_config!=null && jo_config.has(pname);
	}
	public String getSessionId(){return sessionId;}
	public Double getDoubleConf(String pname){
		return JSONUtils.getDouble(jo_config, pname);
	}
	public JSONObject getJSONObjectConf(String pname){
		return JSONUtils.getJSONObject(jo_config,pname);
	}
	public boolean getBooleanConf(String pname){
		return JSONUtils.getBoolean(jo_config,pname);
	}
	public int getIntConf(String pname){
		return JSONUtils.getInt(jo_config,  pname);
	}
	public String getStrConf(String pname){
		return JSONUtils.getString(jo_config,  pname);
	}
	/**
	 * Returns null for null input. Each missing key leaves its field at the default.
	 */
	public static InitData parse(JSONObject jo){
		if(jo==null){return null;}
		InitData obj=new InitData();
		obj.jo=jo;
		if(jo.has("configMap")){
			obj.jo_config=JSONUtils.getJSONObject(jo, "configMap");
		}
		if(jo.has("sessionId")){
			obj.sessionId=JSONUtils.getString(jo,"sessionId");
		}
		String uid="";
		JSONObject jo_md=JSONUtils.getJSONObject(jo,"md");
		// Without "md", the flat "member", "idcard", "recommend" and "checkStatus" objects are
		// gathered into one object for MemberDetail.parse. Either way the uid is the member's.
		if(jo_md!=null){
			uid=JSONUtils.getString(JSONUtils.getJSONObject(jo_md,"member"),"uid");
		}else{
			JSONObject jo_member=JSONUtils.getJSONObject(jo,"member");
			if(jo_member!=null){
				uid=JSONUtils.getString(jo_member,"uid");
				jo_md=new JSONObject();
				JSONUtils.put(jo_md,"member",jo_member);
				JSONUtils.put(jo_md,"idcard",JSONUtils.getJSONObject(jo,"idcard"));
				JSONUtils.put(jo_md,"recommend",JSONUtils.getJSONObject(jo,"recommend"));
				JSONUtils.put(jo_md,"checkStatus",JSONUtils.getJSONObject(jo,"checkStatus"));
			}
		}if(!JStrUtils.isBlank(uid)){
			obj.md=MemberDetail.parse(uid,jo_md);
		}
		return obj;
	}
	public JSONObject getData() {return jo;}
	public MemberDetail getMd() {return md;}
}
