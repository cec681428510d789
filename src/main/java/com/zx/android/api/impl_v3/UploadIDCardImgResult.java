/*
 * Holds one ID-card recognition outcome, an id and parsed JSON, behind a set flag. That flag tells
 * "no answer yet" apart from success (non-blank id) and failure (blank id). restore clears it for
 * reuse.
 */
package com.zx.android.api.impl_v3;

import apphi.jcommon.utils.JStrUtils;

import org.json.JSONObject;

/**
 * 上传身份证后，识别结果类
 *
 */
public class UploadIDCardImgResult {
	/** 结果 */
	private String id; // 结果
	/** 解析结果 */
	private JSONObject parsedValue;// 解析结果

	/** 是否已经设值 */
	private boolean set = false;

	/**
	 * 设置结果
	 * 
	 * @param id
	 * @param parsedValue
	 */
	public synchronized void set(String id, JSONObject parsedValue) {
		this.id = id;
		this.parsedValue = parsedValue;

		this.set = true;
	}

	/**
	 * 是否识别成功
	 */
	public synchronized boolean isSuccessed() {
		// For example, set("", json) makes isFailed true and isSuccessed false, while before any
		// set call both are false.
		return set && !JStrUtils.isBlank(this.id);
	}

	/**
	 * 是否识别失败
	 */
	public synchronized boolean isFailed() {
		return set && JStrUtils.isBlank(this.id);
	}

	/**
	 * 是否已经设置过值；
	 */
	public synchronized boolean isSet() {
		return this.set;
	}

	/**
	 * 清空
	 */
	public synchronized void restore() {
		set = false;
		this.id = null;
		this.parsedValue = null;
	}

	/**
	 * 获取识别出的ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 获取身份信息
	 */
	public JSONObject getParsedValue() {
		return parsedValue;
	}
}
