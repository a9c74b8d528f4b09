/*
 * Checks AddCall, the screen an in-call screen opens to pick a further number, and the
 * InCallInfoConference widget, after sign-in and SIP registration. The Before method waits for
 * ContactHelper's transfer lists and then sets Config.numberPrefix to "0", so every number AddCall
 * hands back starts with it. A contact picked in AddCall goes through NubitalkContactInfo, started
 * for a result, and AddCall returns that result as its own. LookupPhoneBook gives an empty contact
 * list and one display name for a phone lookup, which the conference widget uses to rename a
 * number.
 */
package pt.collab.onepbx.mobileextensions.ui.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.api.SipCallSession;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.ui.contacts.NubitalkContactInfo;
import pt.collab.onepbx.mobileextensions.ui.support.CustomViewPager;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.widgets.InCallInfoConference;

/** Add call (job 14) and the conference names widget (job 20), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Stage.PlatformTabHost.class, Stage.PlatformTabSpec.class})
public class AddCallTest {

	/** The phone's contacts provider: it lists no contacts, and looking up 0934567890 finds Dina Costa. */
	public static class LookupPhoneBook extends Stage.PhoneBookProvider {
		/**
		 * The lookup matches the number with its leading 0, as written in the second conference
		 * session's URI.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any other query gets an empty cursor, so no phone contacts are listed.
			if (!uri.getPath().startsWith("/phone_lookup/"))
				return new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
			if (uri.getLastPathSegment().equals("0934567890")) c.addRow(new Object[] { "Dina Costa" });
			return c;
		}
	}

	private AddCall addCall;
	private ServiceController<NubitalkService> sip;
	private ActivityController<SipHome> home;

	@Before
	public void signIn() throws Exception {
		Stage.start();
		Robolectric.setupContentProvider(LookupPhoneBook.class, ContactsContract.AUTHORITY);
		LogInScreen login = Stage.signIn("alice", "alice123");
		sip = Stage.bindSip(true);
		home = Robolectric.buildActivity(SipHome.class, shadowOf(login).getNextStartedActivity()).setup();
		// The home screen's contacts answer keeps the lists for transfer.
		Stage.await(() -> ContactHelper.getInstance().getUserContactsForTransfer() != null
				&& !ContactHelper.getInstance().getUserContactsForTransfer().isEmpty());
		// From here on, AddCall puts "0" before each number it returns, so 102 comes back as 0102.
		Config.numberPrefix = "0";
	}

	@After
	public void tearDown() {
		// Config.numberPrefix is static, so it is cleared for later tests.
		Config.numberPrefix = "";
		home.pause().stop().destroy(); // its contacts poll then sends nothing more
		SipHome.onForeground = false;
		// The home screen is shut down before the service it is bound to is destroyed.
		sip.destroy();
		Stage.stop();
	}

	/** AddCall as an in-call screen starts it for a result. */
	private AddCall open() {
		addCall = Robolectric.buildActivity(AddCall.class, new Intent(RuntimeEnvironment.getApplication(), AddCall.class))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return addCall;
	}

	private int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Item) list.getAdapter().getItem(i)).getName())) return i;
		// Returns the first position whose name matches, and fails the test naming the missing
		// row.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void pickingAColleaguesNumberReturnsItWithThePrefixAndPlacesNoCall() {
		// Registration matters because a tap that did place a call would then succeed, so the
		// later no-call check is meaningful.
		Stage.await(NubitalkService::getRegisteredState);
		open();
		ListView list = (ListView) addCall.findViewById(R.id.all_contacts_listview);
		// The sectioned list keeps its headers in place: the own number's leads, as on the contacts tab
		assertEquals(0, position(list, "My number"));
		assertEquals(1, position(list, "101"));
		int bob = position(list, "Bob Ferreira");
		// Passes a real inflated row view along with its position and id.
		list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
		ShadowActivity.IntentForResult pick = shadowOf(addCall).getNextStartedActivityForResult();
		assertEquals(NubitalkContactInfo.class.getName(), pick.intent.getComponent().getClassName());
		// A cancelled result from the info screen leaves AddCall open for another pick.
		shadowOf(addCall).receiveResult(pick.intent, Activity.RESULT_CANCELED, null); // back from the info screen
		assertFalse(addCall.isFinishing());
		NubitalkContactInfo info = Robolectric.buildActivity(NubitalkContactInfo.class, pick.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView numbers = (ListView) info.findViewById(R.id.phone_numbers);
		// Row 0 of a colleague's numbers is the short number, 102.
		numbers.performItemClick(null, 0, 0);
		assertTrue(info.isFinishing());
		assertFalse(NubitalkService.callInProgress());
		// Feeds the info screen's own result code and intent back to AddCall, as the platform
		// would.
		shadowOf(addCall).receiveResult(pick.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertTrue(addCall.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(addCall).getResultCode());
		// The prefix "0" plus the picked 102 gives "0102".
		assertEquals("0102", shadowOf(addCall).getResultIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}

	@Test
	public void dialPadTabReturnsTheTypedNumberAndThePageFollowsTheTab() {
		open();
		CustomViewPager pager = (CustomViewPager) addCall.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		AddCall.ab.selectTab(AddCall.ab.getTabAt(AddCall.TAB_INDEX_DIALER));
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting the dialer tab moves the pager to the same page.
		assertEquals(AddCall.TAB_INDEX_DIALER, pager.getCurrentItem());
		addCall.findViewById(R.id.home_dial_call).performClick();
		// With an empty number, the call button neither finishes nor returns anything.
		assertFalse(addCall.isFinishing());
		((EditText) addCall.findViewById(R.id.home_dial_number)).setText("21 555-12");
		addCall.findViewById(R.id.home_dial_call).performClick();
		assertTrue(addCall.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(addCall).getResultCode());
		// Spaces and the dash are removed from "21 555-12" and the prefix is added: "0" +
		// "2155512" gives "02155512".
		assertEquals("02155512", shadowOf(addCall).getResultIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		pager.setCurrentItem(AddCall.TAB_INDEX_CONTACTS);
		// The link also runs the other way: moving the pager selects the matching tab.
		assertEquals(AddCall.TAB_INDEX_CONTACTS, AddCall.ab.getSelectedNavigationIndex());
	}

	@Test
	public void conferenceWidgetNamesAKnownUserThenTheNumbersPhoneContactAndItsTimerRuns() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		InCallInfoConference widget = new InCallInfoConference(host, null,
				new SipCallSession(1, "<sip:102@127.0.0.1>", 1, System.currentTimeMillis()),
				new SipCallSession(2, "sip:0934567890@127.0.0.1", 1, System.currentTimeMillis()));
		host.setContentView(widget);
		// Robolectric leaves the window's visibility GONE; a shown in-call screen's window is visible
		host.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		ViewGroup minimized = (ViewGroup) widget.getChildAt(0);
		TextView names = (TextView) minimized.getChildAt(0);
		// 102 is named from the colleague lists ContactHelper loaded at sign-in, while the other
		// number is first shown as digits without the leading 0.
		assertEquals("Bob Ferreira & 934567890", names.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of looper time advance the chronometer to "00:03".
		assertEquals("00:03", ((Chronometer) minimized.getChildAt(1)).getText().toString());
		// The phone book's name for the number takes the number's place
		Stage.await(() -> names.getText().toString().equals("Bob Ferreira & Dina Costa"));
	}
}
