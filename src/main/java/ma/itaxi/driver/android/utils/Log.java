/*
 * Forwards debug, error and warning messages to Android's log under one tag, writing "IS NULL" for
 * a null message, and logs only while the debug flag is set.
 */
package ma.itaxi.driver.android.utils;

public class Log {

	private static boolean debug = true;
	private static String TAG = "iTaxi";

	public static void d(String text) {
		if (debug)
			android.util.Log.d(TAG, text == null ? "IS NULL" : text);
	}

	public static void e(String text) {
		if (debug)
			android.util.Log.e(TAG, text == null ? "IS NULL" : text);
	}

	public static void w(String text) {
		if (debug)
			android.util.Log.w(TAG, text == null ? "IS NULL" : text);
	}

}
