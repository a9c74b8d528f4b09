/*
 * Holds the shared application instance and a single delayed task on the main looper that
 * broadcasts a register stop unless a screen cancels it in time. Starting the timer replaces any
 * pending task with a fresh one, and stopping it cancels that task; both use the static handler
 * and task fields.
 */
package pt.collab.onepbx.mobileextensions;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;

/**
 * The application. Screens start the activity transition timer when they pause and stop it when
 * they resume: if no screen of the app resumes within MAX_ACTIVITY_TRANSITION_TIME_MS, the app
 * went to the background and SIP is told to stop (push mode), as a screen leaving does.
 */
public class MyApplication extends Application {

	/**
	 * A pause followed by a resume within two seconds counts as moving between screens, not as
	 * leaving the app.
	 */
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	public static MyApplication mShareAppContact;

	// The application context, kept for the timer (an instance made by createSingletoon has none)
	private static Context appContext;
	private static Handler transitionHandler;
	private static Runnable transitionTask;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any screen runs, so createSingletoon normally returns this instance instead
		// of building one.
		mShareAppContact = this;
		appContext = getApplicationContext();
	}

	/**
	 * The shared instance, made if there is none yet.
	 */
	public static MyApplication createSingletoon() {
		if (mShareAppContact == null) {
			mShareAppContact = new MyApplication();
		}
		return mShareAppContact;
	}

	public void startActivityTransitionTimer() {
		// Cancelling first keeps at most one task pending, so each new pause restarts the
		// two-second wait.
		stopActivityTransitionTimer();
		transitionHandler = new Handler(Looper.getMainLooper());
		transitionTask = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a later stop call finds nothing to remove.
				transitionTask = null;
				// Without a context or without push support, the task does nothing and SIP keeps
				// running.
				if (appContext != null && ServiceManager.getSupportPush()) {
					appContext.sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
				}
			}
		};
		transitionHandler.postDelayed(transitionTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public static void stopActivityTransitionTimer() {
		if (transitionTask != null) {
			transitionHandler.removeCallbacks(transitionTask);
			transitionTask = null;
		}
	}
}
