/*
 * Builds an IDCard whose front side holds only the name and number, both read from the response's
 * nested "info" object.
 */
package com.zx.android.api.impl_v3.api;

import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.data.IDCard;

import org.json.JSONObject;

public class IDCardOCRResultHelper {
	public static IDCard parse(JSONObject jo){
		JSONObject jo_info=JSONUtils.getJSONObject(jo,"info");
		IDCard obj=new IDCard();
		obj.front=new IDCard.FRONT();
		obj.front.name=JSONUtils.getString(jo_info, "name");
		obj.front.number=JSONUtils.getString(jo_info, "number");
		// Blank values are replaced by empty strings, so both fields always end up as strings.
		if(JStrUtils.isBlank(obj.front.name)){obj.front.name="";}
		if(JStrUtils.isBlank(obj.front.number)){obj.front.number="";}
		return obj;
	}
}
