/*
 * Keeps SIP registration in step with push messages, screen state, connectivity and call events,
 * by starting NubitalkService or by broadcasting that it may stop. onStartCommand registers one
 * inner receiver for these actions (just INTENT_REGISTER_STOP when push is unsupported), may take
 * a Wi-Fi lock and prepares a timer task that a connectivity change schedules. Static fields such
 * as serviceStarted, notRegistering, serviceIntent and regId are shared with GCMReceiver and the
 * receiver's branches. The push-mode and push-support accessors act only after onStartCommand has
 * set singleton.
 */
package pt.collab.onepbx.mobileextensions.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gcm.GCMMessaging;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.service.SipNotifications;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Compatibility;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.PreferencesProviderWrapper;

public class ServiceManager extends Service {

	// Log Identifier
	private final static String THIS_FILE = "SERVICE_MANAGER";

	// Service Manager instance
	private static ServiceManager singleton;

	// Service status checkers
	public static boolean notRegistering = true;

	// Intent to start the SIP Service
	public static Intent serviceIntent;

	// Device registration code for Push Notifications and Account Id in push
	// servers database
	public static String regId;

	// Push mode status
	private static boolean isInPushModeOn = false;

	// Support Push Notifications
	public static boolean supportPush = true;

	// Look up preference class
	private PreferencesProviderWrapper prefProviderWrapper;	

	// Intent Broadcast Receiver
	private ServiceDeviceStateReceiver deviceStateReceiver;

//TODO: Adapt to multiple profiles
	// List of available profiles
	ArrayList<SipProfile> proflist;

	// Wifi Lock control
	private WifiManager.WifiLock wifiLock;

	// Timer Variables
	private Timer serviceTimer;
	/**
	 * Built fresh by scheduleTimer, but it runs only when the connectivity branch schedules it,
	 * two seconds after the change.
	 */
	private TimerTask serviceTimerTask;

	// Start Sip Service Status
	public static boolean serviceStarted = false;

	// Sip Notifications for In Call
	public static SipNotifications notificationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intialize the instance
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		// singleton must be set before setSupportPush, because the static setters ignore writes
		// while it is null and getSupportPush then returns false.
		singleton = this;

		// Push counts as supported from Android 2.2 (FROYO) on; older releases only listen for
		// INTENT_REGISTER_STOP.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			setSupportPush(true);
		} else {
			setSupportPush(false);
		}

		//Register for Receiver Actions
		if (getSupportPush()) {
			registerBroadcastsForPush();
			acquireResources();
			notificationManager = new SipNotifications(this);
			notificationManager.onServiceCreate();
		} else {
			registerBroadcasts();
		}

		// scheduleTimer only creates the timer and task; nothing runs until the connectivity
		// branch schedules the task.
		scheduleTimer();
		serviceStarted = true;

		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again.
		return START_STICKY;
	}

	/**
	 * Does nothing unless no SIP start intent exists yet or newReg forces a new one; maintainNot
	 * and inCall are passed as extras only when push is supported.
	 */
	public void startSipService(boolean maintainNot, boolean inCall, boolean newReg) {

		if ((serviceIntent == null) || (newReg)) {
			if (Config.pushType.equals("C2DM")) {

				Log.e(THIS_FILE, "Trying to use C2DM");

			} else if (Config.pushType.equals("GCM")) {

				// With GCM and no registration id yet, a registration is requested in the
				// background and the method returns without starting SIP. The null test comes
				// first, so regId.equals is reached only with a non-null value.
				regId = GCMMessaging.getRegistrationId(getApplicationContext());
				
				if ((GCMMessaging.getRegistrationId(getApplicationContext()) == null) || (regId.equals(""))) {
					GCMMessaging.registerInBackground(getApplicationContext());
					return;
				}
			}

			// Get Start Sip Service Intent and add extras
			serviceIntent = new Intent(this, NubitalkService.class);
			if (getSupportPush()) {
				serviceIntent.putExtra("device_token", regId);
				serviceIntent.putExtra("maintain_not", maintainNot);
				serviceIntent.putExtra("in_call", inCall);
			}

			// Start Sip Service
			Log.d(THIS_FILE, "Start SIP Service " + serviceIntent);
			startService(serviceIntent);
			
			postStartSipService();
		}
	}

	private void postStartSipService() {
		// has_already_setup is read before it is set, so default preferences are reset only on the
		// first start, while the profile list is reloaded on every start.
		final boolean doFirstParams = !prefProviderWrapper
				.getPreferenceBooleanValue("has_already_setup", false);
		prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);

		if (doFirstParams) {
			prefProviderWrapper.resetAllDefaultValues();
		}

		proflist = SipProfile.getAllProfiles(this,true);
}

	private void registerBroadcastsForPush() {

		// The null check keeps repeated onStartCommand calls from registering a second receiver.
		if (deviceStateReceiver == null) {
			final IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(SipManager.INTENT_REGISTER_FROM_PUSH);
			intentfilter.addAction(SipManager.ACTION_REGISTER_FINISH);
			intentfilter.addAction(SipManager.INTENT_REGISTER_STOP);
			intentfilter.addAction(SipManager.INTENT_CONNECTIVITY_CHANGED);
			intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentfilter.addAction(Intent.ACTION_SCREEN_ON);
			intentfilter.addAction(SipManager.ACTION_CALL_FINISH);
			intentfilter.addAction(SipManager.INTENT_MANAGER_START);
			
			deviceStateReceiver = new ServiceDeviceStateReceiver();
			registerAppReceiver(deviceStateReceiver, intentfilter);
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it; older releases use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void registerBroadcasts() {

		if (deviceStateReceiver == null) {
			final IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(SipManager.INTENT_REGISTER_STOP);
			deviceStateReceiver = new ServiceDeviceStateReceiver();
			registerAppReceiver(deviceStateReceiver, intentfilter);
		}
	}

	private synchronized void acquireResources() {
		final WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is created once and is not reference counted, so the single release in
		// releaseResources undoes any number of acquires.
		if (wifiLock == null) {
			int lock_type = WifiManager.WIFI_MODE_FULL;
			if (Compatibility.isCompatible(Build.VERSION_CODES.GINGERBREAD) && prefProviderWrapper.getPreferenceBooleanValue("lock_wifi_perfs")) {
				lock_type = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}
			wifiLock = wman.createWifiLock(lock_type, Config.namespace + ".ui.SipHome");
			wifiLock.setReferenceCounted(false);
		}
		if (prefProviderWrapper.getPreferenceBooleanValue("lock_wifi")) {
			if (!wifiLock.isHeld()) {
				final WifiInfo winfo = wman.getConnectionInfo();
				if (winfo != null) {
					// The lock is taken only when the lock_wifi preference is on and Wi-Fi is
					// obtaining an address or is connected.
					final NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
					if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR) || (dstate == NetworkInfo.DetailedState.CONNECTED)) {
						if (!wifiLock.isHeld()) {
							wifiLock.acquire();
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}

	private class ServiceDeviceStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Boolean newReg = intent.getBooleanExtra(GCMReceiver.EXTRA_REGISTER,false);
			Log.d(THIS_FILE, "BroadcastReceived with regID: " +action+"  "+regId +action);

			// Fetch the registration id if not known yet
			if (regId == null || regId.equals("")) {
				// The registration id is fetched lazily on any broadcast; the register and
				// connectivity branches act only when it is non-empty.
				regId = getRegID();
				Log.d(THIS_FILE, "New regID: " + regId);
			}

			// Start Sip Service
			if (action.equals(SipManager.INTENT_MANAGER_START)) {

				startSipService(false, false, false);

			} else if (action.equals(SipManager.INTENT_REGISTER_FROM_PUSH) && (regId != null) && ("".equals(regId) == false)) {
				if ((serviceIntent == null) || (intent.getBooleanExtra(GCMReceiver.EXTRA_REGISTER,false))) {

					Log.d(THIS_FILE, "Broadcast Received, lets register sip");
					// In the foreground, or for a new call from a push, SIP starts with
					// maintain_not and in_call true; EXTRA_REGISTER forces a fresh start even when
					// serviceIntent exists.
					if ((isForeground()) || (intent.getBooleanExtra(GCMReceiver.EXTRA_NEW_CALL,false))) {
						startSipService(true, true, intent.getBooleanExtra(GCMReceiver.EXTRA_REGISTER,false));
					} else {
						startSipService(false, false, intent.getBooleanExtra(GCMReceiver.EXTRA_REGISTER,false));
					}
				}
			} else if (action.equals(SipManager.INTENT_CONNECTIVITY_CHANGED) && (regId != null) && ("".equals(regId) == false)) {

				Log.d(THIS_FILE, "Broadcast Received, CONNECTIVITY_ACTION");
				// Cancelling and rebuilding the timer before scheduling means a burst of changes
				// runs the task once: changes at 0 s and 1 s leave only the second one, which
				// fires at 3 s.
				serviceTimer.cancel();
				scheduleTimer();
				// While notRegistering is true, a foreground app stops SIP first and the register
				// notifications are cancelled; the timer task then restarts registration.
				if ((notificationManager != null) && (notRegistering)) {
					if (isForeground()) {
						stopSipService();
					}
					notificationManager.cancelRegisters();
				}
				serviceTimer.schedule(serviceTimerTask, 2 * 1000);
			} else if (action.equals(SipManager.INTENT_REGISTER_STOP)) {

				// Here SIP is stopped only when no call is in progress and a start intent exists.
				if (!NubitalkService.callInProgress()) {
					if (serviceIntent != null) {
						Log.d(THIS_FILE, "Broadcast Received, lets stop sip");
						stopSipService();
					}
				}
			
			} else if (action.equals(SipManager.ACTION_CALL_FINISH)) {
				
				// After Call finishes 
				
				if (!NubitalkService.callInProgress()) {
					// After a call, SIP stays up while the home screen is shown.
					if (!isForeground()) {
						if (serviceIntent != null) {
							stopSipService();
						}
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

				// Screen off stops SIP only while the home screen is in the foreground and no call
				// is running; screen on asks for a start in the same foreground case.
				if (isForeground()) {
					if (!NubitalkService.callInProgress()) {
						stopSipService();
					}
				}
			
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {

				if (isForeground()) {
					startSipService(false,false,false);
				}
			
			} else if (action.equals(SipManager.ACTION_REGISTER_FINISH)) {
				
				Log.d(THIS_FILE, "Register Finished! onForeground: "+isForeground()+" "+serviceIntent);
				// A registration that finishes in the background lets SIP stop through
				// stopSipServiceFinished, which skips the serviceIntent check.
				if (!isForeground()) {
					stopSipServiceFinished();
				}
			}
		}
	}

	/**
	 * Stopping is requested by broadcasting ACTION_SIP_CAN_BE_STOPPED, not by stopping the service
	 * here. notRegistering becomes false, so the timer task and the connectivity branch stop
	 * acting on registration.
	 */
	private void stopSipService() {
			if (serviceIntent != null) {
			Log.d(THIS_FILE, "True disconnection...");
			Intent broadcastIntent = new Intent(SipManager.ACTION_SIP_CAN_BE_STOPPED);
			if (getSupportPush()) {
				broadcastIntent.putExtra("maintain_not", true);
			}
			sendBroadcast(broadcastIntent);
			notRegistering = false;
		}
	}
	
	public synchronized void releaseResources() {
		Log.d(THIS_FILE, "Release Resources");
			if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

	}

	public void unregisterBroadcasts() {
		if (deviceStateReceiver != null) {
			try {
				Log.d(THIS_FILE, "Stop and unregister device receiver");
				// Unregistering an unknown receiver throws IllegalArgumentException, which is
				// caught and logged so teardown goes on.
				unregisterReceiver(deviceStateReceiver);
				deviceStateReceiver = null;
			} catch (final IllegalArgumentException e) {
				Log.d(THIS_FILE, "Has not to unregister telephony receiver");
			}
		}

	}

	public void goToHome() {
		Log.d(THIS_FILE, "Go To Home");
		// Both home-screen flags are cleared so isForeground reports false; with push support, the
		// stop broadcast then reaches this service's own receiver.
		putForeground(false);
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(setIntent);
		if (getSupportPush()) {
			sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
		}
	}
	
	public String getRegID () {
		
		// Returns an empty string for C2DM or any unknown push type, and the GCM registration id
		// otherwise.
		String defaultReg = "";
		
		if (Config.pushType.equals("C2DM")) {

			Log.e(THIS_FILE, "Trying to use C2DM");
			return defaultReg;
		} else if (Config.pushType.equals("GCM")) {
			return GCMMessaging.getRegistrationId(getApplicationContext());
		}
		
		return defaultReg;
	}

	@Override
	public void onDestroy() {
		// Clearing serviceStarted makes GCMReceiver start this service again on the next
		// incoming-call push.
		serviceStarted = false;

		if (serviceTimer != null)
			serviceTimer.cancel();
		releaseResources();
		unregisterBroadcasts();
		super.onDestroy();
		Log.i(THIS_FILE, "Destroying SIP Service");
	}

	public void stopSipServiceFinished() {
		Intent broadcastIntent = new Intent(SipManager.ACTION_SIP_CAN_BE_STOPPED);
		if (getSupportPush()) {
			broadcastIntent.putExtra("maintain_not", true);
		}
		sendBroadcast(broadcastIntent);
	}

	private void scheduleTimer() {

		if (serviceTimer != null)
			serviceTimer.cancel();
		// A cancelled Timer cannot schedule again and a TimerTask can be scheduled only once, so
		// both are made new each time.
		serviceTimer = new Timer();
		serviceTimerTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread. In the foreground, with registration pending and a
				// connected network, it makes a forced start (newReg true). In the background,
				// pending registration clears push mode and the register notifications, then it
				// tries an ordinary start.
				if (isForeground()) {
					if (notRegistering) {
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
						if ((networkInfo != null) && (networkInfo.isConnected())) {
							startSipService(false,false,true);
						}
					}
				} else {
					// Remove Notifications
					if (notificationManager != null) {
						if (notRegistering) {
							setInPushModeOn(false);
							notificationManager.cancelRegisters();
						}
					}

					if (notRegistering) {
						startSipService(false,false,false);
					}
				}
			}
		};
	}
	
	public boolean isOnline() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports connected.
		if ((networkInfo != null) && (networkInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isForeground () {
		// Only the flag of the home screen chosen by Config.isVarejo counts; the other screen's
		// flag is ignored.
		if ((((!Config.isVarejo) && (!SipHome.onForeground)) || ((Config.isVarejo) && (!HomeVarejo.onForeground)))) {
			return false;
		} else {
			return true;
		}
	}
	
	private void putForeground (boolean value) {
		// Both flags are written, so the value holds whichever screen isForeground consults.
		SipHome.onForeground = value;
		HomeVarejo.onForeground = value;
	}

	public static void setInPushModeOn (boolean inPushModeOn) {

		// Writes and reads of the push flags are ignored until onStartCommand has set singleton;
		// until then the getters return false.
		if (singleton != null) {
			isInPushModeOn = inPushModeOn;
		}
	}
	
	public static boolean getInPushModeOn () {

		boolean result = false;
		
		if (singleton != null) {
			result = isInPushModeOn;
		}
		return result;
	}

	public static void setSupportPush (boolean isPushSupported) {

		if (singleton != null) {
			supportPush = isPushSupported;
		}
	}
	
	public static boolean getSupportPush () {

		boolean result = false;
		
		if (singleton != null) {
			result = supportPush;
		}
		
		return result;
	}
}
