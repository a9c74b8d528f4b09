/*
 * Covers the contacts tab and the info screens opened from it, along with SIP calls and GSM
 * call-back from the dial pad, all after sign-in under Robolectric. signIn builds SipHome through
 * an ActivityController so tearDown can pause, stop and destroy it. openContacts selects
 * navigation item 1 and waits for the "all" list's adapter. syncContacts then waits for the phone
 * contacts to appear and forces the next sync, which merges a phone contact with the colleague who
 * shares its number. rows renders items with sections in brackets and merged contacts starred, the
 * form every expectation uses.
 */
package pt.collab.onepbx.mobileextensions.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.models.CallLogItem;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.CombinedContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContactsAdapter;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;
import stubs.sip.SipEngine;

/** Contacts, contact info, SIP calls and GSM call-back after alice signs in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Stage.PlatformTabHost.class, Stage.PlatformTabSpec.class})
public class ContactsTest {

	/** The phone's contacts as ContactsContract's provider gives them: {id, name, phone type, number}. */
	public static class PhoneBook extends Stage.PhoneBookProvider {
		/**
		 * The first number, once its spaces are removed, is what the merged contact later shows
		 * under its Mobile label.
		 */
		static final String[][] CONTACTS = { { "1", "Bob (mobile)", "" + Phone.TYPE_MOBILE, "912 000 102" },
				{ "2", "Zara Santos", "" + Phone.TYPE_WORK, "213 555 010" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.getPath().equals("/data/phones");
			// Paths other than phones and contacts yield no cursor at all.
			if (!phones && !uri.getPath().equals("/contacts")) return null;
			MatrixCursor c = new MatrixCursor(phones ? new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER }
					: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (String[] row : CONTACTS)
				if (!phones || row[0].equals(args[0]))
					c.addRow(phones ? new Object[] { row[0], row[2], row[3] } : new Object[] { row[0], row[1], 1 });
			return c;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NubitalkService> sip;
	private ActivityController<SipHome> homeScreen;
	private SipHome home;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Stage.start();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		if (homeScreen != null) homeScreen.pause().stop().destroy(); // the contacts poll then sends nothing more
		// A static field; clearing it keeps the next test from seeing this test's search view.
		AllContacts.search = null;
		if (sip != null) sip.destroy();
		Stage.stop();
	}

	/** alice signs in; the SIP service ServiceManager starts (registering when asked) is bound by the screens. */
	private void signIn(boolean register) {
		LogInScreen login = Stage.signIn("alice", "alice123");
		sip = Stage.bindSip(register);
		homeScreen = Robolectric.buildActivity(SipHome.class, shadowOf(login).getNextStartedActivity()).setup();
		home = homeScreen.get();
		// With register false the condition is already true, so only the registering case actually
		// waits.
		Stage.await(() -> !register || NubitalkService.getRegisteredState());
	}

	/** The contacts tab with its "all" list after the first answer (colleagues only). */
	private void openContacts() {
		SipHome.ab.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) home.findViewById(R.id.all_contacts_listview);
		// The adapter is set only once the first contacts answer has been handled, so waiting for
		// it means the list has content.
		Stage.await(() -> list.getAdapter() != null);
	}

	/** ... then the phone-only answer (returned) and the sync the 10-second poll makes next (made due at once). */
	private List<String> syncContacts() {
		// The phone contacts have loaded once a phone-only name appears. The snapshot taken next
		// shows them before any merge.
		Stage.await(() -> rows().contains("Zara Santos"));
		List<String> phoneOnly = rows();
		Contacts.allContactsFragment.refreshParameters();
		// The colleague's separate row vanishing is the sign that the sync merged it with the
		// phone contact that has its number.
		Stage.await(() -> !rows().contains("Bob Ferreira"));
		return phoneOnly;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) { // the rows the list view was told of
			Item item = (Item) list.getItemAtPosition(i);
			rows.add(item.isSection() ? "[" + item.getName() + "]" : item.getName() + (item.isCombinedContact() ? "*" : ""));
		}
		return rows;
	}

	/** Taps a contact; returns the info screen it opens, built from the intent the app starts. */
	private <T extends Activity> T open(String row, Class<T> screen, boolean addCall) {
		// rows().indexOf gives -1 for a name that is not listed, so callers must pass a row
		// currently shown.
		list.performItemClick(null, rows().indexOf(row), 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The addCall extra is put on the app's own intent before setup, so the info screen reads
		// it while it is created.
		T info = Robolectric.buildActivity(screen, next.putExtra("addCall", addCall)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	private static List<String> labels(ContactInfo info) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < info.phoneNumbersListView.getAdapter().getCount(); i++)
			labels.add(((TextView) info.phoneNumbersListView.getAdapter().getView(i, null, info.phoneNumbersListView)
					.findViewById(R.id.phone_number_type)).getText() + " " + info.phoneNumbers.get(i)[1]);
		return labels;
	}

	private static SipEngine engine() {
		// Reached through the running service, so active-call counts reflect what the screens
		// actually placed.
		return NubitalkService.getPjSipService().getEngine();
	}

	@Test
	public void contactsListShowsColleaguesWithSectionsOwnRowAndMergedPhoneContactsAndSearchFiltersIt() {
		signIn(false);
		// The first answers come before the contacts tab is shown
		Stage.await(() -> home.findViewById(R.id.all_contacts_listview) != null);
		list = (ListView) home.findViewById(R.id.all_contacts_listview);
		Stage.await(() -> list.getAdapter() != null && rows().contains("Zara Santos"));
		Contacts.allContactsFragment.updateUserStatus(3, "Busy"); // before the search field exists
		openContacts();
		assertEquals(Arrays.asList("[My number]", "101", "[]", "[A]", "Alice Martins", "[B]", "Bob (mobile)",
				"Bob Ferreira", "[C]", "Carol Lopes", "[D]", "Dora Santos", "[Z]", "Zara Santos"), syncContacts());
		// After the sync, the phone contact sharing the colleague's number becomes one starred
		// row, and the colleague's own row is gone, taking the list from 14 rows to 13.
		assertEquals(Arrays.asList("[My number]", "101", "[]", "[A]", "Alice Martins", "[B]", "Bob (mobile)*",
				"[C]", "Carol Lopes", "[D]", "Dora Santos", "[Z]", "Zara Santos"), rows());

		AllContacts.search.setText("sant");
		// The filter keeps the two names containing "sant" and drops the section headers and the
		// own-number row.
		Stage.await(() -> rows().equals(Arrays.asList("Dora Santos", "Zara Santos")));
		// A status change while the list is filtered goes to the own row all the same
		Contacts.allContactsFragment.updateUserStatus(5, "Away");
		// Index 1 of allPresenceUsers is the own row: index 0 is the "My number" header.
		PresenceUser own = (PresenceUser) ((PhoneContactsAdapter) list.getAdapter()).allPresenceUsers.get(1);
		assertEquals("101 Away", own.getName() + " " + own.getStatusName());
		AllContacts.search.setText("");
		// Clearing the search brings back all 13 rows of the merged list.
		Stage.await(() -> rows().size() == 13);

		// With no presence list the helper maps the phone book alone
		assertEquals("Bob (mobile)", ContactHelper.getInstance()
				.getUserContactsMap(app.getContentResolver(), home, null, app.getResources()).get("912 000 102").getName());
	}

	@Test
	public void aRecreatedHomeShowsTheContactsTabsAgain() {
		signIn(false);
		openContacts();
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("nubitalk");
		shadowOf(Looper.getMainLooper()).idle();
		// Rebuilds the activity and its fragments while the controller keeps the same intent.
		homeScreen.recreate(); // as when the screen turns
		home = homeScreen.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView colleagues = (ListView) home.findViewById(R.id.nubitalk_contacts_listview);
		// The colleagues tab was current before the recreate. A shown, non-empty list afterwards
		// means the tab content was rebuilt.
		assertTrue(colleagues.isShown() && colleagues.getCount() > 0);
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("all");
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) home.findViewById(R.id.all_contacts_listview);
		Stage.await(() -> list.getAdapter() != null && rows().contains("Zara Santos"));
		assertTrue(list.isShown());
		// The static fragment reference must follow the new activity, not the destroyed one.
		assertSame(home, Contacts.allContactsFragment.getActivity());
		// Counts only dialogs still showing, so one dismissed earlier does not fail the check.
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void entriesWithoutANameSortFirstAndASearchSkipsThem() {
		List<Item> items = new ArrayList<Item>(Arrays.asList(new PhoneContact("Bob", "1"), new PresenceUser(),
				new CombinedContact("7", "alice", new ArrayList<String[]>(), "107", 2, 7, "", "")));
		Collections.sort(items);
		// "alice" sorting before "Bob" shows the comparison ignores case, since plain String order
		// puts "B" before "a". The unnamed entry sorts ahead of both.
		assertEquals(Arrays.asList(null, "alice", "Bob"), Arrays.asList(items.get(0).getName(),
				items.get(1).getName(), items.get(2).getName()));
		PhoneContactsAdapter adapter = new PhoneContactsAdapter(app, R.layout.phone_contact_list_layout,
				new ArrayList<Item>(items));
		boolean[] done = { false };
		// Filtering runs off the calling thread and reports through the listener. The one-element
		// array lets the lambda record that it finished.
		adapter.getFilter().filter("b", count -> done[0] = true);
		Stage.await(() -> done[0]);
		// Only "Bob" contains "b". The entry without a name is skipped rather than matched.
		assertEquals(1, adapter.getCount());
		assertEquals("Bob", adapter.getItem(0).getName());
	}

	@Test
	public void inIndividualModeASearchTypedBeforeThePhoneBookLoadsLeavesTheListToLoad() {
		// Switches the app to individual mode, where the contacts page uses PhoneContacts and its
		// search field.
		pt.collab.onepbx.mobileextensions.config.Config.isModeIndividual = true;
		LogInScreen login = Stage.signIn("alice", "alice123");
		sip = Stage.bindSip(false);
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the phone book load waits
		homeScreen = Robolectric.buildActivity(SipHome.class, shadowOf(login).getNextStartedActivity()).setup();
		home = homeScreen.get();
		SipHome.ab.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		PhoneContacts.search.setText("zara");
		// The default executor is restored before the held loads run, so any task they start runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		list = (ListView) home.findViewById(R.id.all_contacts_listview);
		// The list still fills with the phone contact, even though a search was typed before the
		// load finished.
		Stage.await(() -> list.getAdapter() != null && rows().contains("Zara Santos"));
	}

	@Test
	public void aColleaguesInfoShowsItsLabelsAndATapPlacesOneSipCallThatEndsInTheCallLog() {
		signIn(true);
		openContacts();
		syncContacts();
		CombinedContactInfo info = open("Bob (mobile)*", CombinedContactInfo.class, false);
		// The merged contact lists the phone-book number, spaces removed, under Mobile, and the
		// colleague's number under Short number.
		assertEquals(Arrays.asList("Mobile 912000102", "Short number 102"), labels(info));

		// The list hands row 0's view back for row 1: it shows and calls row 1's number
		ListView numbers = info.phoneNumbersListView;
		View row = numbers.getAdapter().getView(1, numbers.getAdapter().getView(0, null, numbers), numbers);
		assertEquals("102", ((TextView) row.findViewById(R.id.phone_number)).getText().toString());
		row.findViewById(R.id.contact_info_photo).performClick();
		// Exactly one call: tapping the row's photo places a single SIP call for the row's number.
		assertEquals(1, engine().getActiveCallCount());
		assertTrue(NubitalkService.callInProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipEngine.CALL_LENGTH_MS));
		assertFalse(NubitalkService.callInProgress());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast is ACTION_CALL_FINISH, showing the call's end went through the
		// service.
		assertEquals(SipManager.ACTION_CALL_FINISH, broadcasts.get(broadcasts.size() - 1).getAction());
		List<CallLogItem> calls = ContactHelper.getInstance().getCallLogs(info);
		assertEquals(1, calls.size());
		// One log entry, holding the dialled number, the phone-book name, and the type value the
		// helper stores for it.
		assertEquals("102 Bob (mobile) 2", calls.get(0).getNumber() + " " + calls.get(0).getRemoteContact() + " "
				+ calls.get(0).getType());

		// In add-call mode the tapped number is handed back and no call is placed
		info = open("Bob (mobile)*", CombinedContactInfo.class, true);
		// Row 0 is the Mobile number, so the result carries 912000102.
		info.phoneNumbersListView.performItemClick(null, 0, 0);
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("912000102", shadowOf(info).getResultIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		// No active call: the earlier one has ended, and add-call mode places none.
		assertEquals(0, engine().getActiveCallCount());
	}

	@Test
	public void aTapWhileNotRegisteredShowsTheToastInstead() {
		signIn(false);
		openContacts();
		NubitalkContactInfo info = open("Bob Ferreira", NubitalkContactInfo.class, false);
		// A colleague's own info screen lists the short number first, then the phone number.
		assertEquals(Arrays.asList("Short number 102", "Phone number 912000102"), labels(info));
		info.phoneNumbersListView.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.call_service_not_registered_text), ShadowToast.getTextOfLatestToast());
		// The not-registered toast replaces the call, so the engine has no active call.
		assertEquals(0, engine().getActiveCallCount());
	}

	/** Types the number on the dial pad's keys. */
	private void dial(String number) {
		((EditText) home.findViewById(R.id.home_dial_number)).setText("");
		TableLayout keys = (TableLayout) home.findViewById(R.id.home_dial_keys);
		for (char digit : number.toCharArray())
			for (int i = 0; i < keys.getChildCount(); i++)
				for (int j = 0; j < ((TableRow) keys.getChildAt(i)).getChildCount(); j++) {
					Button key = (Button) ((TableRow) keys.getChildAt(i)).getChildAt(j);
					// Every key is checked for each digit. A digit with no matching key is skipped
					// without error.
					if (key.getText().toString().equals("" + digit)) key.performClick();
				}
	}

	@Test
	public void dialPadCallsBySipOrAsksTheServerToCallBack() {
		signIn(true);
		Dialog signingIn = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.home_dial_call).performClick();
		home.findViewById(R.id.home_dial_gsm).performClick();
		assertEquals(0, engine().getActiveCallCount());
		// With the number field empty, neither button places a call or opens a new dialog, so the
		// signing-in dialog is still the latest one.
		assertSame(signingIn, ShadowDialog.getLatestDialog());

		dial("934567890");
		home.findViewById(R.id.home_dial_call).performClick();
		assertEquals(1, engine().getActiveCallCount());
		home.findViewById(R.id.home_dial_gsm).performClick();
		// The call-back request is recorded as own number and dialled number joined by a colon,
		// here "101:934567890".
		Stage.await(() -> Stage.pbx.getCallBacks().contains("101:934567890"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		// Success shows no toast and leaves a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedOrUnreachableCallBackShowsTheError() {
		signIn(false);
		dial("934567890");
		// A user the ClickToDial service does not know: it answers "false"
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("UserID", 999).commit();
		home.findViewById(R.id.home_dial_gsm).performClick();
		Stage.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.gsm_request_error), ShadowToast.getTextOfLatestToast());
		// After a refusal the error toast appears and the latest dialog is dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Resetting lets the next wait see only a toast produced after this point.
		ShadowToast.reset();
		Stage.pbx.stop();
		home.findViewById(R.id.home_dial_gsm).performClick();
		Stage.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.gsm_request_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After Stage.pbx.stop() the same error toast appears, and no call-back has been recorded.
		assertTrue(Stage.pbx.getCallBacks().isEmpty());
	}
}
