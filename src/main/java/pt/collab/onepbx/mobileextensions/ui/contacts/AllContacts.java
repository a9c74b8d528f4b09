package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.ui.incall.AddCall;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.CombinedContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContactsAdapter;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;
import pt.collab.onepbx.mobileextensions.utils.contacts.SectionContact;
import pt.collab.onepbx.mobileextensions.ws.AsyncGetUsersRequest;

/**
 * Contacts tab fragment. It polls the server for contacts on a Timer and fills a sectioned,
 * filterable list. Its static lists and clicked items are read by the Contacts and info screens.
 */
public class AllContacts extends SherlockFragment {

	// Debugging
	private static final String THIS_FILE = "CONTACTS";
	/**
	 * Request code for the info screens started in add-call mode.
	 */
	private static final int INTENT_GET_CONTACT = 1;

	// Contacts Lists
	private ArrayList<Item> userContacts;
	private ArrayList<PresenceUser> presenceUsers;
	public static ArrayList<Item> allContacts;
	public static ArrayList<Item> allPresenceUsers;

	// Clicked Contact Data
	public static PhoneContact clickedPhoneContact;
	public static CombinedContact clickedCombinedContact;

	// Views
	public static EditText search;
	private ListView allContactsListView;
	private PhoneContactsAdapter contactAdapter;

	// Loading views
	private ProgressDialog loading;

	// Shared Preferences
	private SharedPreferences settings;

	// Timer to redo Contacts Request
	private Timer callsTimer;
	private TimerTask callsTimerTask;
	
	// Contacts Request Counter
	private int numberServerErrors = 0;
	private int nonSyncRequests = 0;

	// Flags
	private Boolean firstLoginRequest = false;
	private Boolean syncContacts = false;
	private Boolean phoneOnly = false;
	/**
	 * Public so other code can force the next request to sync. refreshParameters consumes it.
	 */
	public Boolean syncOnNext = false;
	/**
	 * Set when a request is sent and cleared only in responseFromGetUsersRequest, so at most one
	 * request is in flight.
	 */
	private boolean inRefresh = false;

	// Add Call variables
	private Bundle argumentsBundle;
	private String myContactNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		View mView = inflater.inflate(R.layout.all_contacts, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bundle for add call version
		argumentsBundle = getArguments();

		allContactsListView = (ListView) getActivity().findViewById(
				R.id.all_contacts_listview);
		allContactsListView.setFastScrollEnabled(true);

		// A view created again (its tab attached anew) replaces the dialog of the view before.
		if (loading != null)
			loading.dismiss();
		loading = new ProgressDialog(getActivity());

		// Same test as !bundleHasArguments(): the dialog is skipped only in add-call mode.
		if (getArguments() == null
				|| getArguments() != null
				&& getArguments().getBoolean("addCall", false) == false) {

			loading.setTitle(R.string.all_contacts_loading_title);
			loading.setMessage(getResources().getString(
					R.string.all_contacts_loading_message));
			loading.show();
		}

		myContactNumber = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("ShortNumber", "");

		// scheduleTimer leaves callsTimer non-null, so this refreshParameters call sends the first
		// request at once instead of only creating a timer.
		if (!bundleHasArguments()) {
			// Start request for PresenceUsers
			firstLoginRequest = true;
			syncContacts = false;

			// Start Timer
			scheduleTimer();
			refreshParameters();
		} else {
			showUserContacts();
		}
	}

	private boolean bundleHasArguments() {

		return argumentsBundle != null
				&& argumentsBundle.getBoolean("addCall", false);
	}

	/**
	 * Only creates the timer and task; the caller schedules them. Both are new each time because a
	 * cancelled Timer, or a TimerTask already scheduled once, cannot be scheduled again.
	 */
	private void scheduleTimer() {
		callsTimer = new Timer();
		callsTimerTask = new TimerTask() {
			@Override
			public void run() {
				refreshParameters();
			}
		};
	}

	/**
	 * Called on the UI thread (onActivityCreated, onResume) and on the timer's thread: one call at
	 * a time, so only one request, and one chain of timers, is ever under way.
	 */
	public synchronized void refreshParameters() {
		Log.d(THIS_FILE, "CONTACTS:: Enter RefreshParameters");

		// With no timer yet this call only creates one and sends nothing.
		if (callsTimer == null) {
			scheduleTimer();
		} else {
			// Stops any pending run. A task already running keeps going.
			callsTimer.cancel();

			// Only send the request while the app is on foreground
			if (SipHome.onForeground) {

				// Only start a new request if it's not on progress
				if (!inRefresh) {
					Log.d(THIS_FILE, "CONTACTS:: Refresh Request");
					// Set inRefresh variable to true
					inRefresh = true;

					if (getActivity() != null) {
						settings = getActivity().getSharedPreferences(
								"username", Context.MODE_PRIVATE);
						String token = "";

						try {
							token = Encryptor.decrypt("nubitalk",
									settings.getString("password", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Start async Contacts request
						Log.d(THIS_FILE, "CONTACTS:: Request Contacts");
						// A pending syncOnNext forces this request to sync, and is cleared right
						// after.
						AsyncGetUsersRequest allContactsRequest = new AsyncGetUsersRequest(
								this, getActivity(), "GetUsers",
								syncOnNext ? true : syncContacts,
								firstLoginRequest, phoneOnly);
						syncOnNext = false;
						// Since API 11 plain execute() runs AsyncTasks one at a time. The thread
						// pool lets this request run beside other tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							allContactsRequest.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, settings
											.getString("username", ""), token);
						else
							allContactsRequest.execute(
									settings.getString("username", ""), token);
					}
				} else {
					Log.d(THIS_FILE,
							"CONTACTS::  Cancel: Pending Request Already Running");
				}
			}
		}
	}

	public void onResume() {
		Log.d(THIS_FILE, "On Resume AllContacts");

		SipHome.onForeground = true;
		MyApplication.stopActivityTransitionTimer();

		super.onResume();
		// A timer that fired in the background sent nothing and scheduled no next one: the poll
		// starts again here.
		if (!bundleHasArguments())
			refreshParameters();
	}

	public void onPause() {
		MyApplication.mShareAppContact.startActivityTransitionTimer();

		Log.d(THIS_FILE, "Item Click is: " + SipHome.itemClick);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a non-empty number is passed back, and then the add-call activity finishes.
		if (resultCode == getActivity().RESULT_OK && requestCode == INTENT_GET_CONTACT) {
			if (data.hasExtra(Intent.EXTRA_PHONE_NUMBER)
					&& !data.getExtras()
							.getString(Intent.EXTRA_PHONE_NUMBER, "")
							.equals("")) {
				Intent it = new Intent();

				it.putExtra(Intent.EXTRA_PHONE_NUMBER, data.getExtras()
						.getString(Intent.EXTRA_PHONE_NUMBER));

				getActivity().setResult(getActivity().RESULT_OK, it);
				getActivity().finish();

			}
		}
	}

	/**
	 * Callback of AsyncGetUsersRequest. A null result means a timeout or no connection. Every path
	 * but a destroyed fragment's ends by clearing inRefresh and scheduling the next request.
	 */
	public void responseFromGetUsersRequest(SoapObject result,
			ArrayList<PresenceUser> pUsers, ArrayList<Item> allPUsers,
			ArrayList<Item> uContacts) {

		// An answer that comes after the fragment is gone ends the poll
		if (getActivity() == null)
			return;

		// Check for Request Timeout or no connection
		if (result == null) {
			loading.dismiss();

			// Show Error Message after n Errors
			if ((SipHome.onForeground && ((SipHome.ab.getSelectedTab()
					.getPosition() == 2 && Config.featureIM) || (SipHome.ab
					.getSelectedTab().getPosition() == 1 && !Config.featureIM)))
					&& numberServerErrors >= 6) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.contacts_failed_no_connection),
						Toast.LENGTH_LONG).show();
				numberServerErrors = 0;
			}
			numberServerErrors++;

		} else {

			Log.d(THIS_FILE, "All Contacts Request Received");
			presenceUsers = new ArrayList<PresenceUser>();
			allPresenceUsers = new ArrayList<Item>();
			presenceUsers = pUsers;
			allPresenceUsers = allPUsers;
			userContacts = uContacts;

			/*************** Compare Contacts ***************/
			if (userContacts != null || firstLoginRequest) {

				if (contactAdapter == null) {

					if (firstLoginRequest) {
						if (userContacts == null) {
							userContacts = new ArrayList<Item>();
						}

						// On first login the presence users are merged into the contact list
						// before sorting and sectioning.
						userContacts.addAll(presenceUsers);
						allPresenceUsers.addAll(presenceUsers);

						Collections.sort(userContacts);
						addSectionViews(userContacts);

						// Contacts.setPresenceUsers must receive this header-free list before
						// allPresenceUsers is replaced by the sectioned subset below.
						Collections.sort(allPresenceUsers);

						// Set presenceUser List in Contacts View to be the list
						// with no section headers
						Contacts.setPresenceUsers(allPresenceUsers);

						// Send contacts list with section headers to
						// NubitalkContacts View
						allPresenceUsers = getNubitalkContacts();
						addSectionViews(allPresenceUsers);
						Contacts.setAllPresenceUsers(allPresenceUsers);

						// allContacts is cleared and refilled, never reassigned, so the same list
						// object stays shared.
						if (allContacts == null) {
							allContacts = new ArrayList<Item>();
						}
						allContacts.clear();
						allContacts.addAll(userContacts);

					} else {

						try {
							Collections.sort(userContacts);
							addSectionViews(userContacts);

							// Set presenceUser List in Contacts View to be the
							// list with no section headers
							Contacts.setPresenceUsers(allPresenceUsers);

							// Send contacts list with section headers to
							// NubitalkContacts View
							allPresenceUsers = getNubitalkContacts();
							addSectionViews(allPresenceUsers);
							Contacts.setAllPresenceUsers(allPresenceUsers);

							if (allContacts == null) {
								allContacts = new ArrayList<Item>();
							}
							allContacts.clear();
							allContacts.addAll(userContacts);
						} catch (Exception e) {
						}
					}

					// The text watcher is added only here, when the adapter is first created.
					if (userContacts != null) {

						contactAdapter = new PhoneContactsAdapter(
								getActivity(), R.layout.phone_contact_list_layout,
								userContacts);
						allContactsListView.setAdapter(contactAdapter);

						if (search != null) {
							search.setEnabled(true);
							search.addTextChangedListener(new TextWatcher() {

								public void afterTextChanged(Editable s) {
								}

								public void beforeTextChanged(CharSequence s,
										int start, int count, int after) {
								}

								public void onTextChanged(CharSequence s,
										int start, int before, int count) {
									contactAdapter.getFilter().filter(s);
								}
							});
						}
					}
				} else {
					try {
						Collections.sort(userContacts);
						addSectionViews(userContacts);

						// Set presenceUser List in Contacts View to be the list
						// with no section headers
						Contacts.setPresenceUsers(allPresenceUsers);

						// Send contacts list with section headers to
						// NubitalkContacts View
						allPresenceUsers = getNubitalkContacts();
						addSectionViews(allPresenceUsers);
						Contacts.setAllPresenceUsers(allPresenceUsers);

						if (allContacts == null) {
							allContacts = new ArrayList<Item>();
						}
						allContacts.clear();
						allContacts.addAll(userContacts);

						contactAdapter.setContacts(userContacts);
						contactAdapter.initView();

						Log.d(THIS_FILE, "Start notifyDataSetChanged");
						// While a search is active the filter call below refreshes the view. It
						// re-applies the current text to the new data. The search box exists only
						// once the tab has been shown.
						if (search == null || search.getText().toString().length() == 0)
							contactAdapter.notifyDataSetChanged();

						Log.d(THIS_FILE, "End notifyDataSetChanged");

						if (search != null)
							contactAdapter.getFilter().filter(
									search.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Apply click listener to items
			onItemClickListener();

			loading.dismiss();

			Log.d(THIS_FILE, "All Contacts Loading finished");
		}

		// Redo request after x seconds
		inRefresh = false;
		scheduleTimer();

		// Right after the first login request the next one runs immediately
		if (!firstLoginRequest) {
			// Regular polling runs every 10000 ms (10 s).
			callsTimer.schedule(callsTimerTask, 10000);

			// If it's phoneOnly, next will be a request only to phone contacts
			if (phoneOnly) {
				phoneOnly = false;
				syncContacts = true;
			}
			// If syncContacts to server was set to true to last request, set it
			// false now
			else if (syncContacts) {
				syncContacts = false;
			}

			// If nonSynContactRequests reached 10, syncOnNext is true
			if (nonSyncRequests >= 10) {
				syncOnNext = true;
				nonSyncRequests = 0;
			} else {
				nonSyncRequests++;
			}

			// Next contacts request will sync data with server
			if (syncOnNext) {
				syncContacts = true;
				syncOnNext = false;

				Log.d(THIS_FILE, "CONTACTS:: SyncNext Request from Resume");
			}

			Log.d(THIS_FILE,
					"CONTACTS:: NotFirstLogin: "
							+ firstLoginRequest
							+ " SyncContacts: "
							+ syncContacts
							+ " SyncOnNext: "
							+ syncOnNext);
		} else {
			// The next request runs at once (delay 0) with phoneOnly set.
			firstLoginRequest = false;
			phoneOnly = true;
			callsTimer.schedule(callsTimerTask, 0);
			Log.d(THIS_FILE,
					"CONTACTS:: FirstLogin: "
							+ firstLoginRequest
							+ " SyncContacts: "
							+ syncContacts
							+ " SyncOnNext: "
							+ syncOnNext);
		}
	}

	private void showUserContacts() {

		userContacts = new ArrayList<Item>();
		userContacts.addAll(ContactHelper.getInstance()
				.getUserContactsForTransfer());

		/************** Add Section Views ***************/
		if (userContacts.size() > 0) {
			if (userContacts.get(0).isSection() == false) {
				Collections.sort(userContacts);
				addSectionViews(userContacts);
			}
		}

		if (allContacts == null) {
			allContacts = new ArrayList<Item>();
		}
		allContacts.clear();
		allContacts.addAll(userContacts);

		contactAdapter = new PhoneContactsAdapter(getActivity(),
				R.layout.phone_contact_list_layout, userContacts);
		allContactsListView.setAdapter(contactAdapter);

		// Apply click listener to items
		onItemClickListener();
	}

	private void onItemClickListener() {

		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {
				// Get the clicked Item
				Item c = contactAdapter.contacts.get(position);

				// Position 1 is where addSectionViews puts the user's own entry in non-individual
				// mode.
				if (c != null
						&& (position != 1 || c.getName() != myContactNumber)) {
					SipHome.itemClick = true;

					// The clicked item goes into a static field before the activity starts,
					// because the info screens read it when they are constructed.
					if (c.isNubitalkContact()) {

						// Get the clicked PresenceUser info
						NubitalkContacts.nubitalkContactInfo = (PresenceUser) c;

						// Start ContactInfo Activity
						Intent i = new Intent().setClass(getActivity()
								.getApplicationContext(),
								NubitalkContactInfo.class);

						// If it's an add call version
						if (bundleHasArguments()) {
							i.putExtras(argumentsBundle);
							startActivityForResult(i, INTENT_GET_CONTACT);
						} else {
							// Start ContactInfo Activity
							startActivity(i);
						}

					} else {

						if (c.isCombinedContact()) {
							// Get the clicked CombinedContact info
							clickedCombinedContact = (CombinedContact) c;

							// Start ContactInfo Activity
							Intent i = new Intent().setClass(
									getActivity().getApplicationContext(),
									CombinedContactInfo.class);

							// If it's an add call version
							if (bundleHasArguments()) {
								i.putExtras(argumentsBundle);
								startActivityForResult(i, INTENT_GET_CONTACT);
							} else
								// Start ContactInfo Activity
								startActivity(i);

						} else {
							// Get the clicked PhoneContact info
							clickedPhoneContact = (PhoneContact) c;

							// Start ContactInfo Activity
							Intent i = new Intent().setClass(getActivity()
									.getApplicationContext(),
									PhoneContactInfo.class);

							// If it's an add call version
							if (bundleHasArguments()) {
								i.putExtras(argumentsBundle);
								startActivityForResult(i, INTENT_GET_CONTACT);
							} else
								// Start ContactInfo Activity
								startActivity(i);

						}
					}
				}
			}
		};

		// Apply item click listener
		allContactsListView.setOnItemClickListener(itemClick);
	}

	/**
	 * Combined and presence contacts from userContacts, leaving out any whose name equals the
	 * user's short number (case-insensitive).
	 */
	private ArrayList<Item> getNubitalkContacts() {

		ArrayList<Item> nubitalkContacts = new ArrayList<Item>();

		for (Item u : userContacts) {

			if (u.isCombinedContact() || u.isNubitalkContact()) {

				if (!myContactNumber.equalsIgnoreCase(u.getName())) {

					nubitalkContacts.add(u);
				}
			}
		}

		return nubitalkContacts;

	}

	/**
	 * Sorts nothing; expects contacts sorted by name. It inserts a header before each run of names
	 * whose first letters differ, ignoring case. The header text keeps the first name's own case.
	 * Example: [alice, Bob, bert] becomes [a, alice, B, Bob, bert]. Every name must be non-empty:
	 * charAt(0) would throw StringIndexOutOfBoundsException, which the NullPointerException catch
	 * does not cover. An empty list gets nothing, not even the own-number rows.
	 */
	public void addSectionViews(ArrayList<Item> contacts) {

		try {

			if (!contacts.isEmpty()) {

				String sectionName = contacts.get(0).getName();
				Character contactFirstChar = sectionName.charAt(0);

				SectionContact sectionContact = new SectionContact(
						"" + contactFirstChar);
				contacts.add(0, sectionContact);

				// contacts.size() grows as headers are inserted. The previous element may be a
				// just-inserted header, whose single-letter name compares the same as its run.
				for (int j = 1; j < contacts.size(); j++) {
					Character simpleContactFirstChar = contacts.get(j)
							.getName().charAt(0);
					Character simpleContactBeforeFirstChar = contacts
							.get(j - 1).getName().charAt(0);

					char simpleContactFirstCharUpperCase = simpleContactFirstChar;
					simpleContactFirstCharUpperCase = Character
							.toUpperCase(simpleContactFirstCharUpperCase);

					char simpleContactBeforeFirstCharUpperCase = simpleContactBeforeFirstChar;
					simpleContactBeforeFirstCharUpperCase = Character
							.toUpperCase(simpleContactBeforeFirstCharUpperCase);

					if (simpleContactFirstCharUpperCase != simpleContactBeforeFirstCharUpperCase) {

						String letter = "" + contacts.get(j).getName().charAt(0);
						SectionContact scItem = new SectionContact(letter);
						contacts.add(j, scItem);

					}
				}
				
				SharedPreferences userSettings = PreferenceManager.
						 getDefaultSharedPreferences(getActivity().
						 getApplicationContext());
				
				// -1 and "" when no status has been stored.
				int statusCode = userSettings.getInt("StatusCode", -1);
				String statusName = userSettings.getString("StatusName", "");

				// Indices 0–2 become the own-number header, the user's own entry and a blank
				// header. updateUserStatus relies on index 1.
				if (!Config.isModeIndividual) {
					contacts.add(0, new SectionContact(
							getString(R.string.my_contact_number)));
					contacts.add(1, new PresenceUser(0, myContactNumber,
							statusCode, statusName, "", "", ""));
					contacts.add(2, new SectionContact(""));
				}
			}

		} catch (NullPointerException e) {
		}
	}

	/**
	 * Expects index 1 of the adapter's unfiltered list to be the user's own PresenceUser, which only
	 * holds when addSectionViews ran in non-individual mode.
	 */
	public void updateUserStatus(int statusCode, String statusName) {

		if (contactAdapter != null) {

			((PresenceUser) contactAdapter.allPresenceUsers.get(1))
					.setStatusCode(statusCode);

			((PresenceUser) contactAdapter.allPresenceUsers.get(1))
					.setStatusName(statusName);

			if (search == null || search.getText().toString().length() == 0)
				contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Codes 1–7 as in CombinedContactInfo; any other code returns null.
	 */
	public String getStatusName(int statusId) {

		String statusName = null;
		switch (statusId) {
		case 1:
			statusName = getResources().getString(R.string.status_offline);
			break;

		case 2:
			statusName = getResources().getString(R.string.status_available);
			break;

		case 3:
			statusName = getResources().getString(R.string.status_busy);
			break;

		case 4:
			statusName = getResources().getString(R.string.status_in_a_meeting);
			break;

		case 5:
			statusName = getResources().getString(R.string.status_away);
			break;

		case 6:
			statusName = getResources().getString(R.string.status_no_status);
			break;

		case 7:
			statusName = getResources().getString(R.string.status_phone);
			break;
		}

		return statusName;
	}

	@Override
	public void onDestroy() {
		// The poll and the loading dialog end with the fragment
		if (callsTimer != null)
			callsTimer.cancel();
		if (loading != null)
			loading.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Only show menu search if we are in the right tab
		if ((!Config.isVarejo && SipHome.onForeground && (SipHome.ab
				.getSelectedTab().getPosition() == 2 && Config.featureIM))
				|| (!Config.isVarejo && SipHome.onForeground
						&& SipHome.ab.getSelectedTab().getPosition() == 1 && !Config.featureIM)
				|| Config.isVarejo && HomeVarejo.onForeground
				&& HomeVarejo.ab.getSelectedTab().getPosition() == 1
				|| bundleHasArguments()
				&& AddCall.ab.getSelectedTab().getPosition() == 0) {

			MenuItem mSearch = menu.add(0, 0, 0, "");
			mSearch.setActionView(R.layout.search_layout);
			mSearch.setIcon(R.drawable.action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			search = (EditText) mSearch.getActionView();
			search.addTextChangedListener(onSearchTextChangedListener);

			MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Reset the search when the menu is collapsed
					search.setText("");

					// Hide keyboard
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {

					search.setFocusableInTouchMode(true);
					search.requestFocus();
					// Show keyboard
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					return true;
				}
			};

			mSearch.setOnActionExpandListener(expandListener);

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	TextWatcher onSearchTextChangedListener = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The adapter is null until the first successful response.
			if (contactAdapter != null) {
				contactAdapter.getFilter().filter(s);
			}
		}
	};

}
