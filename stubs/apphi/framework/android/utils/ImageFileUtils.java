// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ImageFileUtils {
	/** The file's bytes as Base64 text, as the server takes an image or video; null when unreadable. */
	public static String genImageArg_byFile(File file) {
		try {
			return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves bmp as a JPEG named name in dir; its absolute path, or null on failure. */
	public static String saveBitmap(Bitmap bmp, File dir, int quality, String name) {
		File f = new File(dir, name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			if (bmp == null || !bmp.compress(Bitmap.CompressFormat.JPEG, quality, os)) return null;
			return f.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
