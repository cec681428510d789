// Stand-in for the apphi common-utilities library: only the members this project calls.
package apphi.jcommon.utils;

public class JStrUtils {
	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
