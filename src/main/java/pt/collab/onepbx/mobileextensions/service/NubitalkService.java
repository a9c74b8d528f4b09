package pt.collab.onepbx.mobileextensions.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pt.collab.onepbx.mobileextensions.api.ISipService;
import pt.collab.onepbx.mobileextensions.api.SipCallSession;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.api.SipProfileState;
import pt.collab.onepbx.mobileextensions.api.SipUri;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.pjsip.PjSipService;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.utils.Log;

import stubs.sip.SipEngine;

/**
 * The SIP service. ServiceManager starts it to register the stored accounts, screens bind to it
 * to place calls, and it stops on ACTION_SIP_CAN_BE_STOPPED unless a call is in progress.
 *
 * Extras of the start intent: "device_token" (push registration id), "maintain_not" (keep the
 * registration notice shown while registering again) and "in_call" (started for an announced
 * incoming call: the run then ends with that call, so no ACTION_REGISTER_FINISH is sent).
 */
public class NubitalkService extends Service {

	private static final String THIS_FILE = "NubitalkService";

	// The running SIP stack; null while the service does not exist
	private static PjSipService pjService;

	private SipNotifications notifications;
	private ArrayList<SipProfile> accounts = new ArrayList<SipProfile>();
	// Accounts whose registration result has not come yet
	private final HashSet<Integer> pendingRegistrations = new HashSet<Integer>();
	private final HashMap<Integer, SipCallSession> calls = new HashMap<Integer, SipCallSession>();
	private boolean inCall = false;
	private BroadcastReceiver stopReceiver;

	private final SipEngine.Listener engineListener = new SipEngine.Listener() {
		@Override
		public void onRegistrationState(int accountId, boolean registered) {
			Log.d(THIS_FILE, "Account " + accountId + " registered: " + registered);
			if (pendingRegistrations.remove(accountId) && pendingRegistrations.isEmpty()) {
				registrationFinished();
			}
		}

		@Override
		public void onCallEnded(int callId, String codec, long duration) {
			SipCallSession call = calls.remove(callId);
			if (call != null) {
				DBAdapter db = new DBAdapter(NubitalkService.this);
				db.open();
				db.insertCallLog(call.getRemoteContact(), SipUri.parseSipContact(call.getRemoteContact()).displayName,
						DBAdapter.CALL_TYPE_OUTGOING, call.getCallStart(), duration, call.getAccId(), codec);
				db.close();
			}
			sendBroadcast(new Intent(SipManager.ACTION_CALL_FINISH));
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCall(String number, int accountId, boolean flag) {
			String uri = pjService.getCallUri(number, accountId);
			int callId = pjService.makeCall(uri, accountId);
			Log.d(THIS_FILE, "Call " + uri + " from account " + accountId + ": id " + callId);
			if (callId >= 0) {
				calls.put(callId, new SipCallSession(callId, uri, accountId, System.currentTimeMillis()));
			}
		}

		@Override
		public void setCodecsPriorities() {
			pjService.setCodecsPriorities();
		}
	};

	/**
	 * True when a stored account is registered.
	 */
	public static boolean getRegisteredState() {
		return pjService != null && pjService.isAnyAccountRegistered();
	}

	public static boolean callInProgress() {
		return pjService != null && pjService.hasActiveCall();
	}

	/**
	 * The running SIP stack, or null.
	 */
	public static PjSipService getPjSipService() {
		return pjService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pjService = new PjSipService(this, engineListener);
		notifications = new SipNotifications(this);
		notifications.onServiceCreate();

		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (callInProgress()) {
					return;
				}
				Log.d(THIS_FILE, "Stop SIP");
				pjService.removeAllAccounts();
				pendingRegistrations.clear();
				if (!intent.getBooleanExtra("maintain_not", false)) {
					notifications.cancelRegisters();
				}
				// So ServiceManager starts this service again on the next push
				ServiceManager.serviceIntent = null;
				ServiceManager.notRegistering = true;
				stopSelf();
			}
		};
		IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_CAN_BE_STOPPED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stopReceiver, filter);
		}
	}

	/**
	 * Registers every stored account again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean maintainNot = false;
		if (intent != null) {
			Log.d(THIS_FILE, "Push token: " + intent.getStringExtra("device_token"));
			maintainNot = intent.getBooleanExtra("maintain_not", false);
			inCall = intent.getBooleanExtra("in_call", false);
		}
		if (!maintainNot) {
			notifications.cancelRegisters();
		}
		pjService.removeAllAccounts();
		pendingRegistrations.clear();
		accounts = SipProfile.getAllProfiles(this, true);
		for (SipProfile account : accounts) {
			pendingRegistrations.add(account.id);
		}
		for (SipProfile account : accounts) {
			pjService.addAccount(account);
		}
		if (accounts.isEmpty()) {
			registrationFinished();
		}
		return START_STICKY;
	}

	/**
	 * Shows the registered accounts and tells ServiceManager the registration run has ended.
	 */
	private void registrationFinished() {
		ArrayList<SipProfileState> registered = new ArrayList<SipProfileState>();
		for (SipProfile account : accounts) {
			if (pjService.isRegistered(account.id)) {
				registered.add(new SipProfileState(account));
			}
		}
		if (registered.isEmpty()) {
			notifications.cancelRegisters();
		} else {
			notifications.notifyRegisteredAccounts(registered);
		}
		if (!inCall) {
			sendBroadcast(new Intent(SipManager.ACTION_REGISTER_FINISH));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stopReceiver);
		pjService.destroy();
		pjService = null;
		super.onDestroy();
	}
}
