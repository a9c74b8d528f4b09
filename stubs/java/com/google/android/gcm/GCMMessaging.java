// Stand-in for the push (GCM) client's registration helper: keeps a locally made registration id in
// SharedPreferences (no push server is contacted).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GCMMessaging {

	private static final String PREFS = "gcm_messaging";
	private static final String REGISTRATION_ID = "registration_id";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	/** Makes and stores a new id unless one is kept; a later getRegistrationId returns it. */
	public static void registerInBackground(Context context) {
		if (getRegistrationId(context).equals(""))
			prefs(context).edit().putString(REGISTRATION_ID, "local-" + UUID.randomUUID()).apply();
	}

	public static void unregister(Context context) {
		clearRegistrationId(context);
	}

	public static void clearRegistrationId(Context context) {
		prefs(context).edit().remove(REGISTRATION_ID).apply();
	}
}
