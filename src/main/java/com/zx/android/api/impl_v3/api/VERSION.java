/*
 * Holds one app version record copied field by field from JSON. versionSeq and versionSeq_small
 * are read as ints, and every other field, including enabled, is read as a string.
 */
package com.zx.android.api.impl_v3.api;

import apphi.framework.android.utils.JSONUtils;

import org.json.JSONObject;

public class VERSION {
	public String id,updTime,downloadUrl,updRemark,os,versionCode,enabled,md5;
	public int versionSeq,versionSeq_small;
	/**
	 * Each field is read from the JSON key that has the same name.
	 */
	public static VERSION parse(JSONObject jo){
		VERSION obj=new VERSION();
		obj.id=JSONUtils.getString(jo, "id");
		obj.updTime=JSONUtils.getString(jo, "updTime");
		obj.versionSeq=JSONUtils.getInt(jo, "versionSeq");
		obj.versionSeq_small=JSONUtils.getInt(jo, "versionSeq_small");
		obj.versionCode=JSONUtils.getString(jo, "versionCode");
		obj.os=JSONUtils.getString(jo, "os");
		obj.downloadUrl=JSONUtils.getString(jo,"downloadUrl");
		obj.updRemark=JSONUtils.getString(jo, "updRemark");
		obj.enabled=JSONUtils.getString(jo, "enabled");
		obj.md5=JSONUtils.getString(jo, "md5");
		return obj;
	}
}
