/*
 * Shared helpers for the Robolectric tests. start brings up the presence and IM servers from one
 * users file on free local ports and writes their addresses into the app's default preferences.
 * stop shuts the servers down and resets Config's static flags. In between, tests sign in through
 * the real LogInScreen, bind the SIP service, read the stored account, and drive the main looper
 * with await until an asynchronous result arrives.
 */
package pt.collab.onepbx.mobileextensions;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TabHost;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import stubs.im.IMServer;
import stubs.pbx.PresenceServer;

/**
 * Test and try helper: starts the stand-in servers on 127.0.0.1 and points the app at them through its own
 * settings (the default preferences the server settings dialog writes), as a user would.
 */
public class Stage {

	public static final File DATA = new File("stubs/pbx/users.json");
	public static PresenceServer pbx;
	public static int imPort;

	public static void start() throws Exception {
		// Port 0 lets each server take any free port; both servers read the same users file.
		pbx = PresenceServer.start(0, DATA);
		imPort = IMServer.start(0, DATA);
		pointAt(pbx.getUrl(), "ws://127.0.0.1:" + imPort);
	}

	public static void pointAt(String url, String im) {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the settings are in place before the first screen reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("webserviceurl", url).putString("webservicegsm", url)
				.putString("webserviceim", im).putString("proxy", "127.0.0.1")
				.putString("port", "5060").putString("transport", "udp").commit();
	}

	public static void stop() {
		if (pbx != null) pbx.stop();
		IMServer.stop();
		pbx = null;
		// Config's flags are static and outlive a single test, so each is reset to false here for
		// the next test.
		Config.featureIM = false;
		Config.isVarejo = false;
		Config.isModeIndividual = false;
		Config.isVisibleQV = false;
		Config.showConfiguration = false;
	}

	/** Types the credentials into a new login form and presses Login. */
	public static LogInScreen typeAndLogin(String username, String password) {
		// setup runs create, start and resume, so the form is on screen before its fields are
		// filled.
		LogInScreen login = Robolectric.buildActivity(LogInScreen.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Signs in through a new login form; returns it once it has started the screen that follows. */
	public static LogInScreen signIn(String username, String password) {
		LogInScreen login = typeAndLogin(username, password);
		// The wait only peeks, which leaves the started intent in place for callers to take with
		// getNextStartedActivity.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** The SIP service as ServiceManager starts it (registering when asked), bound by the screens. */
	public static ServiceController<NubitalkService> bindSip(boolean register) {
		ServiceController<NubitalkService> sip = Robolectric.buildService(NubitalkService.class).create();
		// startCommand runs the start path after create; without it the service is only created
		// and bound.
		if (register) sip.startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		// Registers the service's binder, so every bindService for this component, including those
		// from the screens, connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NubitalkService.class),
				sip.get().onBind(null));
		return sip;
	}

	/** The SIP account sign-in stored (its id is kept in the default preferences' "accountID"). */
	public static SipProfile account() {
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter db = new DBAdapter(context).open();
		try {
			// With no "accountID" stored, -2 goes to getAccount. The finally block closes the
			// database even if the read throws.
			return db.getAccount(PreferenceManager.getDefaultSharedPreferences(context).getLong("accountID", -2));
		} finally {
			db.close();
		}
	}

	/**
	 * The platform's own TabHost (Robolectric's shadow neither selects the first tab nor ignores a selection of the
	 * current one, so Contacts' tab manager would recurse): the contacts tab then loads as on a device.
	 */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	/**
	 * The same applies to TabSpec: a shadow that declares no methods leaves the platform's code in
	 * place.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	/** Base of the tests' phone books (ContactsContract's provider): each gives its rows to query; nothing is written. */
	public abstract static class PhoneBookProvider extends ContentProvider {
		/**
		 * query is left abstract for each test's provider; onCreate reports ready, and every write
		 * does nothing and returns null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The alert on screen, if any (progress dialogs left out). */
	public static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so it is excluded by type; a latest dialog that is no
		// longer showing also gives null.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks answer on it). */
	public static void await(BooleanSupplier condition) {
		// The 30-second limit runs on the wall clock, so a condition that never holds fails with
		// "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Idling runs everything posted to the main looper, where the results arrive, and then
			// the loop pauses 20 ms on SystemClock before checking again.
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}
}
