/*
 * Stands in for the native SIP/media stack (registrar client, call signalling, audio codecs) that
 * PjSipService drives. There is no network or audio device here: an account with a username, a
 * password and a domain registers, and a placed call ends by itself after CALL_LENGTH_MS.
 */
package stubs.sip;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SipEngine {

	/** Results are posted on the engine's Handler, never called from inside the request. */
	public interface Listener {
		void onRegistrationState(int accountId, boolean registered);

		/** codec is the one the call used; duration is in seconds. */
		void onCallEnded(int callId, String codec, long duration);
	}

	/** A placed call lasts this long: with no audio device nobody can talk. */
	public static final long CALL_LENGTH_MS = 3000;

	private final Handler handler;
	private final Listener listener;

	// Codec name -> priority (0 = disabled), in offer order
	private final LinkedHashMap<String, Integer> codecs = new LinkedHashMap<String, Integer>();
	private final HashMap<Integer, Boolean> registered = new HashMap<Integer, Boolean>();
	private final HashMap<Integer, Runnable> pendingRegistrations = new HashMap<Integer, Runnable>();
	private final HashMap<Integer, Runnable> activeCalls = new HashMap<Integer, Runnable>();
	private int nextCallId = 0;

	public SipEngine(Handler handler, Listener listener) {
		this.handler = handler;
		this.listener = listener;
		codecs.put("PCMU/8000/1", 233);
		codecs.put("PCMA/8000/1", 233);
		codecs.put("G729/8000/1", 200);
	}

	public String[] getCodecs() {
		return codecs.keySet().toArray(new String[0]);
	}

	public int getCodecPriority(String codec) {
		Integer priority = codecs.get(codec);
		return priority == null ? 0 : priority;
	}

	public void setCodecPriority(String codec, int priority) {
		if (codecs.containsKey(codec)) {
			codecs.put(codec, priority);
		}
	}

	/**
	 * Registers (or registers again) the account. It registers when username, password and
	 * domain are all non-empty, else the registration fails.
	 */
	public void register(final int accountId, String username, String password, String domain) {
		unregister(accountId);
		final boolean ok = !isEmpty(username) && !isEmpty(password) && !isEmpty(domain);
		Runnable done = new Runnable() {
			@Override
			public void run() {
				pendingRegistrations.remove(accountId);
				registered.put(accountId, ok);
				listener.onRegistrationState(accountId, ok);
			}
		};
		pendingRegistrations.put(accountId, done);
		handler.post(done);
	}

	public void unregister(int accountId) {
		Runnable pending = pendingRegistrations.remove(accountId);
		if (pending != null) {
			handler.removeCallbacks(pending);
		}
		registered.remove(accountId);
	}

	public boolean isRegistered(int accountId) {
		return Boolean.TRUE.equals(registered.get(accountId));
	}

	/**
	 * Calls the SIP URI from a registered account with the enabled codec of highest priority.
	 * Returns the call id, or -1 when the account is not registered or every codec is disabled.
	 */
	public int makeCall(int accountId, String uri) {
		String best = null;
		for (Map.Entry<String, Integer> codec : codecs.entrySet()) {
			if (codec.getValue() > 0 && (best == null || codec.getValue() > codecs.get(best))) {
				best = codec.getKey();
			}
		}
		if (!isRegistered(accountId) || isEmpty(uri) || best == null) {
			return -1;
		}
		final int callId = nextCallId++;
		final String codec = best;
		final long start = SystemClock.uptimeMillis();
		Runnable end = new Runnable() {
			@Override
			public void run() {
				activeCalls.remove(callId);
				listener.onCallEnded(callId, codec, (SystemClock.uptimeMillis() - start) / 1000);
			}
		};
		activeCalls.put(callId, end);
		handler.postDelayed(end, CALL_LENGTH_MS);
		return callId;
	}

	public int getActiveCallCount() {
		return activeCalls.size();
	}

	/** Drops every registration and call without reporting them. */
	public void destroy() {
		for (Runnable r : pendingRegistrations.values()) {
			handler.removeCallbacks(r);
		}
		for (Runnable r : activeCalls.values()) {
			handler.removeCallbacks(r);
		}
		pendingRegistrations.clear();
		activeCalls.clear();
		registered.clear();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
