package com.zx.android.api.impl_v3;

import com.zx.android.api.impl_v3.api.APIImpl;

import java.io.File;

import org.json.JSONObject;

/**
 * Queues the flow's uploads: ID card sides, face, hand-held ID face and the speech video. Each
 * listener hears the id the server gave (blank when the upload failed).
 */
public interface IUploader {
	interface UploadByFileListener {
		void onUploaded(File file, String id, APIImpl.JSONObjectHolder holder);
	}

	interface UploadByUrlListener {
		void onUploaded(String url, String id);
	}

	void addHandholdIdcarFace(File file, JSONObject idcardOCRRes, UploadByFileListener uploadListener);

	void addFace(File file, UploadByFileListener uploadListener);

	void addSpeechVideo(File file, String vEncoderName, DCAPTCHA authCode, int[] audio, UploadByFileListener uploadListener);

	void addIDCardImgUrl(String url, boolean front, UploadByUrlListener uploadByUrlListener);

	void addIDCardImg(File file, File rawFile, boolean front, boolean autoShoot, boolean doOCR, UploadByFileListener uploadListener);
}
