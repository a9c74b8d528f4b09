/*
 * Holds the context it is given for call audio and exposes no methods of its own.
 */
package pt.collab.onepbx.mobileextensions.service;

import android.content.Context;

/**
 * Call audio of the SIP service (the audio device belongs to the SIP stack).
 */
public class MediaManager {

	private final Context context;

	public MediaManager(Context context) {
		this.context = context;
	}
}
