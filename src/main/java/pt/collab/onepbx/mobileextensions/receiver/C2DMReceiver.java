package pt.collab.onepbx.mobileextensions.receiver;

/**
 * Holds only extra keys and message-type names; with no methods, nothing here handles messages.
 */
public class C2DMReceiver {

	// Log Identifier
	private static final String THIS_FILE = "C2DM";

	// New Call Extra Filter needed to know if sip registered should be started first
	public static final String EXTRA_NEW_CALL 	= "NewCall";
	public static final String EXTRA_REGISTER	= "NewRegister";
	
	// Message Types
	private static final String CALL_ARRIVED = "CallArrived";
	private static final String CALL_MISSED	 = "CallMissed";
		
}
