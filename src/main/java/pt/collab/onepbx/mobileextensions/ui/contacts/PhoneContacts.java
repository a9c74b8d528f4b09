package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContactsAdapter;
import pt.collab.onepbx.mobileextensions.utils.contacts.SectionContact;
import pt.collab.onepbx.mobileextensions.ws.AsyncGetPhoneContactsRequest;

/**
 * 
 * Screen with a list of system phone contacts
 */
public class PhoneContacts extends SherlockFragment {
	/**
	 * Static and replaced on every successful load. addSectionViews modifies it in place.
	 */
	public static ArrayList<Item> userContacts = new ArrayList<Item>();
	private ListView userContactsListView;
	public static PhoneContact clickedPhoneContact;
	private Bundle argumentsBundle;
	private static final int INTENT_GET_CONTACT = 1;

	private PhoneContactsAdapter contactAdapter;

	private String myContactNumber;

	public static EditText search;

	private ProgressDialog loading;
	/**
	 * Blocks a second background load while one is running. responseFromGetUsersRequest clears it.
	 */
	private boolean inRefresh = false;
	private MenuItem menuSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		View view = inflater.inflate(R.layout.all_contacts, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// User contacts listview
		userContactsListView = (ListView) getActivity().findViewById(
				R.id.all_contacts_listview);
		userContactsListView.setFastScrollEnabled(true);
		argumentsBundle = this.getArguments();
	}

	@Override
	public void onResume() {
		super.onResume();
		SipHome.onForeground = true;
		// Contacts are reloaded on every resume.
		refreshParameters();
		PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case INTENT_GET_CONTACT:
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

	/**
	 * Set your own contact number on listener
	 * 
	 * @param number
	 *            Your own contact number
	 */
	public void setContactNumber(String number) {
		// Removing the configured prefix from the number
		if (number.length() >= Config.numberPrefix.length()) {
			// Strips the prefix only when the number starts with it. For example, prefix "00"
			// turns "00123" into "123". Numbers shorter than the prefix are kept as they are.
			String firstPart = number.substring(0, Config.numberPrefix.length());
			if (firstPart.equals(Config.numberPrefix)) {
				number = number.substring(Config.numberPrefix.length(),
						number.length());
			}
		}
		myContactNumber = number;
		// All contacts details are loaded and reloading is not required. The own number's row
		// (index 1) is there only outside individual mode.
		if (contactAdapter != null && contactAdapter.contacts.size() > 0) {
			if (contactAdapter.contacts.size() > 1 && !Config.isModeIndividual) {
				((PhoneContact) contactAdapter.contacts.get(1)).setName(number);
				// Just refresh adapter if the listview is not filtered
				if (search == null || search.getText().toString().length() == 0)
					contactAdapter.notifyDataSetChanged();
			}
		}
	}

	// Reload the phone contacts in the background
	public void refreshParameters() {
		if (!inRefresh) {
			AsyncGetPhoneContactsRequest asyncGetPhoneContacts = new AsyncGetPhoneContactsRequest(
					this, getActivity());
			// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
			// load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncGetPhoneContacts
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncGetPhoneContacts.execute();
			}
			inRefresh = true;
		}
	}

	public void responseFromGetUsersRequest(ArrayList<Item> uContacts) {
		// A null result or a detached fragment leaves the list unchanged. The dialog is still
		// dismissed and the flag reset below.
		if (uContacts != null && getActivity() != null) {
			userContacts = uContacts;
			// Add section views

			addSectionViews(userContacts);

			contactAdapter = new PhoneContactsAdapter(getActivity(),
					R.layout.phone_contact_list_layout, userContacts);
			userContactsListView.setAdapter(contactAdapter);

			// On item click ...
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long arg3) {
					// Positions count the section header rows as well as the contacts.
					Item item = contactAdapter.contacts.get(position);
					// Don't open the contact info of the local user, if he is
					// logged in
					if (position == 1)
						if (item.getName() == myContactNumber)
							return;

					SipHome.itemClick = true;

					// Clear search results, and collapse search action
					search.setText("");
					search.setFocusable(false);
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// Collapsing also fires onMenuItemActionCollapse, which clears the text again.
					menuSearch.collapseActionView();

					// Read by PhoneContactInfo's constructor in individual mode.
					clickedPhoneContact = (PhoneContact) item;
					// if a phone contact was clicked, start a PhoneContactInfo
					// intent
					Intent intent = new Intent().setClass(
							getActivity().getApplicationContext(),
							PhoneContactInfo.class);

					// If some arguments are sent, send them along with the
					// Intent and start it for result.
					if (argumentsBundle != null) {
						// Unlike NubitalkContacts, any non-null bundle starts the screen for a
						// result, whether or not "addCall" is set.
						intent.putExtras(argumentsBundle);
						startActivityForResult(intent, INTENT_GET_CONTACT);
					}
					// Otherwise just start the activity.
					else {
						startActivity(intent);
					}
				}
			};
			userContactsListView.setOnItemClickListener(listener);
		}
		// Only dismissed while the fragment is still attached to its activity.
		if (loading != null && isAdded())
			loading.dismiss();
		// Reset even after a failed load, so the next resume can retry.
		inRefresh = false;
	}

	/**
	 * Add section headers in the contacts list
	 * 
	 * @param contacts
	 *            The contacts list, modified in place
	 */
	public void addSectionViews(ArrayList<Item> contacts) {
		try {
			if (!contacts.isEmpty()) {
				// Assumes the list is sorted by name. For example, Ana, bob, Bruno becomes A, Ana,
				// b, bob, Bruno.
				Character character = contacts.get(0).getName()
						.charAt(0);
				// We place a section header label at the top of the list.
				String firstLetter = "" + character;
				SectionContact sectionLabel = new SectionContact(firstLetter);
				contacts.add(0, sectionLabel);
				// Add section headers using contact name
				for (int i = 1; i < contacts.size(); i++) {
					// Letters are compared ignoring case. A newly inserted header has that same
					// letter as its name, so the next contact is compared against it and no
					// duplicate header is added.
					Character currentChar = contacts.get(i)
							.getName().charAt(0);
					Character previousChar = contacts.get(i - 1)
							.getName().charAt(0);
					if (Character.toUpperCase(currentChar) != Character
							.toUpperCase(previousChar)) {
						String nextLetter = "" + contacts.get(i).getName()
								.charAt(0);
						sectionLabel = new SectionContact(nextLetter);
						contacts.add(i, sectionLabel);
					}
				}
				// Outside individual mode, three rows go in front: a title, the user's own number
				// at index 1 and a blank section row. The click handler relies on index 1 for the
				// local user.
				if (!Config.isModeIndividual) {
					contacts.add(0, new SectionContact(
							getString(R.string.my_contact_number)));
					contacts.add(1, new PhoneContact(myContactNumber, ""));
					contacts.add(2, new SectionContact(""));
				}
			}
		} catch (NullPointerException npe) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Search menu item
		menuSearch = menu.add(0, 0, 0, "");
		menuSearch.setActionView(R.layout.search_layout);
		menuSearch.setIcon(R.drawable.action_search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		search = (EditText) menuSearch.getActionView();
		search.addTextChangedListener(onSearchTextChangedListener);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Reset search
				search.setText("");
				// Hide the soft input if open
				InputMethodManager imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Show soft input
				search.setFocusableInTouchMode(true);
				search.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	TextWatcher onSearchTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filters the adapter on each change of the search text. The adapter is null until
			// the first load finishes.
			if (contactAdapter != null)
				contactAdapter.getFilter().filter(s);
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
