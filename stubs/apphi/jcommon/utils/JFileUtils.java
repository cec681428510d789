// Stand-in for the apphi common-utilities library: only the members this project calls.
package apphi.jcommon.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JFileUtils {
	/** Copies src over dest; false when the copy fails. */
	public static boolean copy(File src, File dest) {
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
