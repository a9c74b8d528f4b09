/*
 * Reads and writes typed settings in the default shared preferences, with its own table of boolean
 * defaults used both when a key is missing on read and by resetAllDefaultValues. changeTransport
 * and the codec methods build keys from parts, "enable_" plus a transport and "codec_" plus band
 * and codec, so readers of those keys must build them the same way.
 */
package pt.collab.onepbx.mobileextensions.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App and SIP stack settings, kept in the default shared preferences.
 */
public class PreferencesProviderWrapper {

	// Defaults of the boolean settings, written by resetAllDefaultValues
	private static final HashMap<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();
	static {
		BOOLEAN_DEFAULTS.put("lock_wifi", true);
		BOOLEAN_DEFAULTS.put("lock_wifi_perfs", false);
		BOOLEAN_DEFAULTS.put("enable_udp", false);
		BOOLEAN_DEFAULTS.put("enable_tcp", false);
		BOOLEAN_DEFAULTS.put("enable_tls", true);
	}

	/**
	 * Lower case, matching the enable_ keys in BOOLEAN_DEFAULTS.
	 */
	private static final String[] TRANSPORTS = {"udp", "tcp", "tls"};

	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * Uses this wrapper's default for the key, or false for a key it has none for.
	 */
	public boolean getPreferenceBooleanValue(String key) {
		Boolean defaultValue = BOOLEAN_DEFAULTS.get(key);
		// A missing key with no default in the table reads false; a stored value always wins.
		return prefs.getBoolean(key, defaultValue != null && defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes at once and returns only after the write.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void resetAllDefaultValues() {
		SharedPreferences.Editor editor = prefs.edit();
		// Only the boolean keys in the table are reset; other settings, such as codec priorities,
		// are left alone.
		for (Map.Entry<String, Boolean> entry : BOOLEAN_DEFAULTS.entrySet()) {
			editor.putBoolean(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * Enables the SIP stack's given transport ("tls", "tcp" or "udp", any case) and disables the
	 * others.
	 */
	public void changeTransport(String transport) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String t : TRANSPORTS) {
			// Any other text, such as "sctp", turns all three off.
			editor.putBoolean("enable_" + t, t.equalsIgnoreCase(transport));
		}
		editor.commit();
	}

	/**
	 * Priority of a codec ("PCMU/8000/1") for a band ("nb" narrowband, "wb" wideband); "0"
	 * disables it.
	 */
	public void setCodecPriority(String codec, String band, String priority) {
		prefs.edit().putString(codecKey(codec, band), priority).commit();
	}

	public String getCodecPriority(String codec, String band, String defaultValue) {
		return prefs.getString(codecKey(codec, band), defaultValue);
	}

	private static String codecKey(String codec, String band) {
		// For "PCMU/8000/1" and "nb" the key is "codec_nb_PCMU/8000/1".
		return "codec_" + band + "_" + codec;
	}
}
