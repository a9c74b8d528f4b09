/*
 * Delegates to android.util.Base64 with NO_WRAP; the two-argument form ignores its options and
 * returns what the one-argument form returns.
 */
package pt.collab.onepbx.mobileextensions.ws;

/**
 * Base64 for the Basic Authorization header of the SOAP requests. The result is always one line,
 * whatever the options.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** The options (8 at every caller) never add line breaks here. */
	public static String encodeBytes(byte[] source, int options) {
		return encodeBytes(source);
	}
}
