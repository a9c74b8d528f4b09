/*
 * Plain holder of one call's data; only the call id and the remote contact can change after
 * construction.
 */
package pt.collab.onepbx.mobileextensions.api;

/**
 * One SIP call: its id in the SIP stack (-1 when it stands for no real call), the remote party as
 * a SIP contact such as "Bob" <sip:1234@host>, the account it uses and when it started (epoch ms).
 */
public class SipCallSession {

	/**
	 * The no-argument constructor leaves both ids at -1, marking a session with no call and no
	 * account.
	 */
	private int callId = -1;
	private String remoteContact;
	private int accId = -1;
	/**
	 * Zero when the session is built without arguments.
	 */
	private long callStart;

	public SipCallSession() {
	}

	public SipCallSession(int callId, String remoteContact, int accId, long callStart) {
		this.callId = callId;
		this.remoteContact = remoteContact;
		this.accId = accId;
		this.callStart = callStart;
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public void setRemoteContact(String remoteContact) {
		this.remoteContact = remoteContact;
	}

	public int getAccId() {
		return accId;
	}

	public long getCallStart() {
		return callStart;
	}
}
