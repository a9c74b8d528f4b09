/*
 * Forwards debug, error and info messages unchanged to android.util.Log under the caller's tag.
 */
package pt.collab.onepbx.mobileextensions.utils;

/**
 * Thin wrapper over android.util.Log, so the app logs through one place.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
