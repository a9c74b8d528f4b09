/*
 * Wraps the SIP engine for the service. It keeps a map of the accounts it registered, turns
 * numbers into call URIs from each account's registrar domain, and feeds codec priorities from the
 * preferences. The constructor sets the static prefsWrapper that setCodecsPriorities reads, then
 * applies the priorities once; destroy releases the engine and forgets the accounts.
 */
package pt.collab.onepbx.mobileextensions.pjsip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;

import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.api.SipUri;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.PreferencesProviderWrapper;

import stubs.sip.SipEngine;

/**
 * The SIP stack as NubitalkService uses it: accounts, calls and codec priorities over the SIP
 * engine. Create it on a thread with a Looper; the engine's results come back on that thread.
 */
public class PjSipService {

	private static final String THIS_FILE = "PjSipService";

	/** Preferences of the running stack; null until a PjSipService has been created. */
	public static PreferencesProviderWrapper prefsWrapper;

	private final Context context;
	private final SipEngine engine;
	// Accounts given to the engine, by id
	private final HashMap<Integer, SipProfile> accounts = new HashMap<Integer, SipProfile>();

	public PjSipService(Context context, SipEngine.Listener listener) {
		this.context = context;
		// Set before setCodecsPriorities runs below, which reads it; every new instance replaces
		// the shared value.
		prefsWrapper = new PreferencesProviderWrapper(context);
		// new Handler() binds to the calling thread's Looper and throws on a thread that has none.
		engine = new SipEngine(new Handler(), listener);
		setCodecsPriorities();
	}

	public SipEngine getEngine() {
		return engine;
	}

	/**
	 * Registers the account; the engine's listener gets the result.
	 */
	public void addAccount(SipProfile account) {
		// Kept by id so removeAllAccounts and isAnyAccountRegistered know which ids to ask the
		// engine about; adding the same id again replaces the earlier entry.
		accounts.put(account.id, account);
		engine.register(account.id, account.username, account.data, account.getDomain());
	}

	public void removeAllAccounts() {
		for (Integer id : accounts.keySet()) {
			engine.unregister(id);
		}
		// Cleared after the loop, not inside it, since removing entries while iterating keySet
		// would throw ConcurrentModificationException.
		accounts.clear();
	}

	public boolean isRegistered(int accountId) {
		return engine.isRegistered(accountId);
	}

	public boolean isAnyAccountRegistered() {
		for (Integer id : accounts.keySet()) {
			if (engine.isRegistered(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SIP URI a number is called at from that account: a SIP URI is kept, a plain number
	 * becomes sip:number@registrar-domain. Null for an unknown account.
	 */
	public String getCallUri(String number, int accountId) {
		SipProfile account = accounts.get(accountId);
		if (account == null) {
			return null;
		}
		// A non-empty domain means the text already has user@host, so sip:1234@host is returned as
		// is, while 1234 on an account with reg_uri sip:host:5060 becomes sip:1234@host:5060.
		if (!SipUri.parseSipContact(number).domain.equals("")) {
			return number;
		}
		return "sip:" + number + "@" + account.getDomain();
	}

	/**
	 * Returns the call id, or -1 when the account is unknown or not registered.
	 */
	public int makeCall(String uri, int accountId) {
		// getCallUri returns null for an unknown account, and this check turns that into -1
		// without calling the engine.
		if (uri == null) {
			return -1;
		}
		return engine.makeCall(accountId, uri);
	}

	public boolean hasActiveCall() {
		return engine.getActiveCallCount() > 0;
	}

	/**
	 * Gives the engine the stored priorities of the band in use: wideband ("wb") on Wi-Fi,
	 * narrowband ("nb") otherwise. A codec with no stored priority keeps the engine's.
	 */
	public void setCodecsPriorities() {
		String band = isOnWifi() ? "wb" : "nb";
		for (String codec : engine.getCodecs()) {
			// The default is the engine's current value as text, which parses back unchanged.
			String priority = prefsWrapper.getCodecPriority(codec, band, String.valueOf(engine.getCodecPriority(codec)));
			try {
				engine.setCodecPriority(codec, Integer.parseInt(priority));
			} catch (NumberFormatException e) {
				// A stored value that is not an integer leaves that codec as it was, and the loop
				// goes on to the next codec.
				Log.e(THIS_FILE, "Bad priority " + priority + " for " + codec);
			}
		}
	}

	public void destroy() {
		engine.destroy();
		accounts.clear();
	}

	private boolean isOnWifi() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// No active network counts as not Wi-Fi, which selects the narrowband priorities.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
