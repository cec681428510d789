/*
 * Implements IUploader for a run that uploads nothing: each add method returns at once without
 * reading its file or URL, and never calls its listener, so no id is ever reported back or saved.
 */
package com.zx.android.api.impl_v3;

import java.io.File;

import org.json.JSONObject;

/**
 * The uploader of a run that uploads nothing: every add is dropped.
 */
public class EmptyUploader implements IUploader {
	@Override
	public void addHandholdIdcarFace(File file, JSONObject idcardOCRRes, UploadByFileListener uploadListener) {
	}

	@Override
	public void addFace(File file, UploadByFileListener uploadListener) {
	}

	@Override
	public void addSpeechVideo(File file, String vEncoderName, DCAPTCHA authCode, int[] audio, UploadByFileListener uploadListener) {
	}

	@Override
	public void addIDCardImgUrl(String url, boolean front, UploadByUrlListener uploadByUrlListener) {
	}

	@Override
	public void addIDCardImg(File file, File rawFile, boolean front, boolean autoShoot, boolean doOCR, UploadByFileListener uploadListener) {
	}
}
