/*
 * Robolectric tests of the home screen after a real sign-in against local servers. They cover tabs
 * and pages, menu targets, account editing, and how pushes, connectivity changes and leaving the
 * app start and stop NubitalkService. signIn also starts ServiceManager, and runSip starts SIP
 * from the request ServiceManager made. push and handle run GCMReceiver on an intent until it
 * stops itself. assertStopped checks that SIP stopped and unregistered. tearDown destroys the
 * tracked services and resets the static state of ServiceManager, SipHome and Config.
 */
package pt.collab.onepbx.mobileextensions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.android.gcm.GCMIntentService;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.config.VoiceQuality.ConfigViewVoiceQualityBest;
import pt.collab.onepbx.mobileextensions.receiver.GCMReceiver;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.service.SipNotifications;
import pt.collab.onepbx.mobileextensions.ui.account.AccountEdit;
import pt.collab.onepbx.mobileextensions.ui.calllog.CallLogsList;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.ui.dialpad.DialerFragment;
import pt.collab.onepbx.mobileextensions.ui.more.MoreOptions;
import pt.collab.onepbx.mobileextensions.ui.status.StatusChooser;

/** Home screen, SIP service lifecycle, registration notice and push messages, after a sign-in on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service started through start stays here until tearDown destroys it or assertStopped
	 * removes it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void setUp() throws Exception {
		Stage.start();
	}

	@After
	public void tearDown() {
		// Live services are destroyed first; then the static flags of ServiceManager and SipHome,
		// which persist between tests, are reset before the servers stop.
		for (ServiceController<?> service : services) service.destroy();
		ServiceManager.serviceIntent = null;
		ServiceManager.regId = null;
		ServiceManager.notRegistering = true;
		SipHome.onForeground = false;
		SipHome.itemClick = false;
		Stage.stop();
	}

	@Test
	public void homeOpensAfterSignInWithItsTabsInOrderAndItsMenuOpensEachScreen() {
		SipHome home = openHome(signIn("alice", "alice123")).get();
		// Without IM, the home has three tabs and three pages, in the order dialpad, contacts,
		// recent.
		assertEquals(List.of(R.string.dialpad_tab, R.string.contacts_tab, R.string.recent_tab), tabs());
		assertPages(home, DialerFragment.class, Contacts.class, CallLogsList.class);

		assertOpens(home, SipHome.MENU_STATUS, StatusChooser.class);
		assertOpens(home, SipHome.MENU_MORE, MoreOptions.class);
		// The voice-quality item is absent while Config.isVisibleQV is false. menu rebuilds the
		// options menu on every call, so setting the flag makes the item appear.
		assertNull(menu(home).findItem(SipHome.MENU_QUALITY_VOICE));
		Config.isVisibleQV = true;
		assertOpens(home, SipHome.MENU_QUALITY_VOICE, ConfigViewVoiceQualityBest.class);
	}

	@Test
	public void callPushesStartAndStopSipWhileTheHomeIsInTheBackground() {
		ActivityController<SipHome> home = openHome(signIn("alice", "alice123"));
		// The home screen after sign-in starts SIP; a missed call leaves it running while the home is in front
		ServiceController<NubitalkService> sip = runSip();
		push("CallMissed");
		assertTrue(NubitalkService.getRegisteredState());
		// Sending the home to the background ends with the service stopping itself and
		// unregistering.
		home.pause().stop();
		assertStopped(sip);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// The earlier notices were cancelled, so the registration notice checked below is the one
		// this new start posted.
		push("CallArrived");
		sip = runSip();
		assertTrue(NubitalkService.getRegisteredState());
		// The notice lists the registered account by its name
		View shown = notices().getNotification(SipNotifications.REGISTER_NOTIF_ID).contentView.apply(app, null);
		// The shown label equals the "Name" held in the default preferences, and the second cell
		// stays GONE.
		assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("Name", null),
				((TextView) shown.findViewById(R.id.account_label1)).getText().toString());
		assertEquals(View.GONE, shown.findViewById(R.id.cell2).getVisibility());
		// With the home still stopped, a missed call now stops SIP.
		push("CallMissed");
		assertStopped(sip);
		// ServiceManager lets the next push start SIP again
		assertNull(ServiceManager.serviceIntent);
		push("CallArrived");
		runSip();
		assertTrue(NubitalkService.getRegisteredState());
	}

	@Test
	public void editingAndSavingTheAccountChangesTheStoredOne() {
		SipHome home = openHome(signIn("alice", "alice123")).get();
		// The home menu's Account item opens the stored account, as a move inside the app
		assertNotNull(menu(home).findItem(SipHome.MENU_ACCOUNT));
		// clickMenuItem returns true only when the screen handled the item, and itemClick is true
		// afterward; tearDown resets it.
		assertTrue(shadowOf(home).clickMenuItem(SipHome.MENU_ACCOUNT));
		assertTrue(SipHome.itemClick);
		AccountEdit edit = Robolectric.buildActivity(AccountEdit.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		// Signing in as alice stored the SIP username "101", which the form shows.
		assertEquals("101", ((EditText) edit.findViewById(R.id.home_account_username)).getText().toString());
		((EditText) edit.findViewById(R.id.home_account_display_name)).setText("Alice M.");
		((EditText) edit.findViewById(R.id.home_account_proxy)).setText("sip:127.0.0.1:5070");
		((Spinner) edit.findViewById(R.id.home_account_transport)).setSelection(2);
		// Spinner position 2 is saved as transport 2, as asserted below.
		edit.findViewById(R.id.home_account_save).performClick();
		// Save finishes the screen. Stage.account then reads the row back from the database, not
		// from the edited object.
		assertTrue(edit.isFinishing());
		SipProfile stored = Stage.account();
		assertEquals("Alice M.", stored.display_name);
		assertEquals("sip:127.0.0.1:5070", stored.proxies[0]);
		assertEquals(2, stored.transport);
	}

	@Test
	public void aConnectivityChangeReachesServiceManagerThroughThePushClientWhichStopsSipAndRegistersItAgain() {
		openHome(signIn("alice", "alice123"));
		ServiceController<NubitalkService> sip = runSip();
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// The broadcast goes through the application, and idling the main looper delivers it.
		shadowOf(Looper.getMainLooper()).idle();
		// The push client's receiver started GCMReceiver with it (the screens' binds are recorded too)
		Intent handed;
		// Started-service records are taken in order until GCMReceiver's, which skips the screens'
		// earlier entries.
		do handed = shadowOf(app).getNextStartedService();
		while (!GCMReceiver.class.getName().equals(handed.getComponent().getClassName()));
		handle(handed);
		assertStopped(sip);
		// Stopping SIP here also removes the registration notice.
		assertNull(notices().getNotification(SipNotifications.REGISTER_NOTIF_ID));
		runSip(); // about 2 s later ServiceManager starts it again
		assertTrue(NubitalkService.getRegisteredState());
	}

	@Test
	public void aScreenLeftForTheBackgroundStopsSipAfterTheTransitionTimeUnlessAnotherResumes() {
		ActivityController<SipHome> home = openHome(signIn("alice", "alice123"));
		ServiceController<NubitalkService> sip = runSip();
		shadowOf(home.get()).clickMenuItem(SipHome.MENU_STATUS);
		// The order follows an activity switch: the home pauses, the status screen is set up and
		// resumes, then the home stops.
		home.pause();
		ActivityController<StatusChooser> status = Robolectric.buildActivity(StatusChooser.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		home.stop();
		status.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The home resumes one second after the status screen paused, within the transition time,
		// so SIP is still registered five seconds later.
		home.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(NubitalkService.getRegisteredState());

		shadowOf(home.get()).clickMenuItem(SipHome.MENU_STATUS);
		home.pause();
		status = Robolectric.buildActivity(StatusChooser.class, shadowOf(home.get()).getNextStartedActivity())
				.setup();
		home.stop();
		// This time no screen resumes. SIP is still up at 1 s but stopped by 3 s, so the
		// transition time lies between one and three seconds.
		status.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(NubitalkService.getRegisteredState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertStopped(sip);
	}

	@Test
	public void withImAMessagePushPostsTheNoticeThatOpensTheHomeOnItsImTabAfterCheckingTheCredentials() {
		Config.featureIM = true;
		SipHome home = openHome(signIn("carol", "carol123")).get();
		// With IM, the IM tab comes second, between dialpad and contacts, and the dialpad is
		// selected first.
		assertEquals(List.of(R.string.dialpad_tab, R.string.home_im_tab, R.string.contacts_tab, R.string.recent_tab), tabs());
		assertPages(home, DialerFragment.class, SipHome.IMConversationsFragment.class, Contacts.class,
				CallLogsList.class);
		assertEquals(0, SipHome.ab.getSelectedNavigationIndex());

		// The notice is expected under id 102, the number before the @ of the sender id, with the
		// From name as its title.
		push("Message", "From", "Bob", "msg", "Hello", "id", "102@127.0.0.1");
		Notification notice = notices().getNotification(102);
		assertEquals("Bob", shadowOf(notice).getContentTitle().toString());
		// The notice's PendingIntent holds the intent it will send. Opening the home with that
		// intent selects the IM tab in both the action bar and the pager.
		Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(SipHome.class.getName(), intent.getComponent().getClassName());
		home = openHome(intent).get();
		assertEquals(SipHome.TAB_INDEX_IM, SipHome.ab.getSelectedNavigationIndex());
		assertEquals(SipHome.TAB_INDEX_IM, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

		// Opened so, it checks the stored credentials: refused ones (password changed) sign the user out
		app.getSharedPreferences("username", 0).edit().putString("password", "").commit();
		// With an empty stored password the credential check is refused. The check finishes
		// asynchronously, hence the wait for the screen to finish.
		SipHome checked = openHome(intent).get();
		Stage.await(() -> checked.isFinishing());
		assertEquals(LogInScreen.class.getName(),
				shadowOf(checked).getNextStartedActivity().getComponent().getClassName());
		// Being signed out leaves "has_been_quit" true in the default preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("has_been_quit", false));
	}

	/** Signs in through LogInScreen; returns the intent of the home screen it opens. */
	private Intent signIn(String username, String password) {
		LogInScreen login = Stage.signIn(username, password);
		// Stage.signIn only peeked, so this call takes the home intent, and the next started
		// service must be ServiceManager's.
		Intent home = shadowOf(login).getNextStartedActivity();
		// Sign-in starts ServiceManager (once per process)
		Intent manager = shadowOf(login).getNextStartedService();
		assertEquals(ServiceManager.class.getName(), manager.getComponent().getClassName());
		// serviceStarted is static, so ServiceManager is started here only when it is not already
		// running in this process.
		if (!ServiceManager.serviceStarted) start(ServiceManager.class, manager);
		return home;
	}

	private ActivityController<SipHome> openHome(Intent intent) {
		ActivityController<SipHome> home = Robolectric.buildActivity(SipHome.class, intent).setup();
		// Idling after setup runs the work the home posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private <T extends Service> ServiceController<T> start(Class<T> clss, Intent intent) {
		// The service is created and then started with flags 0 and start id 1; its controller is
		// kept for tearDown.
		ServiceController<T> service = Robolectric.buildService(clss, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	/** Delivers a push the way the push client does and waits for GCMReceiver to handle it. */
	private void push(String type, String... extras) {
		Intent intent = new Intent(GCMIntentService.ACTION_RECEIVE).putExtra("Type", type);
		// Extras alternate key and value, so their count must be even, or the loop reads past the
		// array's end.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		handle(intent);
	}

	/** Runs GCMReceiver as started with the intent, until it has handled it. */
	private void handle(Intent intent) {
		// A new GCMReceiver is built for each intent. The wait ends only when it calls stopSelf,
		// so a receiver that never stops fails after 30 seconds.
		ServiceController<GCMReceiver> receiver = Robolectric.buildService(GCMReceiver.class, intent).create();
		receiver.startCommand(0, 1);
		Stage.await(() -> shadowOf(receiver.get()).isStoppedBySelf());
		// destroy completes the lifecycle after stopSelf, as the system would.
		receiver.destroy();
	}

	/** Starts NubitalkService as ServiceManager asked for it and lets it register. */
	private ServiceController<NubitalkService> runSip() {
		// The screens' binds are recorded too: wait for the start with ServiceManager's extras
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand out the intent it took. Each check consumes
		// one started-service record, so records without "device_token" are dropped on the way.
		Stage.await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null && next[0].hasExtra("device_token"));
		assertEquals(NubitalkService.class.getName(), next[0].getComponent().getClassName());
		ServiceController<NubitalkService> sip = start(NubitalkService.class, next[0]);
		// Idling lets the service finish registering before callers check getRegisteredState.
		shadowOf(Looper.getMainLooper()).idle();
		return sip;
	}

	/** The service stopped itself and unregistered; the system then destroys it. */
	private void assertStopped(ServiceController<NubitalkService> sip) {
		// Idling first lets a stop posted on the main looper run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(sip.get()).isStoppedBySelf());
		assertFalse(NubitalkService.getRegisteredState());
		// The service is destroyed here and removed from the list, so tearDown does not destroy it
		// twice.
		sip.destroy();
		services.remove(sip);
	}

	private ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The labels of the home's tabs, as resource ids. */
	private List<Integer> tabs() {
		List<Integer> tabs = new ArrayList<Integer>();
		// Each tab's text is matched against the four known labels, and a tab matching none is
		// left out. Example: with IM the result is dialpad_tab, home_im_tab, contacts_tab,
		// recent_tab.
		for (int i = 0; i < SipHome.ab.getTabCount(); i++)
			for (int id : new int[] { R.string.dialpad_tab, R.string.home_im_tab, R.string.contacts_tab, R.string.recent_tab })
				if (app.getString(id).contentEquals(SipHome.ab.getTabAt(i).getText())) tabs.add(id);
		return tabs;
	}

	private static void assertPages(SipHome home, Class<?>... pages) {
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
		// The count is checked first, then the fragment class at each position.
		assertEquals(pages.length, adapter.getCount());
		for (int i = 0; i < pages.length; i++) assertEquals(pages[i], adapter.getItem(i).getClass());
	}

	/** The options menu as the window asks the screen for it. */
	private static android.view.Menu menu(SipHome home) {
		// A fresh RoboMenu is filled through onCreatePanelMenu on each call, so its items follow
		// the current Config.
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private void assertOpens(SipHome home, int item, Class<?> screen) {
		assertNotNull(menu(home).findItem(item));
		assertTrue(shadowOf(home).clickMenuItem(item));
		// getNextStartedActivity consumes the intent, so successive assertOpens calls each see
		// only their own screen.
		assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
