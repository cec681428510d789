/*
 * Collects timing, retry, quality, image-ID and log data for one verification session and turns it
 * into a nested JSON report. Callers set the public fields directly as each stage runs: ID-card
 * front, ID-card back, liveness face, hand-held face and auth code. They then call toJSONObject to
 * build the report. The constructor sends UtilsLogger output into a bounded list through
 * appendLog, and that list becomes the report's "logs" array. Two SDKImpl statics shape the
 * result: log_maxItems caps the list, and use_handHoldIDCard decides whether the hand-held fields
 * appear.
 */
package com.zx.android.api.impl_v3;

import apphi.framework.android.utils.JSONUtils;
import apphi.framework.android.utils.UtilsLogger;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.sensor.FloatDataCatcher;
import com.zx.android.api.impl_v3.sensor.LongDataCatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthImplStatData{
	
	public boolean initialized=false;
	/**
	 * Log lines kept oldest first, and never more than SDKImpl.log_maxItems of them.
	 */
	private List<String> logs=new ArrayList<>();
	
	/**
	 * Set when the object is built, so the top-level token runs from construction to whatever
	 * endTimeMs the caller assigns.
	 */
	public long startTimeMs=System.currentTimeMillis();
	public long endTimeMs;
	
	public String useLastestRecord;
	
	public long idcardFrontStartTimeMs;
	public long idcardFrontEndTimeMs;
	public int idcardFrontTimes;
	public boolean idcardFrontCanceled;
	public float idcardFrontQuality;
	public LongDataCatcher idcardFrontFoucsTimePointCatcher=new LongDataCatcher(40);
	public FloatDataCatcher idcardFrontQualityCatcher=new FloatDataCatcher(40);
	public String idcardFront_imgId;
	public long idcardBackStartTimeMs;
	public long idcardBackEndTimeMs;
	public int idcardBackTimes;
	public boolean idcardBackCanceled;
	public LongDataCatcher idcardBackFoucsTimePointCatcher=new LongDataCatcher(40);
	public FloatDataCatcher idcardBackQualityCatcher=new FloatDataCatcher(40);
	public float idcardBackQuality;
	public String idcardBack_imgId;
	
	public long livenessStartTimeMs;
	public long livenessEndTimeMs;
	public boolean livenessCanceled;
	public long faceStartTimeMs;
	public long faceEndTimeMs;
	public int faceQuality;
	public int faceBrightness;
	public String faceImgId;
	
	//手持身份证中人脸
	public long idcardHandHoldFaceStartTimeMs;
	public long idcardHandHoldFaceEndTimeMs;
	public String handholdIdcardFaceImgId;
	
	public long authCodeStartTimeMs;
	public long authCodeEndTimeMs;
	public LongDataCatcher speechDBsCatcher=new LongDataCatcher(Integer.MAX_VALUE);
	public LongDataCatcher speechDBsVarianceCatcher=new LongDataCatcher(Integer.MAX_VALUE);
	/**
	 * Appended to from elsewhere; each is written to the report only when its text is not blank.
	 */
	public StringBuffer faceLog=new StringBuffer();
	public StringBuffer authLog=new StringBuffer();
	public String authCodeVideoId;
	public int authCodeTimes;
	
	
	/**
	 * Builds top-level fields, then idcard_front and idcard_back objects, then a liveness object
	 * with face and authCode children. Catchers whose size is 0, blank IDs and blank logs are left
	 * out rather than written empty.
	 */
	public JSONObject toJSONObject(Boolean doneOrCanceled) {
		JSONObject jo=new JSONObject();
		
		// A null argument reports DONE, true reports REG and false reports CANCEL.
		JSONUtils.put(jo, "status", doneOrCanceled!=null?(doneOrCanceled?"REG":"CANCEL"):"DONE");
		JSONUtils.put(jo, "initialized", initialized);
		JSONUtils.put(jo, "startTimeMs", startTimeMs);
		// Integer division truncates, so 2500 ms gives "2s" and 999 ms gives "0s". This token is
		// written whatever endTimeMs holds, unlike the face and authCode tokens.
		JSONUtils.put(jo, "token", ((endTimeMs-startTimeMs)/1000)+"s");
		JSONUtils.put(jo, "useLastestRecord", useLastestRecord);
		JSONUtils.put(jo, "ver", SDKImpl.SDK_VERSION_BUILD_INFO);
		
		JSONObject jo_front=new JSONObject();
		JSONUtils.put(jo, "idcard_front", jo_front);
		JSONUtils.put(jo_front, "startTimeMs", idcardFrontStartTimeMs);
		JSONUtils.put(jo_front, "token", ((idcardFrontEndTimeMs-idcardFrontStartTimeMs)/1000)+"s");
		JSONUtils.put(jo_front, "times", idcardFrontTimes);
		JSONUtils.put(jo_front, "canceled", idcardFrontCanceled);
		JSONUtils.put(jo_front, "quality", idcardFrontQuality);
		// A catcher is serialized through its own toJSONObject only when it holds at least one
		// entry.
		if(idcardFrontFoucsTimePointCatcher.size()>0) {
			JSONUtils.put(jo_front, "focusTimePoints", idcardFrontFoucsTimePointCatcher.toJSONObject());
		}
		if(idcardFrontQualityCatcher.size()>0) {
			JSONUtils.put(jo_front, "qualities", idcardFrontQualityCatcher.toJSONObject());
		}
		if(!JStrUtils.isBlank(idcardFront_imgId)) {
			JSONUtils.put(jo_front, "imgId", idcardFront_imgId);
		}
		
		JSONObject jo_back=new JSONObject();
		JSONUtils.put(jo, "idcard_back", jo_back);
		JSONUtils.put(jo_back, "startTimeMs", idcardBackStartTimeMs);
		JSONUtils.put(jo_back, "token", ((idcardBackEndTimeMs-idcardBackStartTimeMs)/1000)+"s");
		JSONUtils.put(jo_back, "times", idcardBackTimes);
		JSONUtils.put(jo_back, "canceled",idcardBackCanceled);
		JSONUtils.put(jo_back, "quality",idcardBackQuality);
		if(idcardBackFoucsTimePointCatcher.size()>0) {
			JSONUtils.put(jo_back, "focusTimePoints", idcardBackFoucsTimePointCatcher.toJSONObject());
		}
		if(idcardBackQualityCatcher.size()>0) {
			JSONUtils.put(jo_back, "qualities", idcardBackQualityCatcher.toJSONObject());
		}
		if(!JStrUtils.isBlank(idcardBack_imgId)) {
			JSONUtils.put(jo_back, "imgId", idcardBack_imgId);
		}
		
		JSONObject jo_liveness=new JSONObject();
		JSONUtils.put(jo, "liveness", jo_liveness);
		JSONUtils.put(jo_liveness, "startTimeMs", livenessStartTimeMs);
		JSONUtils.put(jo_liveness, "token", ((livenessEndTimeMs-livenessStartTimeMs)/1000)+"s");
		JSONUtils.put(jo_liveness, "canceled", livenessCanceled);
		
		JSONObject jo_face=new JSONObject();
		JSONUtils.put(jo_liveness, "face", jo_face);
		JSONUtils.put(jo_face, "startTimeMs", faceStartTimeMs);
		// With faceEndTimeMs still 0, only the start time is reported.
		if(faceEndTimeMs>0) {
			JSONUtils.put(jo_face, "token", ((faceEndTimeMs-faceStartTimeMs)/1000)+"s");
		}
		JSONUtils.put(jo_face, "quality", faceQuality);
		JSONUtils.put(jo_face, "brightness", faceBrightness);
		if(!JStrUtils.isBlank(faceImgId)) {
			JSONUtils.put(jo_face, "imgId", faceImgId);
		}
		if(!JStrUtils.isBlank(faceLog.toString())) {
			JSONUtils.put(jo_face, "log", faceLog.toString());
		}
		// The flag is read at serialization time, so its current value decides whether these
		// fields appear.
		if(SDKImpl.use_handHoldIDCard) {
			JSONUtils.put(jo_face, "idcardHandHoldFaceStartTimeMs", idcardHandHoldFaceStartTimeMs);
			if(idcardHandHoldFaceEndTimeMs>0) {
				JSONUtils.put(jo_face, "idcardHandHoldFaceEndTimeMs", idcardHandHoldFaceEndTimeMs);
				// This value is the raw millisecond difference as a number, not a seconds string;
				// for example, start 1000 and end 4500 give 3500.
				JSONUtils.put(jo_face, "idcardHandHoldFaceToken", idcardHandHoldFaceEndTimeMs-idcardHandHoldFaceStartTimeMs);
			}
			if(!JStrUtils.isBlank(handholdIdcardFaceImgId)) {
				JSONUtils.put(jo_face, "handholdIdcardFaceImgId", handholdIdcardFaceImgId);
			}
		}
		
		
		JSONObject jo_authCode=new JSONObject();
		JSONUtils.put(jo_liveness, "authCode", jo_authCode);
		JSONUtils.put(jo_authCode, "startTimeMs", authCodeStartTimeMs);
		if(authCodeEndTimeMs>0) {
			JSONUtils.put(jo_authCode, "token", ((authCodeEndTimeMs-authCodeStartTimeMs)/1000)+"s");
		}
		if(!JStrUtils.isBlank(authLog.toString())) {
			JSONUtils.put(jo_authCode, "log", authLog.toString());
		}
		if(speechDBsCatcher.size()>0) {
			JSONUtils.put(jo_authCode, "dbs", speechDBsCatcher.toJSONObject());
		}
		if(speechDBsVarianceCatcher.size()>0) {
			JSONUtils.put(jo_authCode, "dbsV", speechDBsVarianceCatcher.toJSONObject());
		}
		if(!JStrUtils.isBlank(authCodeVideoId)) {
			JSONUtils.put(jo_authCode, "videoId", authCodeVideoId);
		}
		JSONUtils.put(jo_authCode, "times", authCodeTimes);
		
		
		if(logs!=null && logs.size()>0) {
			JSONArray ja_logs=new JSONArray();
			for (String log : logs) {
				ja_logs.put(log);
			}
			JSONUtils.put(jo, "logs", ja_logs);
		}
		
		return jo;
	}

	/**
	 * Each construction registers a logger that forwards UtilsLogger lines into this instance's
	 * appendLog.
	 */
	public AuthImplStatData() {
		super();
		UtilsLogger.setLogger(new UtilsLogger.ILogger() {
			@Override
			public void log(String s) {
				appendLog(s);
			}
		});
	}

	/**
	 * Once the list exceeds SDKImpl.log_maxItems, the oldest line is dropped. With the default of
	 * 300, the 301st call removes the first line, so the size stays at 300.
	 */
	public void appendLog(String s) {
		logs.add(s);
		if(logs.size()>SDKImpl.log_maxItems) {
			logs.remove(0);
		}
	}
	
}
