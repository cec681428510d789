// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.utils;

public class UtilsLogger {
	public interface ILogger {
		void log(String s);
	}

	private static ILogger logger;

	/** The one sink that library log lines go to; a later call replaces the earlier sink. */
	public static void setLogger(ILogger l) {
		logger = l;
	}
}
