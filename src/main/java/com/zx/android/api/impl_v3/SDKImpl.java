/*
 * Holds the SDK's process-wide tuning values as mutable statics with built-in defaults, and
 * overwrites them from two configuration sources. init reads a HashMap through
 * ServerInfoHelper.safeGet, and initByInitData reads an InitData through hasConf checks; each
 * applies only the keys it finds. Both methods write the same statics, so whichever runs later
 * wins for overlapping settings such as local logging and OCR input. Other classes read the fields
 * directly; AuthImplStatData, for example, uses log_maxItems and use_handHoldIDCard.
 */
package com.zx.android.api.impl_v3;

import com.zx.android.api.impl_v3.api.InitData;

import java.util.HashMap;

public class SDKImpl {
	public static final int SDK_VERSION_SEQ=36;//与SDK版本对应
	/**
	 * Written as the "ver" field of every AuthImplStatData report.
	 */
	public static final String SDK_VERSION_BUILD_INFO="A_36_b20180702";
	
	/**
	 * Exposed only through useLog. It is set by the "oll" key in init or by "open_local_log" in
	 * initByInitData.
	 */
	private static boolean OUTPUT_LOCAL_LOG=false;
	
	public static boolean useLog() {
		return OUTPUT_LOCAL_LOG;
	}
	
	public static String collects;
	/**
	 * -1 marks a size as unset; initByInitData replaces the width and height only as a pair.
	 */
	public static int size_face_video_width=-1;
	public static int size_face_video_height=-1;
	public static int size_face_preview_width=-1;
	public static int size_face_preview_height=-1;
	public static boolean strict_mode_detect_video_face=false;
	public static double face_eyesDistance_minRate=0.16F;
	public static double face_eyesDistance_maxRate=0.3F;
	public static int voice_variance_check_base=30;
	public static boolean use_fixed_authcode_interval=true;
	public static String preSetAuthCodeHZSet="八马大他王下上开关好元长宝陪忙到唐万小双宽高汉羊川贝美多团为向手卡广月水";
	public static int authRecordMaxDBUnderLine=0;
	public static boolean enable_use_lastest_record=true;
	public static float idcard_qualityV2_min=11.99F;
	public static float idcard_qualityV2_max=19.99F;
	public static int idcard_keepchecking_duration=1300;
	public static boolean forceCollectLocation=false;
	public static boolean forceCollectContacts=false;
	public static boolean useCenterFoucs=false;
	public static boolean useRandomFoucs=false;
	public static boolean idcard_enable_manual=true;
	public static boolean idcard_send_raw=true;
	public static int idcard_waiting_for_switch_to_baisc_quality=10 * 1000;//ms
	public static double video_faces_check_fine_rate=0.72F;
	/**
	 * Boxed so that null can mean not configured; both stay null unless initByInitData finds their
	 * keys.
	 */
	public static Double IDCard_ExplosurePercent;
	public static Integer FACE_Brightness;
	/**
	 * Caps AuthImplStatData's log list and is unboxed in that comparison, so a null value would
	 * throw NullPointerException there.
	 */
	public static Integer log_maxItems=300;
	public static double envLightValue_min=0;
	public static boolean use_idcard_face_position_checkor=true;
	public static Double idcard_face_position_xp=0.7732;
	public static Double idcard_face_position_yp=0.3783;
	public static Double idcard_face_position_error=0.15;
	public static boolean useOCRForInputNameAndNumber=false;
	public static boolean use_handHoldIDCard=false;
	public static double idcard_face_position_maxYRate=0.85F;
	public static double idcard_face_position_minYRate=0.60F;
	public static boolean idcard_useConfirm=true;
	
	
	/**
	 * A key is used only when safeGet returns non-null. Each value is cast straight to boolean, so
	 * a non-Boolean value throws ClassCastException.
	 */
	public static void init(HashMap<String, Object> conf) {
		Object v= ServerInfoHelper.safeGet(conf,"oll");
		if(v!=null) OUTPUT_LOCAL_LOG=(boolean)v;
		
		v= ServerInfoHelper.safeGet(conf,"idcard_useConfirm");
		if(v!=null) idcard_useConfirm=(boolean)v;
		
		v= ServerInfoHelper.safeGet(conf,"useOCRForInputNameAndNumber");//是否使用OCR识别姓名和身份证号
		if(v!=null) {
			useOCRForInputNameAndNumber=(boolean)v;
			// Turning OCR input on also turns off reuse of the latest record; turning it off
			// leaves enable_use_lastest_record as it was.
			if(useOCRForInputNameAndNumber) {
				enable_use_lastest_record=false;
			}
		}
	}
	
	
	/**
	 * Each key is applied only when hasConf reports it; otherwise the current value stays, whether
	 * that is the default or an earlier init result.
	 */
	public static void initByInitData(InitData initData){
		if(initData.hasConf("open_local_log")) OUTPUT_LOCAL_LOG=initData.getBooleanConf("open_local_log");
		if(initData.hasConf("collects")) collects=initData.getStrConf("collects");
		if(initData.hasConf("forceCollectLocation")) forceCollectLocation=initData.getBooleanConf("forceCollectLocation");
		if(initData.hasConf("forceCollectContacts")) forceCollectContacts=initData.getBooleanConf("forceCollectContacts");
		if(initData.hasConf("use_handHoldIDCard")) use_handHoldIDCard=initData.getBooleanConf("use_handHoldIDCard");
		if(initData.hasConf("idcard_face_position_maxYRate")) idcard_face_position_maxYRate=initData.getDoubleConf("idcard_face_position_maxYRate");
		if(initData.hasConf("idcard_face_position_minYRate")) idcard_face_position_minYRate=initData.getDoubleConf("idcard_face_position_minYRate");
		if(initData.hasConf("voice_variance_check_base")) voice_variance_check_base=initData.getIntConf("voice_variance_check_base");
		if(initData.hasConf("strict_mode_detect_video_face")) strict_mode_detect_video_face=initData.getBooleanConf("strict_mode_detect_video_face");
		if(initData.hasConf("face_eyesDistance_minRate")) face_eyesDistance_minRate=initData.getDoubleConf("face_eyesDistance_minRate");
		if(initData.hasConf("face_eyesDistance_maxRate")) face_eyesDistance_maxRate=initData.getDoubleConf("face_eyesDistance_maxRate");
		if(initData.hasConf("preSetAuthCodeHZSet")) preSetAuthCodeHZSet=initData.getStrConf("preSetAuthCodeHZSet");
		if(initData.hasConf("authRecordMaxDBUnderLine")) authRecordMaxDBUnderLine=initData.getIntConf("authRecordMaxDBUnderLine");
		if(initData.hasConf("video_faces_check_fine_rate")) video_faces_check_fine_rate=initData.getDoubleConf("video_faces_check_fine_rate");
		if(initData.hasConf("IDCard_ExplosurePercent")) IDCard_ExplosurePercent=initData.getDoubleConf("IDCard_ExplosurePercent");
		if(initData.hasConf("FACE_Brightness")) FACE_Brightness=initData.getIntConf("FACE_Brightness");
		if(initData.hasConf("idcard_waiting_for_switch_to_baisc_quality")) idcard_waiting_for_switch_to_baisc_quality=initData.getIntConf("idcard_waiting_for_switch_to_baisc_quality");
		// OCR input, as this InitData sets it, turns off reuse of the latest record.
		if(initData.hasConf("useOCRForInputNameAndNumber")) useOCRForInputNameAndNumber=initData.getBooleanConf("useOCRForInputNameAndNumber");
		// useOCRForInputNameAndNumber may already be true from init even if this InitData lacks
		// the key. In that case enable_use_lastest_record is forced false and its own key is
		// ignored.
		if(!useOCRForInputNameAndNumber) {
			if(initData.hasConf("enable_use_lastest_record")) enable_use_lastest_record=initData.getBooleanConf("enable_use_lastest_record");
		}else {
			enable_use_lastest_record=false;
		}
		if(initData.hasConf("useCenterFoucs")) useCenterFoucs=initData.getBooleanConf("useCenterFoucs");
		if(initData.hasConf("useRandomFoucs")) useRandomFoucs=initData.getBooleanConf("useRandomFoucs");
		if(initData.hasConf("idcard_enable_manual")) idcard_enable_manual=initData.getBooleanConf("idcard_enable_manual");
		// Both quality bounds are read with getIntConf and widened to float when stored.
		if(initData.hasConf("idcard_qualityV2_min")) idcard_qualityV2_min=initData.getIntConf("idcard_qualityV2_min");
		if(initData.hasConf("idcard_qualityV2_max")) idcard_qualityV2_max=initData.getIntConf("idcard_qualityV2_max");
		if(initData.hasConf("idcard_keepchecking_duration")) idcard_keepchecking_duration=initData.getIntConf("idcard_keepchecking_duration");
		if(initData.hasConf("use_idcard_face_position_checkor")) use_idcard_face_position_checkor=initData.getBooleanConf("use_idcard_face_position_checkor");
		if(initData.hasConf("idcard_face_position_xp")) idcard_face_position_xp=initData.getDoubleConf("idcard_face_position_xp");
		if(initData.hasConf("idcard_face_position_yp")) idcard_face_position_yp=initData.getDoubleConf("idcard_face_position_yp");
		if(initData.hasConf("idcard_face_position_error")) idcard_face_position_error=initData.getDoubleConf("idcard_face_position_error");
		if(initData.hasConf("use_fixed_authcode_interval")) use_fixed_authcode_interval=initData.getBooleanConf("use_fixed_authcode_interval");
		if(initData.hasConf("idcard_send_raw")) idcard_send_raw=initData.getBooleanConf("idcard_send_raw");
		if(initData.hasConf("envLightValue_min")) envLightValue_min=initData.getDoubleConf("envLightValue_min");
		// Width and height are applied only when both keys are present. If just one is present,
		// both keep their previous values, so a configured width never pairs with a -1 height.
		if(initData.hasConf("size_face_video_width")) {
			if(initData.hasConf("size_face_video_height")) {
				size_face_video_width=initData.getIntConf("size_face_video_width");
				size_face_video_height=initData.getIntConf("size_face_video_height");
			}
		}
		if(initData.hasConf("size_face_preview_width")) {
			if(initData.hasConf("size_face_preview_height")) {
				size_face_preview_width=initData.getIntConf("size_face_preview_width");
				size_face_preview_height=initData.getIntConf("size_face_preview_height");
			}
		}
	}
	
}
