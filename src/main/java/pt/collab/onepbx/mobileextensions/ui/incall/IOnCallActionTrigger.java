/*
 * Declares integer codes for call actions, which are passed to onTrigger together with the call
 * session, plus a callback that turns the video display on or off.
 */
package pt.collab.onepbx.mobileextensions.ui.incall;

import pt.collab.onepbx.mobileextensions.api.SipCallSession;

/** 
 * Simple interface used to trigger a call action 
 *
 */
public interface IOnCallActionTrigger {

	/**
	 * Codes run from 0x01 to 0x1A with no value repeated, so each value names exactly one action.
	 */
	int CLEAR_CALL = 0x01;


	int TAKE_CALL = 0x02; 
	int DECLINE_CALL = 0x03; 
	
	int DIALPAD_ON = 0x04;
	int DIALPAD_OFF = 0x05;
	
	int MUTE_ON = 0x06;
	int MUTE_OFF = 0x07;
	
	int BLUETOOTH_ON= 0x08;
	int BLUETOOTH_OFF= 0x09;
	
	int SPEAKER_ON= 0x0A;
	int SPEAKER_OFF= 0x0B;
	
	int DETAILED_DISPLAY = 0x0C;

	int TOGGLE_HOLD = 0x0D;
	
	int MEDIA_SETTINGS = 0x0E;
	
	int ADD_CALL = 0x0F;
	
	int XFER_CALL = 0x10;
	
	int HOLD_ON = 0x11;
	
	int HOLD_OFF = 0x12;
	
	int SWITCH_GSM = 0x13;

	int TAKE_GSM = 0x14;
	
	int MORE_ON = 0x15;

	int MORE_OFF = 0x16;
	
	int XFER_ACTIVE_CALL = 0x17;
	
	// Conference call
	int CONFERENCE_CALL_ON = 0x18;
	int CONFERENCE_CALL_OFF = 0x19;
	
	int ALTERNATE_CALL = 0x1A;
	public void onDisplayVideo(boolean display);
	
	/**
	 * whatToTrigger is one of the codes above, and call is the session passed with that code.
	 */
	public void onTrigger(int whatToTrigger, SipCallSession call);
	
			
}
