/*
 * Shows one combined contact's presence status and phone numbers. The contact is read from
 * AllContacts.clickedCombinedContact when the activity object is built, so that static field must
 * be set before the activity starts. onCreate sets the layout, reads the add-call flag and calls
 * initView. initView builds on the base view, sets the status text and icon, tags the short number
 * among the phone numbers, and binds them to the list.
 */
package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.utils.contacts.CombinedContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneNumberAdapter;

public class CombinedContactInfo extends ContactInfo {

	// Contact Data
	private CombinedContact combinedContact = AllContacts.clickedCombinedContact;

	// Views
	private TextView statusNameTextView;
	private ImageView statusIconImageView;

	public CombinedContactInfo() {
		super();
		this.item = this.combinedContact;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_info_layout);

		// Only a true addCall extra makes this a transfer screen; AllContacts passes its arguments
		// bundle here in add-call mode.
		isTransfer = getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("addCall", false);

		initView();
	}

	public void initView() {
		super.initView();

		// A missing contact becomes a placeholder with empty strings, no numbers and status code
		// -1, so the steps below still run; -1 takes the default branch and leaves the icon
		// unchanged.
		if (this.combinedContact == null) {
			this.combinedContact = new CombinedContact("", "",
					new ArrayList<String[]>(), "", -1, -1, "", "");
		}

		statusNameTextView = (TextView) findViewById(R.id.contact_info_status_name);
		statusIconImageView = (ImageView) findViewById(R.id.contact_info_status_ic);

		statusNameTextView.setText(this.combinedContact.getStatusName());

		// Set status icon according to status code
		switch (combinedContact.getStatusCode()) {

		case 1:// Offline
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.offline_icon_large2x));
			break;

		case 2:// Online
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.available_icon_large2x));
			break;

		case 3:// Busy
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.busy_icon_large2x));
			break;

		case 4:// Meeting
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.offline_icon_large2x));
			break;

		case 5:// Away
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.away_icon_large2x));
			break;

		case 6:// No Status
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.offline_icon_large2x));
			break;

		case 7:// Phone
			statusIconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.busy_icon_large2x));
			break;

		default:
			break;
		}

		// Get PhoneNumbers
		phoneNumbers = combinedContact.getPhoneNumber();

		// Index 1 of each entry is the number. An entry equal to the short number, ignoring case,
		// is replaced: with short number "204", {"Work","204"} becomes {short_number label, "204",
		// "1"}.
		for (int i = 0; i < phoneNumbers.size(); i++) {
			String[] phs = phoneNumbers.get(i);

			// Verify if there is a number equal to shortNumber
			if (phs[1].equalsIgnoreCase(combinedContact.getShortNumber())) {

				// Tag it as shortNumber
				phoneNumbers.set(
						i,
						new String[] {
								getResources().getString(R.string.short_number),
								"" + combinedContact.getShortNumber(), "1" });
			}
		}

		phoneAdapter = new PhoneNumberAdapter(this,
				R.layout.phone_number_list_item, phoneNumbers, this, false);
		phoneNumbersListView.setAdapter(phoneAdapter);
	}
}
