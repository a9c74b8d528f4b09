/*
 * Broadcast receiver whose onReceive does nothing, so any intent it gets is ignored.
 */
package pt.collab.onepbx.mobileextensions.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverG729 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
