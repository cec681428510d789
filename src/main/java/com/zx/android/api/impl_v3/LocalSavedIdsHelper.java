package com.zx.android.api.impl_v3;

import android.content.Context;
import android.content.SharedPreferences;

import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.api.APIImpl;

import java.io.File;

/**
 * The ids the server gave to this user's uploads, one per slot (0 ID front, 1 ID back, 2 face,
 * 3 speech video, 4 hand-held ID face), kept in SharedPreferences so a later run can reuse them.
 */
public class LocalSavedIdsHelper {
	public static class ID {
		private String id;

		public ID(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private SharedPreferences sp;

	protected LocalSavedIdsHelper() {
	}

	public LocalSavedIdsHelper(Context context, String uid) {
		this.sp = context.getSharedPreferences("sdk.ids." + uid, Context.MODE_PRIVATE);
	}

	/** The id saved in slot, or null when none is. */
	public ID get(int slot) {
		String id = sp.getString(String.valueOf(slot), "");
		return JStrUtils.isBlank(id) ? null : new ID(id);
	}

	protected void save(int slot, String id) {
		sp.edit().putString(String.valueOf(slot), id).commit();
	}

	/** A listener that saves a non-blank uploaded id in slot. */
	public IUploader.UploadByFileListener createUploadListener(final int slot) {
		return new IUploader.UploadByFileListener() {
			@Override
			public void onUploaded(File file, String id, APIImpl.JSONObjectHolder holder) {
				if (!JStrUtils.isBlank(id)) {
					save(slot, id);
				}
			}
		};
	}
}
