package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.os.Bundle;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneContact;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneNumberAdapter;

/**
 * 
 * Screen of an individual phone contact info
 */
public class PhoneContactInfo extends ContactInfo {

	// The phone contact displayed in this screen
	private PhoneContact phoneContact;

	/**
	 * Takes the contact the list screen stored statically before starting this screen. In
	 * individual mode it comes from PhoneContacts, otherwise from AllContacts. It is assigned to
	 * item so the base class shows it.
	 */
	public PhoneContactInfo() {
		// Set the contacts correspondent to the deployment type
		phoneContact = (Config.isModeIndividual) ? PhoneContacts.clickedPhoneContact
				: AllContacts.clickedPhoneContact;
		// Set ContactInfo to this particular user
		item = phoneContact;
	}

	// Get the arguments of the previous activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_info_layout);
		// Verify if there's things in the bundle
		isTransfer = getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("addCall", false);
		// Called after setContentView because initView uses views from that layout.
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		// Without a stored contact, an empty placeholder lets the screen still build its views.
		if (phoneContact == null)
			phoneContact = new PhoneContact("", "");
		phoneNumbers = phoneContact.getPhoneNumber();

		// set a custom adapter for the listview
		phoneAdapter = new PhoneNumberAdapter(this,
				R.layout.phone_number_list_item, phoneNumbers, this, false);
		phoneNumbersListView.setAdapter(phoneAdapter);

		// When there is no picture, the layout's default image is kept.
		if (phoneContact.getProfilePicture() != null)
			contactPic.setImageBitmap(phoneContact.getProfilePicture());
	}
}
