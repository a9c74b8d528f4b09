/*
 * Mutable account record whose public fields DBAdapter maps one by one to columns. getAllProfiles
 * opens, reads and closes its own adapter on each call, and getDomain derives the registrar host
 * used when registering and building call URIs.
 */
package pt.collab.onepbx.mobileextensions.api;

import android.content.Context;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.db.DBAdapter;

/**
 * A SIP account as stored by DBAdapter. id is -1 until the account is inserted.
 */
public class SipProfile {

	public int id = -1;
	public String display_name = "";
	// Account identity, for example "1234 <sip:1234@host>"
	public String acc_id = "";
	// Registrar, for example "sip:host"
	public String reg_uri = "";
	public String realm = "";
	public String username = "";
	// Password when datatype is 0 (plain)
	public String data = "";
	public String scheme = "Digest";
	public int datatype = 0;
	// 3 TLS, 2 TCP, 1 UDP, 0 other (Config.getTransportTypeID)
	public int transport = 0;
	public String[] proxies = new String[0];

	/**
	 * Every stored account. The app has no way to disable an account, so every account is
	 * active and onlyActive changes nothing.
	 */
	public static ArrayList<SipProfile> getAllProfiles(Context context, boolean onlyActive) {
		DBAdapter db = new DBAdapter(context);
		db.open();
		ArrayList<SipProfile> profiles = db.getAllAccounts();
		db.close();
		return profiles;
	}

	/**
	 * The registrar's host (and port) taken from reg_uri, for example "host:5060" from
	 * "sip:host:5060".
	 */
	public String getDomain() {
		// Strips a leading sip: or sips: and then any URI parameters:
		// "sips:host:5061;transport=tls" gives "host:5061", and a null reg_uri gives "".
		String domain = reg_uri == null ? "" : reg_uri.replaceFirst("^sips?:", "");
		return domain.split(";")[0].trim();
	}
}
