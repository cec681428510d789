package com.zx.android.api.impl_v3;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The pictures and video this user took (ID front, ID back, face, speech video), kept in
 * SharedPreferences so the auth center can show them in a later run. A getter never returns null:
 * one that was never saved is a file that does not exist.
 */
public class LocalSavedFiles {
	private static final String KEY_IDCARD_FRONT = "idcardFront";
	private static final String KEY_IDCARD_BACK = "idcardBack";
	private static final String KEY_FACE = "face";
	private static final String KEY_SPEECH = "speech";

	private SharedPreferences sp;
	private String uid;

	public LocalSavedFiles(Context context) {
		this.sp = context.getApplicationContext().getSharedPreferences("sdk.files", Context.MODE_PRIVATE);
		this.uid = AuthImplHelper.getInstance().getClientUserId();
	}

	private File get(String key) {
		return new File(sp.getString(uid + "_" + key, ""));
	}

	private void set(String key, File file) {
		sp.edit().putString(uid + "_" + key, file.getAbsolutePath()).commit();
	}

	public File getIdcardFront() {
		return get(KEY_IDCARD_FRONT);
	}

	public void setIdcardFront(File file) {
		set(KEY_IDCARD_FRONT, file);
	}

	public File getIdcardBack() {
		return get(KEY_IDCARD_BACK);
	}

	public void setIdcardBack(File file) {
		set(KEY_IDCARD_BACK, file);
	}

	public File getFace() {
		return get(KEY_FACE);
	}

	public void setFace(File file) {
		set(KEY_FACE, file);
	}

	public File getSpeech() {
		return get(KEY_SPEECH);
	}

	public void setSpeech(File file) {
		set(KEY_SPEECH, file);
	}
}
