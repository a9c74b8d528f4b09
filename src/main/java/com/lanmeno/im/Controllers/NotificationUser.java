/*
 * Resolves the device's default notification sound on each call and plays it once; nothing is kept
 * between calls.
 */
package com.lanmeno.im.Controllers;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Alerts the user of a new IM message.
 */
public class NotificationUser {

	/**
	 * Plays the device's default notification sound.
	 */
	public static void PlaySoundMessage(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
		// RingtoneManager returns null when it cannot build a ringtone for the URI, and the alert
		// then stays silent.
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
