// Stand-in for the Splunk Mint crash-reporting client: the three calls the app makes, doing nothing
// (no reporting service is used here).
package com.splunk.mint;

import android.content.Context;

public class Mint {

	/**
	 * Does nothing here, unlike Splunk Mint, which starts crash reporting.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableDebug() {
	}
}
