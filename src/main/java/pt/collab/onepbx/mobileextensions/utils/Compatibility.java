/*
 * Answers two questions about the running device: whether its API level is at least a given one,
 * and whether its screen size class is large or bigger.
 */
package pt.collab.onepbx.mobileextensions.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Compatibility {

	/**
	 * True when the device runs the given API level or a later one.
	 */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * True for large and extra-large screens.
	 */
	public static boolean isTabletScreen(Context context) {
		// The mask keeps only the size bits; the size values rise from small to extra-large, so >=
		// LARGE takes in both large and extra-large.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
