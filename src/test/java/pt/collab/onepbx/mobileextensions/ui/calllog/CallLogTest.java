/*
 * Drives the home screen's recent-calls tab under Robolectric. Each test signs in and lets the SIP
 * service register, opens SipHome, places a call from the dial pad that ends once
 * SipEngine.CALL_LENGTH_MS of looper time has passed, and then selects the third navigation item
 * to read the CallLogsList fragment. setUp installs PhoneBook as the contacts provider before any
 * screen queries it. tearDown resets the static state the tests change (foreground flag, clicked
 * user, AsyncTask executor, default time zone) so the next test starts from the same place.
 */
package pt.collab.onepbx.mobileextensions.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.models.CallLogItem;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import stubs.sip.SipEngine;

/** The recent-calls tab of the home screen after alice signs in against the stand-in and calls bob (102). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Stage.PlatformTabHost.class, Stage.PlatformTabSpec.class})
public class CallLogTest {

	/** The phone's contacts as ContactsContract's provider gives them: one, whose number called alice. */
	public static class PhoneBook extends Stage.PhoneBookProvider {
		/**
		 * Picks its answer from the path alone and ignores projection, selection and arguments.
		 * The phones path gets one mobile number. Any other path gets the contact row with
		 * HAS_PHONE_NUMBER set to 1, which leads a loader on to ask for that contact's phones.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.getPath().equals("/data/phones");
			// The two column sets differ, so the row built below must list its values in the same
			// order as the columns chosen here.
			MatrixCursor c = new MatrixCursor(phones ? new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER }
					: new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			c.addRow(phones ? new Object[] { "1", Phone.TYPE_MOBILE, "934567890" } : new Object[] { "1", "Zara Santos", 1 });
			return c;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<NubitalkService> sip;
	private SipHome home;
	// Captured when the test instance is built, so tearDown can put back the zone that the history
	// test replaces.
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Stage.start();
		// Registering under ContactsContract.AUTHORITY sends every contacts query from the app's
		// content resolver to PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		SipHome.onForeground = false; // the contacts poll then sends nothing more
		if (sip != null) sip.destroy();
		// One test makes AsyncTasks run inline; without this reset, later tests would keep that
		// executor.
		ShadowPausedAsyncTask.reset();
		CallLogsList.clickedUser = null;
		// Restores the zone captured in the field, undoing the half-hour-offset zone set while the
		// history screen is shown.
		TimeZone.setDefault(zone);
		Stage.stop();
	}

	/** Signs alice in through LogInScreen and starts the SIP service as ServiceManager does; gives the home screen's intent. */
	private Intent signIn() {
		LogInScreen login = Stage.signIn("alice", "alice123");
		sip = Stage.bindSip(true);
		// Waiting for registration makes the dial pad place a real SIP call instead of refusing
		// it.
		Stage.await(NubitalkService::getRegisteredState);
		// The intent the login screen started. Returning it lets a test build SipHome itself,
		// after changing what the requests will meet.
		return shadowOf(login).getNextStartedActivity();
	}

	/** The home screen, once its contacts tab has matched the phone book and the colleagues (names of the calls). */
	private void openHome(Intent intent) {
		// setup() takes the activity through create, start and resume, so its tabs and contact
		// requests start at once.
		home = Robolectric.buildActivity(SipHome.class, intent).setup().get();
		// The named rows the tests expect only appear once ContactHelper knows the phone-book
		// number, so this waits for that match.
		Stage.await(() -> ContactHelper.getInstance().getUserFromNumber("934567890") != null);
	}

	/** Dials 102 on the dial pad; the call ends by itself. */
	private void callBobFromTheDialPad() {
		((EditText) home.findViewById(R.id.home_dial_number)).setText("102");
		home.findViewById(R.id.home_dial_call).performClick();
		assertTrue(NubitalkService.callInProgress());
		// Advancing the main looper by the call length lets the engine end the call. The call is
		// therefore logged before the tab is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipEngine.CALL_LENGTH_MS));
		assertFalse(NubitalkService.callInProgress());
	}

	private CallLogsList recentTab() {
		SipHome.ab.setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Finds the fragment by the tag a FragmentPagerAdapter gives its pages,
		// "android:switcher:<pager id>:<position>". Position 2 is the page the navigation item
		// just selected.
		return (CallLogsList) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	/** Each row as "name / type". */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the recycled view inflates a fresh row for each position, so no two
			// entries share one view.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.home_calllog_name)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.home_calllog_type)).getText());
		}
		return rows;
	}

	@Test
	public void recentTabListsTheSipCallAndTheServersMissedCallsNewestFirst() {
		openHome(signIn());
		// An earlier incoming call, as the SIP service logs one
		DBAdapter db = new DBAdapter(app).open();
		// This incoming call has a timestamp well before the call placed during the test. Because
		// the list is newest first, it lands in the last row.
		db.insertCallLog("sip:934567890@127.0.0.1", "", DBAdapter.CALL_TYPE_INCOMING, 1700000000000L, 12, 1, "PCMU");
		db.close();
		callBobFromTheDialPad();
		ListView list = recentTab().getListView();
		// Shown, the tab asks the server again: its answer names the missed calls from the loaded contacts
		String expected = "[Bob Ferreira / Outgoing call, Zara Santos / Missed call, Bob Ferreira / Missed call, "
				+ "Zara Santos / Incoming call]";
		// Polls because the server's answer arrives asynchronously. The expected order is the
		// outgoing call just made, then the server's two missed calls, then the inserted incoming
		// call.
		Stage.await(() -> rows(list).toString().equals(expected));
	}

	@Test
	public void aRowOpensTheCallersHistoryWhoseCallLinePlacesASipCall() {
		openHome(signIn());
		callBobFromTheDialPad();
		ListView list = recentTab().getListView();
		// Three rows: the outgoing call, plus the two missed calls from the server. No local
		// incoming call is inserted in this test.
		Stage.await(() -> list.getAdapter().getCount() == 3);
		// Row 0 is the newest entry, the outgoing call to 102. Its caller's history is what the
		// started intent carries.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(CallLogUserInfo.class.getName(), open.getComponent().getClassName());
		assertEquals("Bob Ferreira", CallLogsList.clickedUser.getName());
		ArrayList<CallLogItem> history = open.getParcelableArrayListExtra("callLogItemList");
		// The history holds only this caller's entries: the outgoing call first, then the missed
		// one.
		assertEquals(2, history.size());
		assertEquals(CallLogsList.TYPE_OUTGOING, history.get(0).getType());
		assertEquals(CallLogsList.TYPE_MISSED, history.get(1).getType());

		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off UTC
		CallLogUserInfo info = Robolectric.buildActivity(CallLogUserInfo.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Bob Ferreira", ((TextView) info.findViewById(R.id.call_log_call_name)).getText().toString());
		assertEquals("102", ((TextView) info.findViewById(R.id.call_log_call_number)).getText().toString());
		ListView calls = (ListView) info.findViewById(R.id.call_log_all_list);
		assertEquals(2, calls.getAdapter().getCount());
		TextView missed = (TextView) calls.getAdapter().getView(1, null, calls).findViewById(R.id.call_log_info_type);
		assertEquals("Missed call", missed.getText().toString());
		TextView unanswered = (TextView) calls.getAdapter().getView(1, null, calls).findViewById(R.id.call_log_info_duration);
		// A missed call was never answered, so its duration renders as zero minutes and zero
		// seconds.
		assertEquals("00 mins 00 secs", unanswered.getText().toString());

		// Still registered here, so tapping the call line places a SIP call, which the looper
		// advance then lets end.
		info.findViewById(R.id.call_log_call).performClick();
		assertTrue(NubitalkService.callInProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipEngine.CALL_LENGTH_MS));

		// Not registered any more: the toast, and no call
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_CAN_BE_STOPPED));
		shadowOf(Looper.getMainLooper()).idle();
		info.findViewById(R.id.call_log_call).performClick();
		// Compared against the string resource, so the check holds in any locale.
		assertEquals(app.getString(R.string.call_service_not_registered_text), ShadowToast.getTextOfLatestToast());
		assertFalse(NubitalkService.callInProgress());
	}

	@Test
	public void aServerThatIsDownLeavesTheLocalCalls() {
		Intent intent = signIn();
		// Sign-in and registration have already succeeded, so only the requests the home screen
		// makes from here on meet the stopped Stage.pbx.
		Stage.pbx.stop();
		// Requests run as they are made, so their answers wait on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		home = Robolectric.buildActivity(SipHome.class, intent).setup().get();
		callBobFromTheDialPad();
		ListView list = recentTab().getListView();
		// Idling runs the queued answers. Only the call the SIP service logged locally is left to
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rows(list).get(0), rows(list).get(0).endsWith(" / Outgoing call"));
	}
}
