// Stand-in for the apphi common-utilities library: only the members this project calls.
package apphi.jcommon.utils;

import java.io.Closeable;

public class JIOUtils {
	/** Closes c if it is not null; a failure to close is ignored. */
	public static void safeClose(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}
}
