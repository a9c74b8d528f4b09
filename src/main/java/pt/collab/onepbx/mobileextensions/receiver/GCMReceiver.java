/*
 * Turns GCM push messages into app broadcasts or a notification, with the "Type" extra choosing
 * the path. CallArrived makes sure ServiceManager is running and asks it to register SIP for a new
 * call. CallMissed asks it to stop SIP when the home screen is not shown. Message posts a
 * notification that opens SipHome. Connectivity-change intents reaching onMessage are re-sent as
 * INTENT_CONNECTIVITY_CHANGED for ServiceManager's receiver.
 */
package pt.collab.onepbx.mobileextensions.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.lanmeno.im.Views.ConversationActivity;
import com.google.android.gcm.GCMIntentService;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;

public class GCMReceiver extends GCMIntentService {

	// Log Identifier
	private static final String THIS_FILE = "GCM";

	// New Call Extra Filter needed to know if sip registered should be started first
	public static final String EXTRA_NEW_CALL = "NewCall";
	public static final String EXTRA_REGISTER = "NewRegister";

	// Message Types
	private static final String CALL_ARRIVED = "CallArrived";
	private static final String CALL_MISSED = "CallMissed";
	private static final String MESSAGE_RECEIVE = "Message";

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.d(THIS_FILE, "OnMessage");
		Bundle b = intent.getExtras();
		// The type is read only when extras exist; with no extras or no "Type", every message
		// branch is skipped and only the connectivity check below runs.
		String message_type = b != null ? (String) b.get("Type") : null;

		if (b != null && message_type != null) {

			Log.d(THIS_FILE, "Register: " + message_type);

			if (message_type.compareTo(CALL_ARRIVED) == 0) {
				Log.d(THIS_FILE,"SendBroadcast to register SIP");
				Log.d(THIS_FILE,"Service Started? "	+ ServiceManager.serviceStarted);
				// Start Service if not Started to Receive Sippm service Broadcasts Actions
				if (!ServiceManager.serviceStarted) {
					// ServiceManager sets serviceStarted in onStartCommand and clears it in
					// onDestroy, so this start happens once per service lifetime.
					startService(new Intent(this,ServiceManager.class));
					try {
						// The one-second pause lets the started ServiceManager run onStartCommand
						// and register its receiver for INTENT_REGISTER_FROM_PUSH before the
						// broadcast below is sent.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Intent it = new Intent(SipManager.INTENT_REGISTER_FROM_PUSH);
				it.putExtra("foreground", true);
				// ServiceManager's receiver reads EXTRA_NEW_CALL to start SIP with maintain_not
				// and in_call set even when the app is not in the foreground.
				it.putExtra(EXTRA_NEW_CALL, true);
				context.sendBroadcast(it);

			} else if ((message_type.compareTo(CALL_MISSED) == 0)) {
				// Config.isVarejo picks which home screen decides this: HomeVarejo when set,
				// SipHome otherwise; SIP stays up while that screen is shown.
				if (((!Config.isVarejo) && (!SipHome.onForeground))
						|| ((Config.isVarejo) && (!HomeVarejo.onForeground))) {
					// Stop SIP
					Log.d(THIS_FILE,"SendBroadcast to Stop SIP");
					Intent it = new Intent(SipManager.INTENT_REGISTER_STOP);
					context.sendBroadcast(it);
				}

			} else if (message_type.compareTo(MESSAGE_RECEIVE) == 0) {

				String name = (String) b.get("From"); 
				String message = (String) b.get("msg");
				String number = (String) b.get("id");

				ShowNotification(context,name,message,number);
			}
		}
		
		// Forward connectivity changes as an application broadcast
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			Log.d(THIS_FILE,"Connectivity: "+ServiceManager.notRegistering);
			// ServiceManager reacts by rebuilding its timer and retrying SIP registration two
			// seconds later.
			Intent it = new Intent(SipManager.INTENT_CONNECTIVITY_CHANGED);
			context.sendBroadcast(it);
		}
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	/**
	 * Posts an auto-cancelling notification with the default notification sound and a blinking
	 * light; tapping it opens SipHome with ShowGroupMessage set.
	 */
	public static void ShowNotification(Context mContext, String name,String message,String id) {
		Intent resultIntent = new Intent(mContext, SipHome.class);
		resultIntent.putExtra("ShowGroupMessage", true);
		// A pending intent already kept for SipHome gets these extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0,
				  resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Build Notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext).setSound(alarmSound)
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(R.drawable.ic_sms).setContentTitle(name)
				.setLights(Color.argb(255, 0, 155, 167), 500, 1000)
				.setContentText(message).setAutoCancel(true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ConversationActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);

		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		if (id.contains("@")){
			// Only the part before the first "@" is kept, so "1234@host" becomes "1234".
			String parts[] = id.split("@");
			id = parts[0];
		}
		// If the remaining id is not an integer, the catch leaves -1, so all such messages share
		// one notification id.
		int numberIdentifier = -1;
		try{
			numberIdentifier = Integer.valueOf(id);
		} catch (Exception e) {
			Log.e("Notification_IM", "Error: " + e);
		}
		// Notifying with an id already in use replaces the earlier notification, so one sender
		// shows only its latest message.
		mNotificationManager.notify(numberIdentifier, mBuilder.build());

	}
}
