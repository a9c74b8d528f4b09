package pt.collab.onepbx.mobileextensions.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipProfileState;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.widgets.RegistrationNotification;

/**
 * The ongoing notification that lists the registered SIP accounts. Every instance posts under
 * the same id, so any of them can remove it.
 */
public class SipNotifications {

	public static final int REGISTER_NOTIF_ID = 1;
	private static final String CHANNEL_ID = "registration";

	private final Context context;
	private NotificationManager notificationManager;

	public SipNotifications(Context context) {
		this.context = context;
	}

	public void onServiceCreate() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * Shows one row per account (at most three, as RegistrationNotification has); tapping it
	 * opens the home screen.
	 */
	public void notifyRegisteredAccounts(ArrayList<SipProfileState> activeAccountsInfos) {
		RegistrationNotification contentView = new RegistrationNotification(context.getPackageName());
		contentView.clearRegistrations();
		contentView.addAccountInfos(context, activeAccountsInfos);

		Intent intent = new Intent(context, Config.isVarejo ? HomeVarejo.class : SipHome.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.nubitalk_notification_image)
				.setContentTitle(context.getString(R.string.app_name))
				.setContent(contentView)
				.setContentIntent(contentIntent)
				.setOngoing(true);
		notificationManager.notify(REGISTER_NOTIF_ID, builder.build());
	}

	public void cancelRegisters() {
		notificationManager.cancel(REGISTER_NOTIF_ID);
	}
}
