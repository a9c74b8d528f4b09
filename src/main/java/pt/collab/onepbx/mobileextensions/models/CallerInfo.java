/*
 * Looks up a phone contact's display name by the user part of a SIP contact, through the contacts
 * provider's phone lookup, and fills a CallerInfo that callers test with contactExists.
 */
package pt.collab.onepbx.mobileextensions.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import pt.collab.onepbx.mobileextensions.api.SipUri;
import pt.collab.onepbx.mobileextensions.utils.Log;

/**
 * The phone contact whose number matches the user part of a SIP contact.
 */
public class CallerInfo {

	private static final String THIS_FILE = "CallerInfo";

	public boolean contactExists = false;
	public String name;

	/**
	 * A CallerInfo with contactExists false when no phone contact has that number (or the
	 * contacts cannot be read). Runs a provider query: call it off the UI thread.
	 */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		CallerInfo info = new CallerInfo();
		String number = SipUri.parseSipContact(sipUri).userName;
		// A null or empty contact skips the query and reports no contact.
		if (TextUtils.isEmpty(number)) {
			return info;
		}
		// Uri.encode escapes characters such as + or # so the number stays a single path segment.
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(lookup,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (c != null && c.moveToFirst()) {
				info.name = c.getString(0);
				info.contactExists = true;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Contacts lookup failed: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}
}
