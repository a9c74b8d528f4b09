/*
 * Action names shared by the senders and receivers of the app's broadcasts. Each is the package
 * prefix plus a suffix, so a receiver matches only when both sides read the same field.
 */
package pt.collab.onepbx.mobileextensions.api;

/**
 * Broadcast actions between the screens, ServiceManager and the SIP service (NubitalkService).
 */
public class SipManager {

	/**
	 * Keeps these actions in the app's own namespace, apart from platform action names.
	 */
	private static final String PREFIX = "pt.collab.onepbx.mobileextensions.";

	/** Start (or restart) SIP: a push arrived or a screen came to the front. */
	public static String INTENT_REGISTER_FROM_PUSH = PREFIX + "REGISTER_FROM_PUSH";
	/** Stop SIP unless a call is in progress: the app went to the background. */
	public static String INTENT_REGISTER_STOP = PREFIX + "REGISTER_STOP";
	public static String INTENT_CONNECTIVITY_CHANGED = PREFIX + "CONNECTIVITY_CHANGED";
	/** The SIP service stops when no call is in progress (extra "maintain_not": keep the notice). */
	public static String ACTION_SIP_CAN_BE_STOPPED = PREFIX + "SIP_CAN_BE_STOPPED";
	/** Sent by the SIP service when a registration run has ended. */
	public static String ACTION_REGISTER_FINISH = PREFIX + "REGISTER_FINISH";
	/** Sent by the SIP service when a call has ended. */
	public static String ACTION_CALL_FINISH = PREFIX + "CALL_FINISH";
	/** Start SIP once the user is signed in. */
	public static String INTENT_MANAGER_START = PREFIX + "MANAGER_START";
}
