/*
 * Holds one missed call: an ID, a call time and the caller's user and host, in public fields the
 * accessors read and write.
 */
package pt.collab.onepbx.mobileextensions.models;

public class MissedCall {
	public String CallTime;
	public String FromUser;
	public String FromHost;
	public int ID;
	
	public MissedCall() { }
	
	/**
	 * Fills every field through its setter; the no-argument constructor instead leaves the strings
	 * null and ID at 0.
	 */
	public MissedCall(int ID, String callTime,
            			String fromUser, String fromHost)
	{
		setID(ID);
		setCallTime(callTime);
		setFromUser(fromUser);
		setFromHost(fromHost);
	}

	public String getCallTime() {
		return CallTime;
	}

	public void setCallTime(String callTime) {
		CallTime = callTime;
	}

	public String getFromUser() {
		return FromUser;
	}

	public void setFromUser(String fromUser) {
		FromUser = fromUser;
	}

	public String getFromHost() {
		return FromHost;
	}

	public void setFromHost(String fromHost) {
		FromHost = fromHost;
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}
}
