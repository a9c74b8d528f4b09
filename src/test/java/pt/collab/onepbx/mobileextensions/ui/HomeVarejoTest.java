/*
 * Drives the retail sign-in end to end. Before each test, Stage starts the servers and
 * Config.isVarejo switches the app to the retail flow. Each test begins with signInCarol: carol
 * signs in through LogInScreen, the ServiceManager service that sign-in asked for is started, and
 * HomeVarejo opens with the intent it was given. HomeVarejo then asks for a number through
 * AccountContactChooser. Tests answer that request with receiveResult and wait on the shared
 * preferences that the number update and the account refresh write. tearDown destroys the services
 * collected on the way and restores the static flags, which outlive the test instance.
 */
package pt.collab.onepbx.mobileextensions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.view.Menu;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.account.AccountContactChooser;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.ui.more.RoutingProfileOptions;
import pt.collab.onepbx.mobileextensions.utils.ArrayUtils;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;

/** Retail variant: sign-in with public numbers, HomeVarejo, the number chooser, UpdateUserPublicNumbers, RefreshLogin. */
@RunWith(RobolectricTestRunner.class)
public class HomeVarejoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service controller a test builds. tearDown destroys each one so no service runs into
	 * the next test.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	/**
	 * Default shared preferences, where sign-in and the number update keep FixedNumbers,
	 * MobileNumbers, FixedNumber, ContactNumber, Name and accountID.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		Stage.start();
		// Set after Stage.start and before any screen is built, so the sign-in in each test opens
		// HomeVarejo.
		Config.isVarejo = true;
	}

	@After
	public void tearDown() {
		// Services go first; the static fields below keep their values across tests unless put
		// back here.
		for (ServiceController<?> service : services) service.destroy();
		ServiceManager.serviceIntent = null;
		ServiceManager.regId = null;
		ServiceManager.notRegistering = true;
		Stage.stop();
		HomeVarejo.onForeground = false;
		SipHome.onForeground = false;
		LogInScreen.isLogginStep = false;
	}

	@Test
	public void retailSignInChoosesAFixedNumberSendsItAndRefreshesTheAccount() {
		HomeVarejo home = signInCarol();
		// Both lists of public numbers from carol's sign-in answer are stored in preferences and
		// come back in server order.
		assertEquals(Arrays.asList("213000401", "213000402"), ArrayUtils.convertStringToStringArrayList(prefs.getString("FixedNumbers", null), ""));
		assertEquals(Arrays.asList("912000401", "912000402"), ArrayUtils.convertStringToStringArrayList(prefs.getString("MobileNumbers", null), ""));

		// HomeVarejo starts the chooser for a result as soon as it opens. The same intent is
		// reused below to hand the result back.
		Intent toChooser = shadowOf(home).getNextStartedActivityForResult().intent;
		AccountContactChooser chooser = Robolectric.buildActivity(AccountContactChooser.class, toChooser).setup().get();
		Spinner fixed = (Spinner) chooser.findViewById(R.id.fixedNumbers_spinner);
		// The spinner lists numbers as formatResidentialNumber shows them, not the raw digits, yet
		// the result intent below carries the raw digits.
		assertEquals(ArrayUtils.formatResidentialNumber("213000402"), fixed.getAdapter().getItem(1));
		assertFalse("213000402".equals(fixed.getAdapter().getItem(1)));
		// Index 1 picks the second number of each list, so the expected result is 213000402 and
		// 912000402.
		fixed.setSelection(1);
		((Spinner) chooser.findViewById(R.id.mobileNumbers_spinner)).setSelection(1);
		chooser.findViewById(R.id.contact_number_chooser_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent choice = shadowOf(chooser).getResultIntent();
		assertEquals("213000402", choice.getStringExtra(AccountContactChooser.EXTRA_FIXED_NUMBER));
		assertEquals("912000402", choice.getStringExtra(AccountContactChooser.EXTRA_MOBILE_NUMBER));

		// Delivering the result starts the update in the background. accountID stays at the -2
		// default until the refreshed account is saved, so the wait keys on it.
		shadowOf(home).receiveResult(toChooser, Activity.RESULT_OK, choice);
		Stage.await(() -> prefs.getLong("accountID", -2) != -2);
		assertEquals("213000402", prefs.getString("FixedNumber", null));
		// RefreshLogin answers the number the stand-in bound as the contact number
		assertEquals("213000402", prefs.getString("ContactNumber", null));
		assertEquals("Carol Lopes", prefs.getString("Name", null));
		// The refreshed SIP account is user 104 at the local server address.
		SipProfile account = Stage.account();
		assertEquals("104", account.username);
		assertEquals("104 <sip:104@127.0.0.1>", account.acc_id);
		// The SIP service starts and registers the refreshed account
		shadowOf(Looper.getMainLooper()).idle();
		// ServiceManager records the SIP service intent instead of the service running by itself.
		// The test builds NubitalkService from that intent and idles the looper until registration
		// completes.
		Intent sip = ServiceManager.serviceIntent;
		assertNotNull("SIP service not started", sip);
		services.add(Robolectric.buildService(NubitalkService.class, sip).create().startCommand(0, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NubitalkService.getRegisteredState());

		// Contacts are tab 1, the tab AllContacts and NubitalkContacts look for
		HomeVarejo.ab.selectTab(HomeVarejo.ab.getTabAt(1));
		// The fragment tag has the android:switcher:<pager id>:<position> form
		// FragmentPagerAdapter uses, so position 1 must hold a Contacts fragment.
		assertEquals(app.getString(R.string.contacts_tab), HomeVarejo.ab.getSelectedTab().getText());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1") instanceof Contacts);
	}

	@Test
	public void aUserWithoutIdOrFixedNumbersGetsTheFailedLoginAlert() {
		// erin's sign-in answer has neither an ID nor fixed numbers. The alert shows login_failed
		// and no screen is started.
		LogInScreen login = Stage.typeAndLogin("erin", "erin123");
		Stage.await(() -> Stage.alert() != null);
		assertEquals(app.getString(R.string.login_failed), shadowOf(Stage.alert()).getMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aSavedRetailUserSignsInAgainWithRefreshLoginAndAFailingOneOnlyReturnsToTheForm() {
		HomeVarejo home = signInCarol();
		// The chooser is answered with only a fixed number, and no mobile number.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountContactChooser.EXTRA_FIXED_NUMBER, "213000401"));
		Stage.await(() -> prefs.getLong("accountID", -2) != -2);
		// Stale values are planted in preferences and in the account database, so the checks below
		// prove that the refresh rewrote them.
		prefs.edit().putString("ContactNumber", "stale").commit();
		SipProfile account = Stage.account();
		account.display_name = "stale";
		update(account);
		// Emptied so that the next started activity read below comes from the new LogInScreen
		// only.
		drain(home);

		LogInScreen again = Robolectric.buildActivity(LogInScreen.class).setup().get();
		// With saved credentials the form shows the logged-in view and signs in again without
		// input.
		assertTrue(again.findViewById(R.id.login_logged_id) != null);
		Stage.await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(HomeVarejo.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("213000401", prefs.getString("ContactNumber", null));
		assertEquals("Carol Lopes", Stage.account().display_name);

		// Saved credentials the server refuses: back to the login form, no home screen on top (slips A7)
		try {
			// A wrongly encrypted password replaces the saved one. The checked exception from
			// encrypt becomes an AssertionError so the test fails plainly.
			app.getSharedPreferences("username", Context.MODE_PRIVATE).edit()
					.putString("password", Encryptor.encrypt(LogInScreen.NUBITALK, "wrong")).commit();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		drain(again);
		LogInScreen failing = Robolectric.buildActivity(LogInScreen.class).setup().get();
		Stage.await(() -> shadowOf(failing).peekNextStartedActivity() != null);
		// The refused refresh starts one LogInScreen and nothing after it, and marks the user as
		// quit.
		assertEquals(LogInScreen.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(failing).getNextStartedActivity());
		assertTrue(prefs.getBoolean("has_been_quit", false));
	}

	@Test
	public void aRefusedNumberOrAnUnreachableServerTellsTheUserAndKeepsTheScreenUsable() {
		HomeVarejo home = signInCarol();
		Intent toChooser = shadowOf(home).getNextStartedActivityForResult().intent;
		ShadowToast.reset();
		// The server refuses 213000999, and HomeVarejo reports it with the
		// home_numbers_update_error toast.
		shadowOf(home).receiveResult(toChooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountContactChooser.EXTRA_FIXED_NUMBER, "213000999"));
		Stage.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.home_numbers_update_error), ShadowToast.getTextOfLatestToast());

		// With the PBX stopped, the same request cannot connect. A different toast shows, and
		// neither FixedNumber nor accountID is written.
		Stage.pbx.stop();
		ShadowToast.reset();
		shadowOf(home).receiveResult(toChooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountContactChooser.EXTRA_FIXED_NUMBER, "213000401"));
		Stage.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.home_no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("FixedNumber", ""));
		assertEquals(-2, prefs.getLong("accountID", -2));

		// The screen stays open, and its menu still works: item Menu.FIRST + 4 opens
		// RoutingProfileOptions.
		assertFalse(home.isFinishing());
		drain(home);
		shadowOf(home).clickMenuItem(Menu.FIRST + 4);
		assertEquals(RoutingProfileOptions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** carol signs in through LogInScreen; HomeVarejo opens with the Intent it gives. */
	private HomeVarejo signInCarol() {
		// The started activity is read before the started service, and both are taken from the
		// login screen's queues.
		LogInScreen login = Stage.signIn("carol", "carol123");
		Intent next = shadowOf(login).getNextStartedActivity();
		// Sign-in starts ServiceManager
		services.add(Robolectric.buildService(ServiceManager.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1));
		assertEquals(HomeVarejo.class.getName(), next.getComponent().getClassName());
		HomeVarejo home = Robolectric.buildActivity(HomeVarejo.class, next).setup().get();
		// Lets the work HomeVarejo posted while opening run before callers look at what it
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Empties the app's queues of started screens and services. */
	private static void drain(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null);
		while (shadowOf(activity).getNextStartedService() != null);
	}

	/**
	 * Writes the account through its own DBAdapter, opened for this one update and closed after
	 * it.
	 */
	private void update(SipProfile account) {
		DBAdapter db = new DBAdapter(app).open();
		db.updateAccount(account);
		db.close();
	}
}
