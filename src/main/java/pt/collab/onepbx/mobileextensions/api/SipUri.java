/*
 * Splits a SIP contact into display name, scheme, user part and host with one anchored regex. Text
 * it cannot match is treated as a bare user part, and getDisplayedSimpleContact picks the most
 * readable of these pieces.
 */
package pt.collab.onepbx.mobileextensions.api;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SIP contacts such as "Bob" <sip:1234@host;transport=tls> or sip:1234@host.
 */
public class SipUri {

	// Group 1 display name, 2 scheme, 3 user part, 4 host (and parameters)
	private static final Pattern SIP_CONTACT = Pattern
			.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sips?):([^@]*)@([^>]*)(?:>)?$");

	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String scheme = "sip";
		public String userName = "";
		public String domain = "";
	}

	/**
	 * A text that is no SIP contact (a plain number) gives that text as userName.
	 */
	public static ParsedSipContactInfos parseSipContact(String sipContact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		if (sipContact == null) {
			return infos;
		}
		Matcher m = SIP_CONTACT.matcher(sipContact.trim());
		// "Bob" <sip:1234@host;transport=tls> gives display name Bob, scheme sip, user 1234, and
		// domain host once everything after ; is cut.
		if (m.matches()) {
			infos.displayName = m.group(1).trim();
			infos.scheme = m.group(2);
			infos.userName = m.group(3);
			infos.domain = m.group(4).split(";")[0];
		} else {
			// A plain number such as 1234 has no @, so it fails the match and keeps the default
			// scheme and an empty domain; PjSipService relies on that empty domain.
			infos.userName = sipContact.trim();
		}
		return infos;
	}

	/**
	 * The display name, or else the user part, or else the text as given.
	 */
	public static String getDisplayedSimpleContact(CharSequence sipContact) {
		ParsedSipContactInfos infos = parseSipContact(sipContact == null ? null : sipContact.toString());
		if (!TextUtils.isEmpty(infos.displayName)) {
			return infos.displayName;
		}
		if (!TextUtils.isEmpty(infos.userName)) {
			return infos.userName;
		}
		return sipContact == null ? "" : sipContact.toString();
	}
}
