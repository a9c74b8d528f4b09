/*
 * Builds the recent calls list from two sources kept apart: the local call log, read through
 * ContactHelper on every resume or tab show, and the missed calls fetched in the background by
 * AsyncGetMissedCallsRequest, which answers through responseFromGetMissedCallsRequest. showCalls
 * merges both, sorts them newest first into calls and feeds a MatrixCursor whose _id is the row's
 * index in calls, so a clicked position maps straight back to a CallLogItem. A click gathers every
 * call with the same SIP user part and hands them, with the static clickedUser, to
 * CallLogUserInfo. missedRequestRunning stops a reload from starting a second request while one is
 * still waiting.
 */
package pt.collab.onepbx.mobileextensions.ui.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.models.CallLogItem;
import pt.collab.onepbx.mobileextensions.models.MissedCall;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;
import pt.collab.onepbx.mobileextensions.ws.AsyncGetMissedCallsRequest;
import pt.collab.onepbx.mobileextensions.ws.SoapParser;

/**
 * Recent calls tab: the local call log (DBAdapter through ContactHelper) and the missed calls the
 * server reports (GetMissedCalls), newest first. A row opens CallLogUserInfo with that caller's
 * calls.
 */
public class CallLogsList extends SherlockListFragment {

	private static final String THIS_FILE = "CallLogsList";

	/**
	 * The caller of the last clicked row, read by CallLogUserInfo.onCreate.
	 */
	public static Item clickedUser;

	// Types as CallLogUserInfo reads them
	public static final int TYPE_INCOMING = 1;
	public static final int TYPE_OUTGOING = 2;
	public static final int TYPE_MISSED = 3;

	/**
	 * Column order is fixed: showCalls adds row values in this order and bindView reads them by
	 * index 1 to 4, so a change here must be made in both.
	 */
	private static final String[] COLUMNS = {"_id", "number", "name", "type", "date"};

	// Group 2 is the user part of a SIP URI, as ContactHelper splits it
	private static final Pattern SIP_URI_SPLITER = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?");

	/**
	 * Local and missed calls are held apart so a local reload and a missed-calls answer each
	 * replace only their own part; showCalls merges them.
	 */
	private ArrayList<CallLogItem> localCalls = new ArrayList<CallLogItem>();
	private ArrayList<CallLogItem> missedCalls = new ArrayList<CallLogItem>();
	/** The rows shown, in list order. */
	private ArrayList<CallLogItem> calls = new ArrayList<CallLogItem>();
	private CallLogsCursorAdapter adapter;
	/**
	 * Set before the request starts and cleared first thing in the answer, so reloads while it
	 * waits don't start another one.
	 */
	private boolean missedRequestRunning = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.home_calllog_empty));
		// Starts without a cursor; showCalls gives it one. onResume comes after this, so the
		// adapter exists by the first load.
		adapter = new CallLogsCursorAdapter(getActivity(), null);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCallLogs();
	}

	/**
	 * The pager calls this when the tab becomes the shown page: the list is reloaded then, so calls
	 * made from the other tabs appear.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before the fragment is resumed; onResume does the load in that case.
		if (isVisibleToUser && isResumed()) {
			loadCallLogs();
		}
	}

	public void loadCallLogs() {
		Activity activity = getActivity();
		// ContactHelper matches numbers to contacts through its presence list, which AllContacts
		// fills on its first answer; before that the calls are shown with their numbers.
		if (ContactHelper.presenceUsers == null) {
			ContactHelper.presenceUsers = new ArrayList<PresenceUser>();
		}
		// Replaces the local part wholesale; the missed part from the last answer stays until a
		// new answer arrives.
		localCalls = ContactHelper.getInstance().getNotParsedCallLogs(activity.getContentResolver(), activity);
		// Shows the local calls at once, without waiting for the server.
		showCalls();

		if (!missedRequestRunning) {
			SharedPreferences settings = activity.getSharedPreferences("username", Context.MODE_PRIVATE);
			String password = "";
			try {
				// A failed decrypt only prints the error, leaves the password empty, and the
				// request is still sent.
				password = Encryptor.decrypt(LogInScreen.NUBITALK, settings.getString("password", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// -1 when no user ID is stored.
			int userId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("UserID", -1);
			missedRequestRunning = true;
			// The thread pool keeps this request from queuing behind other AsyncTasks on the
			// serial executor.
			new AsyncGetMissedCallsRequest(this, "GetMissedCalls").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					settings.getString("username", ""), password, userId);
		}
	}

	/**
	 * Each entry of the answer is a MissedCall (ID, CallTime, FromUser, FromHost). A null answer
	 * (any failure) keeps the rows already shown.
	 */
	public void responseFromGetMissedCallsRequest(SoapObject result) {
		// Cleared even on failure, so the next load can ask again.
		missedRequestRunning = false;
		// getActivity is null if the fragment was detached while the request ran.
		if (result == null || getActivity() == null) {
			Log.d(THIS_FILE, "No missed calls answer");
			return;
		}
		ContactHelper helper = ContactHelper.getInstance();
		String domain = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("Domain", "");
		ArrayList<CallLogItem> missed = new ArrayList<CallLogItem>();
		for (int i = 0; i < result.getPropertyCount(); i++) {
			MissedCall missedCall = new MissedCall();
			try {
				// A parse error is only printed; the entry is then kept or dropped by the FromUser
				// check below.
				SoapParser.parse(result.getProperty(i).toString(), missedCall);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// Entries without a caller can't be shown or grouped, so they are skipped.
			if (TextUtils.isEmpty(missedCall.getFromUser())) {
				continue;
			}
			// A missing or unparsable CallTime leaves 0, which sorts the call after every dated
			// one.
			long date = 0;
			try {
				Date callTime = helper.dateFormaterWS(missedCall.getCallTime());
				if (callTime != null) {
					date = callTime.getTime();
				}
			} catch (Exception e) {
				Log.d(THIS_FILE, "Bad CallTime " + missedCall.getCallTime());
			}
			// A known contact gives its name; otherwise the number itself is the name, which
			// bindView then treats as a number-only caller.
			Item user = helper.getUserFromNumber(missedCall.getFromUser());
			String name = user != null ? user.getName() : missedCall.getFromUser();
			// Without a FromHost the Domain preference completes the URI, so callerNumber can take
			// the user part back out of "sip:user@host".
			String host = TextUtils.isEmpty(missedCall.getFromHost()) ? domain : missedCall.getFromHost();
			missed.add(new CallLogItem(missedCall.getID(), "sip:" + missedCall.getFromUser() + "@" + host, name,
					TYPE_MISSED, date, 0));
		}
		// Swapped in only after the whole answer is read, so the old rows stay until the new list
		// is complete.
		missedCalls = missed;
		showCalls();
	}

	private void showCalls() {
		// Local calls go in first; Collections.sort is stable, so among calls with equal dates
		// local ones stay before missed ones.
		ArrayList<CallLogItem> all = new ArrayList<CallLogItem>(localCalls);
		all.addAll(missedCalls);
		Collections.sort(all, new Comparator<CallLogItem>() {
			public int compare(CallLogItem a, CallLogItem b) {
				// Descending by date: when a is later it returns -1 and comes first. Comparing
				// instead of subtracting avoids a long difference overflowing an int.
				return a.getDate() < b.getDate() ? 1 : a.getDate() > b.getDate() ? -1 : 0;
			}
		});
		// calls must stay in step with the cursor given to the adapter, since onListItemClick
		// indexes calls by list position.
		calls = all;

		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (int i = 0; i < calls.size(); i++) {
			CallLogItem call = calls.get(i);
			// _id, which CursorAdapter requires, is the row's index in calls.
			cursor.addRow(new Object[]{i, call.getNumber(), call.getRemoteContact(), call.getType(), call.getDate()});
		}
		// Guards a load made before onActivityCreated created the adapter. changeCursor also
		// closes the cursor it replaces.
		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * Opens the history of the row's caller: every shown call with the same number, newest first.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes calls directly, since rows were added in calls order.
		CallLogItem clicked = calls.get(position);
		// Grouping by user part puts "\"Bob\" <sip:1234@a>" and "sip:1234@b" in one history, which
		// keeps the newest-first order of calls.
		String caller = callerNumber(clicked.getNumber());
		ArrayList<CallLogItem> history = new ArrayList<CallLogItem>();
		for (CallLogItem call : calls) {
			if (caller.equals(callerNumber(call.getNumber()))) {
				history.add(call);
			}
		}
		Item user = ContactHelper.getInstance().getUserFromNumber(clicked.getNumber());
		// A caller not found among contacts is wrapped as a PhoneContact named as the row, with an
		// empty second field.
		clickedUser = user != null ? user : new PhoneContact(clicked.getRemoteContact(), "");

		// Opening a screen of the app is not going to background
		SipHome.itemClick = true;
		Intent intent = new Intent(getActivity(), CallLogUserInfo.class);
		intent.putParcelableArrayListExtra("callLogItemList", history);
		startActivity(intent);
	}

	/**
	 * The user part of a SIP URI ("\"Bob\" <sip:1234@host>" gives "1234"), or the number itself.
	 */
	static String callerNumber(String number) {
		// Null gives an empty text, which onListItemClick compares with equals and bindView shows.
		if (number == null) {
			return "";
		}
		Matcher m = SIP_URI_SPLITER.matcher(number);
		// A URI with an empty user part, such as "sip:@host", falls back to the whole text.
		if (m.matches() && !TextUtils.isEmpty(m.group(2))) {
			return m.group(2);
		}
		return number;
	}

	/**
	 * Rows of the recent calls list over a cursor of (_id, number, name, type, date).
	 */
	public static class CallLogsCursorAdapter extends CursorAdapter {

		public CallLogsCursorAdapter(Context context, Cursor c) {
			// Flag 0: no automatic requery or content observer; the fragment replaces the cursor
			// itself through changeCursor.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row itself.
			return LayoutInflater.from(context).inflate(R.layout.home_calllog_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column 1 may hold a full SIP URI; only its user part is shown or compared.
			String number = callerNumber(cursor.getString(1));
			String name = cursor.getString(2);
			if (TextUtils.isEmpty(name)) {
				name = number;
			}
			// A caller known only by number is shown without Config.numberPrefix, as
			// CallLogUserInfo does.
			if (name.equals(number) && Config.numberPrefix.length() > 0 && name.startsWith(Config.numberPrefix)) {
				name = name.substring(Config.numberPrefix.length());
			}
			((TextView) view.findViewById(R.id.home_calllog_name)).setText(name);

			TextView type = (TextView) view.findViewById(R.id.home_calllog_type);
			ImageView typeImage = (ImageView) view.findViewById(R.id.home_calllog_type_img);
			// Any type other than the three constants clears icon and label, since a recycled row
			// may still show another call's type.
			switch (cursor.getInt(3)) {
				case TYPE_INCOMING:
					typeImage.setImageResource(R.drawable.ic_call_incoming_holo_dark);
					type.setText(R.string.call_info_incoming);
					break;
				case TYPE_OUTGOING:
					typeImage.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
					type.setText(R.string.call_info_outgoing);
					break;
				case TYPE_MISSED:
					typeImage.setImageResource(R.drawable.ic_call_missed_holo_dark);
					type.setText(R.string.call_info_missed);
					break;
				default:
					typeImage.setImageDrawable(null);
					type.setText("");
					break;
			}
			((TextView) view.findViewById(R.id.home_calllog_date)).setText(
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(cursor.getLong(4))));
		}
	}
}
