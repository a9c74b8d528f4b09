package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.ui.incall.AddCall;
import pt.collab.onepbx.mobileextensions.utils.contacts.CombinedContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContactsAdapter;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;

/**
 * 
 * Screen displaying a list of Nubitalk users
 */
public class NubitalkContacts extends SherlockFragment {
	/**
	 * Tag used for this screen's log messages.
	 */
	private static final String THIS_FILE = "NUBI_CONTACTS";

	private ListView nubitalkContactsListView;
	private Bundle argumentsBundle;
	/**
	 * Set to the clicked presence user just before the NubitalkContactInfo screen is started.
	 */
	public static PresenceUser nubitalkContactInfo;
	/**
	 * Request code that onActivityResult matches to pick up the chosen number.
	 */
	private static final int INTENT_GET_CONTACT = 1;

	private PhoneContactsAdapter nubitalkContactAdapter;

	private String myContactNumber;

	/**
	 * Static, so it is shared by every instance. It is assigned only when onCreateOptionsMenu adds
	 * the search item.
	 */
	public static EditText search;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		View view = inflater.inflate(R.layout.nubitalk_contacts,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Falls back to an empty string when no ShortNumber has been stored.
		myContactNumber = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("ShortNumber", "");
		argumentsBundle = this.getArguments();
		// initView must run first, because refreshParameters attaches the adapter to the list view
		// that initView looks up.
		initView();
		refreshParameters();
	}

	/**
	 * Verify if there are any keys sent via the bundle
	 * 
	 * @return True if the bundle contains arguments
	 */
	private boolean bundleHasArguments() {
		// Only a true "addCall" flag counts. A bundle without it, or with it false, is treated the
		// same as no bundle.
		return (argumentsBundle != null)
				&& argumentsBundle.getBoolean("addCall", false);
	}

	public void initView() {
		// Looked up in the activity's view hierarchy, not in the fragment's own inflated view.
		nubitalkContactsListView = (ListView) getActivity().findViewById(
				R.id.nubitalk_contacts_listview);
		nubitalkContactsListView.setFastScrollEnabled(true);
		// A view created again (its tab attached anew) shows the adapter built for the one before.
		if (nubitalkContactAdapter != null)
			nubitalkContactsListView.setAdapter(nubitalkContactAdapter);
	}

	// Refresh displayed contacts and listeners
	public void refreshParameters() {
		// If adapter is not yet set, set it and the respective contents.
		if (nubitalkContactAdapter == null) {
			// The first call builds the adapter over Contacts.allPresenceUsers. Later calls reuse
			// that adapter.
			nubitalkContactAdapter = new PhoneContactsAdapter(
					getActivity(), R.layout.presence_user_list_layout,
					Contacts.allPresenceUsers);
			nubitalkContactsListView.setAdapter(nubitalkContactAdapter);
		}
		// If adapter already exists, and no filter is applied, refresh the
		// content on the listview and the icons of the presence users. search
		// stays null when the options menu never added the search item.
		else if (search == null || search.getText().toString().length() == 0) {
			// Skipped while search text is present, so reloading the list does not overwrite the
			// filtered results.
			nubitalkContactAdapter.setContacts(Contacts.allPresenceUsers);
			nubitalkContactAdapter.initView();
			nubitalkContactAdapter.notifyDataSetChanged();
		}

		// Set an item click listener on the listview to handle clicks on
		// contacts
		AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				// The position indexes the adapter's current contacts list.
				Item contact = nubitalkContactAdapter.contacts.get(position);
				// Flag shared with SipHome. onPause logs its value.
				SipHome.itemClick = true;

				// Don't open the contact info of the local user, if he is
				// logged in
				if (position == 1)
					if (myContactNumber.equals(contact.getName()))
						return;

				Intent intent;

				// If it's a presence user, instantiate a NubitalkContactInfo
				// Intent
				if (contact.isNubitalkContact()) {
					// Items reporting isNubitalkContact are cast to PresenceUser.
					nubitalkContactInfo = (PresenceUser) contact;
					intent = new Intent().setClass(getActivity()
							.getApplicationContext(),
							NubitalkContactInfo.class);
				} else

				// If it's a local contact, instantiate
				// CombinedContactInfo
				// intent
				{
					// Every other item is cast to CombinedContact and stored statically before its
					// info screen starts.
					AllContacts.clickedCombinedContact = (CombinedContact) contact;
					intent = new Intent().setClass(getActivity()
							.getApplicationContext(),
							CombinedContactInfo.class);
				}

				// If the intent should have any extras, put it in and start it
				// for result.
				if (bundleHasArguments()) {
					// The bundle is forwarded so the child screen knows a call is being added. Its
					// result returns to onActivityResult.
					intent.putExtras(argumentsBundle);
					startActivityForResult(intent, INTENT_GET_CONTACT);
				}
				// Else just start the activity
				else {
					startActivity(intent);
				}
			}
		};
		nubitalkContactsListView.setOnItemClickListener(myListener);
	}

	// Detect user status change and update it appropriately.
	public void updateUserStatus(int statusCode, String statusString) {
		// Row 1 of the unfiltered list holds the local user's own entry, the same row the click
		// handler treats as the local user. Status changes that arrive before the adapter exists
		// are dropped.
		if (nubitalkContactAdapter != null) {
			((PresenceUser) nubitalkContactAdapter.allPresenceUsers.get(1)).setStatusCode(statusCode);
			((PresenceUser) nubitalkContactAdapter.allPresenceUsers.get(1))
					.setStatusName(statusString);
			// Just refresh adapter if the listview is not filtered
			if (search == null || search.getText().toString().length() == 0)
				nubitalkContactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// search stays null when the options menu never added the search item.
		if (search != null)
			search.setFocusableInTouchMode(false);
		Log.d(THIS_FILE, "Item Click is: " + SipHome.itemClick);
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(THIS_FILE, "On Resume AllContacts");
		// onCreateOptionsMenu reads this flag to decide whether to add the search item.
		SipHome.onForeground = true;
		MyApplication.stopActivityTransitionTimer();
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case INTENT_GET_CONTACT:
				// Only a non-empty number is passed up as the host activity's result and closes
				// it. An absent or empty number leaves the host open.
				if (data.hasExtra(android.content.Intent.EXTRA_PHONE_NUMBER)) {
					String contactNumber = data.getExtras().getString(
							android.content.Intent.EXTRA_PHONE_NUMBER, "");
					if (!contactNumber.equals("")) {
						Intent it = new Intent();
						it.putExtra(android.content.Intent.EXTRA_PHONE_NUMBER,
								data.getExtras().getString(
										android.content.Intent.EXTRA_PHONE_NUMBER));
						getActivity().setResult(Activity.RESULT_OK, it);
						getActivity().finish();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The search item is added only when this list's tab is showing. That is tab 2 with IM or
		// tab 1 without it on SipHome, tab 1 on HomeVarejo, or tab 0 of AddCall when the screen
		// was opened to add a call.
		if ((!Config.isVarejo && SipHome.onForeground
				&& SipHome.ab.getSelectedTab().getPosition() == 2 && Config.featureIM)
				|| (!Config.isVarejo && SipHome.onForeground
						&& SipHome.ab.getSelectedTab().getPosition() == 1 && !Config.featureIM)
				|| (Config.isVarejo && HomeVarejo.onForeground && HomeVarejo.ab
						.getSelectedTab().getPosition() == 1)
				|| (bundleHasArguments() && AddCall.ab.getSelectedTab()
						.getPosition() == 0)) {

			// Remove previous options menu
			menu.removeItem(0);
			// Search menu item
			MenuItem menuSearch = menu.add(0, 0, 0, "");
			// The action view's root is cast to EditText below, so the search layout's root must
			// be an EditText.
			menuSearch.setActionView(R.layout.search_layout);
			// COLLAPSE_ACTION_VIEW makes the item expand and collapse, which drives the listener
			// below.
			menuSearch.setIcon(R.drawable.action_search).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			search = (EditText) menuSearch.getActionView();
			search.addTextChangedListener(onSearchTextChangedListener);
			menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					search.setFocusableInTouchMode(true);
					search.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// A keyboard shown with SHOW_FORCED stays up until it is hidden explicitly.
					// The collapse handler does that.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					return true;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	TextWatcher onSearchTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every keystroke. The adapter's filter decides which contacts match.
			nubitalkContactAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
