/*
 * Robolectric tests of the presence status chooser and its new and edit screens, run against the
 * server at Stage.pbx. Before each test, signIn writes the preferences a signed-in alice would
 * have: encrypted credentials, server URL, UserID 101 and status code 2. The chooser therefore
 * loads without going through the login screen. Each test opens StatusChooser and waits until its
 * list has an adapter or a toast appears. It then taps rows or selects context menu items built by
 * hand, and checks the adapter rows, toasts, preferences and what the server returns to a direct
 * SOAP call made as bob. tearDown stops Stage and clears the static SipHome flags.
 */
package pt.collab.onepbx.mobileextensions.ui.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.models.PresenceStatus;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	/**
	 * Set in signIn after Stage has started.
	 */
	private Context app;
	/**
	 * Set only by open(), which must run before rows, tap or contextItem use it.
	 */
	private StatusChooser chooser;

	@Before
	public void signIn() throws Exception {
		// Stage must run first, because the preferences below take its server URL.
		Stage.start();
		app = RuntimeEnvironment.getApplication();
		// What the server settings and sign-in write when alice signs in against the stand-in.
		app.getSharedPreferences("username", 0).edit().putString("username", "alice")
				.putString("password", Encryptor.encrypt("nubitalk", "alice123")).commit();
		// StatusCode 2 is the starting status that a failed change must leave in place (see
		// aStatusDeletedElsewhere...).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WS_SERVER", Stage.pbx.getUrl())
				.putInt("UserID", 101).putInt("StatusCode", 2).putString("StatusName", "").commit();
	}

	@After
	public void tearDown() {
		Stage.stop();
		// These static flags outlive the activity, so they are reset to keep one test's values out
		// of the next.
		SipHome.itemClick = false;
		SipHome.onForeground = false;
	}

	/** The screen as the home menu opens it, once its list has loaded (or failed). */
	private StatusChooser open() {
		chooser = Robolectric.buildActivity(StatusChooser.class, new Intent(app, StatusChooser.class)).setup().get();
		// A load that fails leaves the adapter null, so a toast also ends the wait.
		Stage.await(() -> chooser.getListView().getAdapter() != null || ShadowToast.getLatestToast() != null);
		return chooser;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Section rows print as "[title]" and status rows as "id:name". A built-in status with no
		// name prints as "1:null", and a custom status as "8:Working from home".
		for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
			PresenceStatus s = (PresenceStatus) chooser.getListView().getAdapter().getItem(i);
			rows.add(s.getIsSection() ? "[" + s.getSectionTitle() + "]" : s.getStatusId() + ":" + s.getStatusName());
		}
		return rows;
	}

	private void tap(int position) {
		ListView list = chooser.getListView();
		// The item view is null, and the position also serves as the row id.
		list.performItemClick(null, position, position);
	}

	private void awaitToast(String text) {
		// The wait ends only on a toast with exactly this text, so an earlier toast with other
		// text does not end it.
		Stage.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The context menu's item for a row, as a long-press builds it. */
	private boolean contextItem(int itemId, int position) {
		// getMenuInfo is overridden to return the row position, the way a long-press attaches it.
		// In these tests item 1 opens EditStatus and item 2 deletes the status. The return value
		// is onContextItemSelected's own: false on built-in rows.
		RoboMenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		item.setGroupId(1);
		return chooser.onContextItemSelected(item);
	}

	/** Calls the stand-in directly, as another client of the same server would. */
	private static Object call(String user, String password, String method, Object... params) throws Exception {
		// params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		SoapObject request = new SoapObject("http://tempuri.org/", method);
		for (int i = 0; i < params.length; i += 2)
			request.addProperty((String) params[i], params[i + 1]);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, the method element declares its namespace as the default, so the
		// parameters are sent qualified.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		// Basic authentication sends "user:password" in Base64, built from the bytes of the
		// platform default charset.
		headers.add(new HeaderProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes())));
		// The timeout is 5000 ms, and the SOAPAction is the namespace followed by the method name.
		new HttpTransportSE(Stage.pbx.getUrl(), 5000).call("http://tempuri.org/" + method, envelope, headers);
		// getResponse gives the method's result element. For DeleteState it prints "true".
		return envelope.getResponse();
	}

	/** Alice's entry in GetUsers as a colleague (bob) gets it. */
	private static String aliceAsSeenByBob() throws Exception {
		// Bob's GetUsers request also sends his email and password as parameters.
		SoapObject users = (SoapObject) call("bob", "bob123", "GetUsers", "email", "bob", "password", "bob123");
		// Each entry prints as "Name{Key=value; ...}". The trailing ";" makes "UserID=101;" match
		// alice's entry but not a "UserID=1010;" one.
		for (int i = 0; i < users.getPropertyCount(); i++)
			if (users.getProperty(i).toString().contains("UserID=101;"))
				return users.getProperty(i).toString();
		// Returns null when alice is missing, and callers then fail on contains().
		return null;
	}

	@Test
	public void listShowsBuiltInAndCustomStatusesUnderTheirHeaders() {
		open();
		// There are 11 rows: a header, built-in statuses 1 to 7 with null names, a second header,
		// then custom statuses 8 and 9. Later tests count on that total.
		assertEquals("[[Mobile Extension], 1:null, 2:null, 3:null, 4:null, 5:null, 6:null, 7:null, [Custom statuses], "
				+ "8:Working from home, 9:At the dentist]", rows().toString());
		// Row 2 holds status 2. Its view shows "Available" although its name is null.
		TextView available = (TextView) chooser.getListView().getAdapter().getView(2, null, chooser.getListView()).findViewById(R.id.userStatus);
		assertEquals("Available", available.getText().toString());
	}

	@Test
	public void changingStatusReachesTheServerAndThePrefs() throws Exception {
		open();
		// Row 3 holds status 3, which the toast, the preferences and the server all report as
		// Busy.
		tap(3);
		awaitToast("Status changed to Busy");
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("StatusCode", 0));
		assertEquals("Busy", PreferenceManager.getDefaultSharedPreferences(app).getString("StatusName", null));
		// The entry is also passed as the failure message, so a failed assert shows what the
		// server returned.
		assertTrue(aliceAsSeenByBob(), aliceAsSeenByBob().contains("StatusCode=3;"));
	}

	@Test
	public void createEditAndDeleteACustomStatus() throws Exception {
		open();
		ShadowActivity shadow = shadowOf(chooser);
		ArrayList<View> plus = new ArrayList<View>();
		// The add button is found by its content description, "New status".
		chooser.getWindow().getDecorView().findViewsWithText(plus, "New status", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		plus.get(0).performClick();
		// The same intent is reused below for both NewStatus instances and for the result.
		ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
		assertEquals(NewStatus.class.getName(), add.intent.getComponent().getClassName());
		// Show name ticked on a screen left with Back is not sent with the next new status
		Robolectric.buildActivity(NewStatus.class, add.intent).setup().get().findViewById(R.id.showNameCheckBox).performClick();
		// A fresh instance from the same intent. Its result below has isShowName false, so the box
		// ticked on the abandoned instance was not carried over.
		NewStatus create = Robolectric.buildActivity(NewStatus.class, add.intent).setup().get();
		// The add button stays disabled until a name has been typed.
		assertFalse(create.findViewById(R.id.addStatusBtn).isEnabled());
		((EditText) create.findViewById(R.id.statusInsert)).setText("On holiday");
		assertTrue(create.findViewById(R.id.addStatusBtn).isEnabled());
		((Spinner) create.findViewById(R.id.spinner)).setSelection(4);
		create.findViewById(R.id.addStatusBtn).performClick();
		// The screen finishes after the server has answered.
		Stage.await(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// Delivering the result is what makes the chooser reload its list.
		shadow.receiveResult(add.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		// The server gives the new status id 11, and spinner position 4 gives it status code 5.
		Stage.await(() -> rows().contains("11:On holiday"));
		assertEquals(5, ((PresenceStatus) chooser.getListView().getAdapter().getItem(rows().indexOf("11:On holiday"))).getStatusCode());
		assertFalse(((PresenceStatus) chooser.getListView().getAdapter().getItem(rows().indexOf("11:On holiday"))).isShowName());

		contextItem(1, rows().indexOf("11:On holiday"));
		ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
		// The edit intent is the one the chooser built for row "11:On holiday", so EditStatus
		// opens on that status.
		EditStatus change = Robolectric.buildActivity(EditStatus.class, edit.intent).setup().get();
		((EditText) change.findViewById(R.id.statusInsert)).setText("On leave");
		change.findViewById(R.id.addStatusBtn).performClick();
		Stage.await(change::isFinishing);
		// Whatever result code EditStatus set is passed on as it is.
		shadow.receiveResult(edit.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		Stage.await(() -> rows().contains("11:On leave"));
		// Renaming keeps status code 5.
		assertEquals(5, ((PresenceStatus) chooser.getListView().getAdapter().getItem(rows().indexOf("11:On leave"))).getStatusCode());

		contextItem(2, rows().indexOf("11:On leave"));
		awaitToast("Status deleted.");
		// Deleting the row leaves the 11 rows of the first load.
		Stage.await(() -> !rows().contains("11:On leave") && rows().size() == 11);
	}

	@Test
	public void deletingTheStatusInUseSwitchesToNoStatusThenDeletesIt() throws Exception {
		open();
		// Row 10 holds status 9 (headers at rows 0 and 8), and it becomes the status in use.
		tap(10);
		awaitToast("Status changed to At the dentist");
		contextItem(2, 10);
		awaitToast("Status deleted.");
		// After the delete there are 10 rows, one fewer than the starting 11.
		Stage.await(() -> rows().size() == 10);
		assertFalse(rows().contains("9:At the dentist"));
		// Both the preferences and the server end on status code 6.
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt("StatusCode", 0));
		assertTrue(aliceAsSeenByBob().contains("StatusCode=6;"));
	}

	@Test
	public void aStatusDeletedElsewhereGivesTheChangeAndDeleteErrors() throws Exception {
		open();
		// alice deletes status 9 on the server, but the screen still lists it from its earlier
		// load.
		assertEquals("true", call("alice", "alice123", "DeleteState", "statusId", 9).toString());
		tap(10);
		awaitToast("Could not change status.");
		// A failed change leaves the StatusCode of 2 written in setup.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("StatusCode", 0));
		contextItem(2, 10);
		awaitToast("Could not delete status.");
	}

	@Test
	public void builtInStatusesRefuseEditAndDelete() {
		open();
		// Row 5 is built-in status 5. The handler returns false and shows the refusal toast.
		assertFalse(contextItem(1, 5));
		assertEquals("Default statuses cannot be edited or deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(contextItem(2, 7));
		// A built-in row starts no edit screen, and the list keeps all 11 rows.
		assertNull(shadowOf(chooser).getNextStartedActivity());
		assertEquals(11, rows().size());
	}

	@Test
	public void unreachableServerShowsTheNoConnectionToast() throws Exception {
		// The socket closes when the block ends, which leaves a free port with nothing listening.
		// commit() then stores it before the chooser loads.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("WS_SERVER", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
		}
		open();
		assertEquals("Could not load statuses. Check your connection.", ShadowToast.getTextOfLatestToast());
	}
}
