/*
 * Robolectric tests of the routing profile, voice quality, More options and About screens, each
 * run against the server that Stage starts before and stops after every test. A test signs in
 * through Stage, builds the screen directly with Robolectric and drives its views. It then checks
 * the result through spinner selections, toasts, the SIP engine or the next started activity. The
 * routing tests share state through the default SharedPreferences ("WS_SERVER", "FixedNumbers",
 * "MobileNumbers") and the static Config.isVarejo, and they wait on asynchronous server answers
 * through Stage.await. ShadowToast is reset before each wait so that only a toast raised
 * afterwards ends it.
 */
package pt.collab.onepbx.mobileextensions.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.config.VoiceQuality.ConfigViewVoiceQualityBest;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.utils.ArrayUtils;
import stubs.sip.SipEngine;

/** Routing profile, voice quality, more options and About, opened after a sign-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * The application context, used for string lookups and for the default SharedPreferences that
	 * both the test and the screens read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<NubitalkService> sip;

	@Before
	public void setUp() throws Exception {
		// Every sign-in, the "WS_SERVER" URL and the server answers below depend on Stage having
		// started; tearDown stops it again.
		Stage.start();
	}

	@After
	public void tearDown() {
		// Only the voice quality test binds the SIP service, so sip stays null in the other tests
		// and nothing is destroyed there.
		if (sip != null) sip.destroy();
		Stage.stop();
	}

	@Test
	public void routingProfileIsLoadedFromAndSavedToTheServer() {
		// The server gives carol both of these numbers, so either may be saved as a routing
		// target, unlike 213000999 in the next test.
		signInRetail("213000401", "213000402");
		RoutingProfileOptions routing = openRouting();
		// The first load shows the server's profile: no-answer routing to 213000401, no no-service
		// target and a 15000 no-answer time.
		assertEquals("213000401", selected(routing, R.id.noAnswerRouting_spinner));
		assertEquals(app.getString(R.string.number_none), selected(routing, R.id.noServiceRouting_spinner));
		EditText time = (EditText) routing.findViewById(R.id.noAnswerTime_value);
		assertEquals("15000", time.getText().toString());

		((Spinner) routing.findViewById(R.id.busyRouting_spinner)).setSelection(1);
		((Spinner) routing.findViewById(R.id.noServiceRouting_spinner)).setSelection(0);
		((Spinner) routing.findViewById(R.id.noAnswerRouting_spinner)).setSelection(2);
		// Position 2 of the no-answer spinner is the none entry (see the reload below), and
		// choosing it disables the time field. The wait lets that selection take effect before
		// saving. The 25000 typed just before is still saved, as the reload shows.
		time.setText("25000");
		Stage.await(() -> !time.isEnabled());
		// Pressing OK sends the profile and waits for the success toast.
		saveAndAwaitToast(routing, R.string.routing_edit_success);

		// Reopening reads the profile back from the server, so the asserts check what was stored.
		// They also show the list order, 213000401, 213000402, then none: busy at position 1 gives
		// 213000402, no-service at 0 gives 213000401 and no-answer at 2 gives none.
		routing = openRouting();
		assertEquals("213000402", selected(routing, R.id.busyRouting_spinner));
		assertEquals("213000401", selected(routing, R.id.noServiceRouting_spinner));
		assertEquals(app.getString(R.string.number_none), selected(routing, R.id.noAnswerRouting_spinner));
		assertEquals("25000", ((EditText) routing.findViewById(R.id.noAnswerTime_value)).getText().toString());
	}

	/**
	 * The first part sends a target the server does not give carol. The second part points
	 * WS_SERVER at a closed port while the profile loads.
	 */
	@Test
	public void aTargetThatIsNotTheUsersIsRefusedAndAnUnreachableServerEmptiesTheListsAndKeepsTheProfile() throws Exception {
		// The numbers stored at sign-in list one the server no longer gives this user
		signInRetail("213000401", "213000999");
		// Busy position 1 is now 213000999, the number the server refuses.
		RoutingProfileOptions routing = openRouting();
		((Spinner) routing.findViewById(R.id.busyRouting_spinner)).setSelection(1);
		// The refused save ends in the error toast rather than the success one.
		saveAndAwaitToast(routing, R.string.routing_edit_error);
		// The stored profile is unchanged after the refusal: no-answer routing is still 213000401.
		assertEquals("213000401", selected(openRouting(), R.id.noAnswerRouting_spinner));

		// Unreachable while the profile is read; OK then sends no empty targets over it
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The real URL is kept so it can be put back before OK is pressed.
		String url = prefs.getString("WS_SERVER", null);
		// Port 0 gets a free port from the system, and closing the socket at once leaves nothing
		// listening there, so any connection to it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// commit() writes synchronously, so the screen opened next already reads the dead URL.
		prefs.edit().putString("WS_SERVER", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
		routing = openRouting();
		// A failed read shows the retrieve error, and the busy spinner has no entries.
		assertEquals(app.getString(R.string.routing_retrieve_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Spinner) routing.findViewById(R.id.busyRouting_spinner)).getCount());
		// The URL is restored, so an empty-target save would reach the server. The reload after OK
		// still shows 213000401, so no such save was made.
		prefs.edit().putString("WS_SERVER", url).commit();
		routing.findViewById(R.id.routing_okButton).performClick();
		// OK closes the screen even when the lists are empty.
		assertTrue(routing.isFinishing());
		assertEquals("213000401", selected(openRouting(), R.id.noAnswerRouting_spinner));
	}

	@Test
	public void voiceQualitySwitchSetsTheEnginesCodecPrioritiesAndIsShownAgain() {
		signIn("alice", "alice123");
		// The controller is kept in sip so tearDown can destroy the bound service.
		sip = Stage.bindSip(false);
		// The engine reached through NubitalkService's static getter is the one the switch
		// changes, so the priorities read here show the switch's effect.
		SipEngine engine = NubitalkService.getPjSipService().getEngine();
		// Before the switch is turned on, PCMU has priority 233.
		assertEquals(233, engine.getCodecPriority("PCMU/8000/1"));

		ConfigViewVoiceQualityBest screen = open(ConfigViewVoiceQualityBest.class);
		Switch best = (Switch) screen.findViewById(R.id.switchEnableCodecs);
		assertFalse(best.isChecked());
		// Turning the switch on drops PCMU and PCMA to 0 and sets G729 to 200.
		best.setChecked(true);
		assertEquals(0, engine.getCodecPriority("PCMU/8000/1"));
		assertEquals(0, engine.getCodecPriority("PCMA/8000/1"));
		assertEquals(200, engine.getCodecPriority("G729/8000/1"));
		// Leaving the screen with Back means the next open must rebuild the switch from stored
		// state.
		screen.onBackPressed();

		screen = open(ConfigViewVoiceQualityBest.class);
		best = (Switch) screen.findViewById(R.id.switchEnableCodecs);
		// The reopened screen shows the switch as last set.
		assertTrue(best.isChecked());
		// Turning it off gives PCMU and PCMA 233 again and writes false under "QualityVoice". The
		// default of true in the read below means the assert only passes if false was written.
		best.setChecked(false);
		assertEquals(233, engine.getCodecPriority("PCMU/8000/1"));
		assertEquals(233, engine.getCodecPriority("PCMA/8000/1"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("QualityVoice", true));
	}

	@Test
	public void theAboutRowOfMoreOptionsOpensAbout() {
		signIn("alice", "alice123");
		MoreOptions more = open(MoreOptions.class);
		// More options lists three rows, and only row 2 starts an activity.
		assertEquals(3, more.getListView().getCount());
		shadowOf(more.getListView()).performItemClick(1);
		assertEquals(null, shadowOf(more).getNextStartedActivity());
		shadowOf(more.getListView()).performItemClick(2);
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(About.class.getName(), next.getComponent().getClassName());
		// The About screen is built from the intent More options started, so it runs as it would
		// when opened from that row.
		About about = Robolectric.buildActivity(About.class, next).setup().get();
		// texts gathers every text in the content view, so the version label may sit at any depth.
		assertTrue(texts(about.findViewById(android.R.id.content)).contains(app.getString(R.string.about_version)));
	}

	/** Types the credentials into LogInScreen and presses Login; returns the intent of the home screen it opens. */
	private Intent signIn(String username, String password) {
		// getNextStartedActivity gives null if the login started nothing. signInRetail would then
		// fail on its first use of home.
		return shadowOf(Stage.signIn(username, password)).getNextStartedActivity();
	}

	/** Retail sign-in of carol; the home screen keeps the numbers as HomeVarejo stores them. */
	private void signInRetail(String... fixedNumbers) {
		// The flag is set before signing in, so the sign-in takes the retail path.
		Config.isVarejo = true;
		Intent home = signIn("carol", "carol123");
		// Only the first number must be among those the home screen received. The rest are stored
		// as given, which lets the second test store 213000999.
		ArrayList<String> fixed = new ArrayList<String>(java.util.Arrays.asList(fixedNumbers));
		assertTrue(home.getStringArrayListExtra("extra_fixed_number").contains(fixed.get(0)));
		// The fixed numbers are stored as passed in and the mobile numbers as the home screen
		// received them, both joined by convertStringArrayListToString with "" as its second
		// argument.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("FixedNumbers", ArrayUtils.convertStringArrayListToString(fixed, ""))
				.putString("MobileNumbers", ArrayUtils.convertStringArrayListToString(
						home.getStringArrayListExtra("extra_mobile_number"), "")).commit();
	}

	private <T extends Activity> T open(Class<T> screen) {
		// setup() runs the activity through create, start and resume. Idling the main looper then
		// runs any work those steps posted.
		T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Opens the routing profile and waits for GetRoutingProfiles' answer. */
	private RoutingProfileOptions openRouting() {
		// Resetting first stops a toast from an earlier screen from ending the wait below.
		ShadowToast.reset();
		RoutingProfileOptions routing = open(RoutingProfileOptions.class);
		EditText time = (EditText) routing.findViewById(R.id.noAnswerTime_value);
		// The wait ends when the time field is filled, which means the load succeeded, or when any
		// toast appears, such as the retrieve error. A dead server therefore does not stall the
		// test.
		Stage.await(() -> time.getText().length() > 0 || ShadowToast.getLatestToast() != null);
		return routing;
	}

	private void saveAndAwaitToast(RoutingProfileOptions routing, int message) {
		ShadowToast.reset();
		routing.findViewById(R.id.routing_okButton).performClick();
		// The wait ends at the first toast after the click, and that toast must carry the expected
		// message.
		Stage.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static String selected(Activity activity, int spinner) {
		// Throws NullPointerException when the spinner is empty, because getSelectedItem is then
		// null.
		return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
	}

	private static String texts(View view) {
		// A TextView, or a subclass such as a Button, gives its own text. A group gives each
		// child's text followed by a newline, so a group of two TextViews "A" and "B" gives
		// "A\nB\n". Any other view gives "".
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
		return all.toString();
	}
}
