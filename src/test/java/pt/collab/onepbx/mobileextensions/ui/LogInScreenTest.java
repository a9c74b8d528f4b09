/*
 * Checks LogInScreen against the PBX server that Stage runs: the Login button state, a first
 * sign-in and what it stores, the alert for each kind of refusal, a repeat sign-in from saved
 * credentials, the server settings dialog, logging out from SipHome, and the retail refresh that
 * fails. signIn types the credentials and waits until the screen either finishes or shows an
 * alert. refused builds on it: it checks the alert text and checks that OK finishes the screen,
 * marks the user as quit and starts a new LogInScreen. tearDown clears Config.showSettings and
 * stops Stage.
 */
package pt.collab.onepbx.mobileextensions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.config.activityview.ConfigViewDialogActivity;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;

/** Sign in, sign in again, server settings and log out, from LogInScreen against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogInScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Default shared preferences, where sign-in keeps the user's details, server settings,
	 * has_been_quit and accountID.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		Stage.start();
	}

	@After
	public void tearDown() {
		Config.showSettings = false;
		Stage.stop();
	}

	@Test
	public void showsTheLoginFormWithLoginDisabledWhileAFieldIsEmpty() {
		LogInScreen screen = Robolectric.buildActivity(LogInScreen.class).setup().get();
		EditText username = (EditText) screen.findViewById(R.id.username);
		EditText password = (EditText) screen.findViewById(R.id.password);
		Button login = (Button) screen.findViewById(R.id.login);
		// Login is enabled only while both fields hold text, and is disabled again when either is
		// emptied.
		assertEquals(View.VISIBLE, username.getVisibility());
		assertFalse(login.isEnabled());
		username.setText("alice");
		assertFalse(login.isEnabled());
		password.setText("alice123");
		assertTrue(login.isEnabled());
		username.setText("");
		assertFalse(login.isEnabled());
	}

	@Test
	public void signInStoresTheUserAndTheSipAccountAndOpensHome() throws Exception {
		Config.featureIM = true; // LoginUserWithCaps: the stand-in refuses it without its capabilities
		// alice signs in with user ID 101 and the short number 101, and IM is enabled because the
		// feature flag is on.
		LogInScreen screen = signIn("alice", "alice123");
		assertTrue(screen.isFinishing());
		assertEquals(101, prefs.getInt("UserID", 0));
		assertEquals("Alice Martins", prefs.getString("Name", ""));
		assertEquals("101", prefs.getString("ShortNumber", ""));
		assertTrue(prefs.getBoolean("IMEnabled", false));
		// Credentials go to the separate username preferences; the password is saved encrypted,
		// and decrypting it with the same key gives the typed one.
		SharedPreferences saved = app.getSharedPreferences("username", Context.MODE_PRIVATE);
		assertEquals("alice", saved.getString("username", ""));
		assertEquals("alice123", Encryptor.decrypt("nubitalk", saved.getString("password", "")));
		SipProfile account = Stage.account();
		assertEquals("101", account.username);
		assertEquals("sip101pw", account.data);
		// The SIP account registers at the local server through a UDP proxy on port 5060, built
		// from the sign-in answer.
		assertEquals("sip:127.0.0.1", account.reg_uri);
		assertEquals("sip:127.0.0.1:5060;transport=udp", account.proxies[0]);
		assertTrue(Stage.pbx.isSignedIn("alice"));
		// Sign-in starts ServiceManager and opens SipHome with FromLogin set.
		assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("FromLogin", false));
	}

	@Test
	public void eachRefusedSignInShowsItsAlertWhoseOkReopensTheForm() {
		refused("alice", "wrong", R.string.login_failed); // HTTP 401
		refused("dora", "dora123", R.string.login_failed_no_mobile_user); // TypeID 3
		// With the PBX stopped, the next attempt cannot connect at all.
		Stage.pbx.stop();
		refused("bob", "bob123", R.string.login_failed_timeout); // ConnectionException
	}

	@Test
	public void signsInAgainWithTheSavedCredentials() {
		prefs.edit().putBoolean("has_been_quit", true).commit(); // as a log out leaves it
		LogInScreen first = Robolectric.buildActivity(LogInScreen.class).setup().get();
		text(first, R.id.username).setText("alice");
		text(first, R.id.password).setText("alice123");
		text(first, R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE); // Enter signs in too
		Stage.await(first::isFinishing);
		// The account ID from the first sign-in, which the repeat sign-in must keep.
		long accountID = prefs.getLong("accountID", -2);
		// Cleared so the checks below see only what the second screen starts.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
		LogInScreen again = Robolectric.buildActivity(LogInScreen.class).setup().get();
		// With saved credentials the form has no username field; it shows the logged-in view and
		// signs in without input.
		assertNull(again.findViewById(R.id.username));
		assertNotNull(again.findViewById(R.id.login_logged_id).getBackground());
		Stage.await(again::isFinishing);
		assertEquals(SipHome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The same accountID shows that the saved SIP account was reused rather than added again.
		assertEquals(accountID, prefs.getLong("accountID", -2));
	}

	@Test
	public void serverSettingsAreSavedAndReset() {
		Config.showConfiguration = true;
		Config.showSettings = true; // the button shows only with both flags
		// A first sign-in stores the server settings the dialog edits. has_been_quit then keeps
		// the new form from signing in again.
		signIn("alice", "alice123");
		prefs.edit().putBoolean("has_been_quit", true).commit();
		shadowOf(app).clearNextStartedActivities();
		LogInScreen form = Robolectric.buildActivity(LogInScreen.class).setup().get();
		View config = form.findViewById(R.id.optionConfiguration_imageButton);
		assertEquals(View.VISIBLE, config.getVisibility());
		config.performClick();
		// The dialog opens with the URL of the server currently in use.
		ConfigViewDialogActivity dialog = openSettings(shadowOf(form).getNextStartedActivity());
		String url = Stage.pbx.getUrl();
		assertEquals(url, text(dialog, R.id.webserviceurl_edittext).getText().toString());
		text(dialog, R.id.port_edittext).setText("5070");
		((Spinner) dialog.findViewById(R.id.transport_spinner)).setSelection(1);
		text(dialog, R.id.webserviceurl_edittext).setText(url + "presence");
		text(dialog, R.id.webservicegsm_edittext).setText(url + "gsm");
		text(dialog, R.id.webserviceim_edittext).setText("ws://127.0.0.1:1");
		dialog.findViewById(R.id.saveconfig_button).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals("5070", prefs.getString("port", ""));
		assertEquals("tcp", prefs.getString("transport", ""));
		assertEquals(url + "presence", prefs.getString("WS_SERVER", ""));
		assertEquals(url + "gsm", prefs.getString("webservicegsm", ""));
		assertEquals("ws://127.0.0.1:1", prefs.getString("webserviceim", ""));
		assertTrue(prefs.getBoolean("enable_tcp", false));
		assertFalse(prefs.getBoolean("enable_udp", true));
		assertEquals(2, Stage.account().transport);
		// The saved port and transport are written into the account's proxy right away.
		assertEquals("sip:127.0.0.1:5070;transport=tcp", Stage.account().proxies[0]);

		// Reset gives back the built-in servers, which the login screen backed up once, even though it started again
		Robolectric.buildActivity(LogInScreen.class).setup();
		// Opened straight from an intent, without the form's button.
		dialog = openSettings(new Intent(app, ConfigViewDialogActivity.class));
		dialog.findViewById(R.id.resetdata_button).performClick();
		// Reset asks first; the positive button applies it.
		Stage.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("voip-gateway.example", prefs.getString("proxy", ""));
		assertEquals("8008", prefs.getString("port", ""));
		assertEquals("tls", prefs.getString("transport", ""));
		assertEquals("https://voip-gateway.example/OnePBXMobileExtensions/PresenceServer.asmx", prefs.getString("webserviceurl", ""));
		// The dialog fields show the reset values at once.
		assertEquals("8008", text(dialog, R.id.port_edittext).getText().toString());
		assertEquals("sip:voip-gateway.example:8008;transport=tls", Stage.account().proxies[0]);
	}

	@Test
	public void logOutFromHomeTellsTheServerAndShowsTheForm() {
		LogInScreen login = signIn("alice", "alice123");
		// SipHome opens with the intent the sign-in gave.
		SipHome home = Robolectric.buildActivity(SipHome.class, shadowOf(login).getNextStartedActivity()).setup().get();
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearNextStartedActivities();
		// Menu item Menu.FIRST + 3 logs out. It signs alice out on the server, marks
		// has_been_quit, broadcasts that SIP can be stopped, finishes home and starts the form.
		shadowOf(home).clickMenuItem(Menu.FIRST + 3);
		Stage.await(() -> !Stage.pbx.isSignedIn("alice"));
		assertTrue(prefs.getBoolean("has_been_quit", false));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> SipManager.ACTION_SIP_CAN_BE_STOPPED.equals(i.getAction())));
		assertTrue(home.isFinishing());
		Intent back = shadowOf(home).getNextStartedActivity();
		LogInScreen form = Robolectric.buildActivity(LogInScreen.class, back).setup().get();
		// The form comes back filled with the last username.
		assertEquals("alice", text(form, R.id.username).getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the form is still open, so has_been_quit keeps it from signing in again.
		assertFalse(form.isFinishing());
		assertFalse(Stage.pbx.isSignedIn("alice"));
	}

	@Test
	public void retailFailedRefreshLoginReopensOnlyTheLoginScreen() throws Exception {
		Config.isVarejo = true;
		// The retail refresh reads the server URL from WS_SERVER, so the URL is set here along
		// with carol and an encrypted wrong password.
		prefs.edit().putString("WS_SERVER", Stage.pbx.getUrl()).commit();
		app.getSharedPreferences("username", Context.MODE_PRIVATE).edit().putString("username", "carol")
				.putString("password", Encryptor.encrypt(LogInScreen.NUBITALK, "wrong")).commit();
		LogInScreen screen = Robolectric.buildActivity(LogInScreen.class).setup().get();
		Stage.await(screen::isFinishing);
		// The refused refresh starts only a new LogInScreen, with no home screen and no service,
		// and marks the user as quit.
		assertEquals(LogInScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(prefs.getBoolean("has_been_quit", false));
	}

	/** Types the credentials into a new login form and presses Login; waits for the answer. */
	private static LogInScreen signIn(String username, String password) {
		LogInScreen screen = Stage.typeAndLogin(username, password);
		// Waits for either outcome. Success finishes the screen and refusal shows an alert, so
		// callers check which one happened.
		Stage.await(() -> screen.isFinishing() || Stage.alert() != null);
		return screen;
	}

	private void refused(String username, String password, int message) {
		LogInScreen screen = signIn(username, password);
		AlertDialog alert = Stage.alert();
		assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
		// A refused sign-in starts no screen until OK is pressed.
		assertNull(shadowOf(screen).getNextStartedActivity());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stage.await(screen::isFinishing);
		assertTrue(prefs.getBoolean("has_been_quit", false));
		assertEquals(LogInScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private ConfigViewDialogActivity openSettings(Intent intent) {
		// Checks the intent's target before building the dialog from it.
		assertEquals(ConfigViewDialogActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ConfigViewDialogActivity.class, intent).setup().get();
	}

	private static EditText text(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}
}
