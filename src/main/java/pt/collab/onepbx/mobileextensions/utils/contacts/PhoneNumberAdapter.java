package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.contacts.ContactInfo;

/**
 * 
 * @description Adapter that composes the list of phone numbers of a contact
 *
 */
public class PhoneNumberAdapter extends ArrayAdapter<String[]> {

	/**
	 * These view fields refer only to the most recently inflated row.
	 */
	private ImageView imageContactPhone;
	private TextView phoneNumberType;
	private TextView phoneNumber;
	private ImageView imageSendSms;
	private ContactInfo contactInfo;
	private boolean isShortNumber;
	private ArrayList<String[]> phoneNumbers;
	private LayoutInflater viewInflater;
	private Context context;
	
	/**
	 * Constructor
	 * @param context
	 * @param textViewResourceId
	 * @param phoneNumbers	 matrix with the phone numbers of the contact, each entry as [type, number]
	 * @param contactInfo
	 * @param isShortNumber true if contains short number
	 */
	public PhoneNumberAdapter(Context context, int textViewResourceId, ArrayList<String[]> phoneNumbers, ContactInfo contactInfo, boolean isShortNumber) {
		super(context, textViewResourceId, phoneNumbers);
		
		this.context = context;
		this.contactInfo = contactInfo;
		this.phoneNumbers = phoneNumbers;
		this.isShortNumber = isShortNumber;
		
		viewInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}

	
	@Override
	public View getView(final int contactPosition, View convertView, ViewGroup parent) {
		// Every row is newly inflated and bound, as in PhoneContactsAdapter: a supplied convertView
		// would keep the number and listeners of the entry it showed before.
		View v = null;
		
		if (v == null){
			v = viewInflater.inflate(R.layout.phone_number_list_item, null);
		
			phoneNumberType = (TextView) v.findViewById(R.id.phone_number_type);
			phoneNumber = (TextView) v.findViewById(R.id.phone_number);
			imageContactPhone = (ImageView) v.findViewById(R.id.contact_info_photo);
			imageSendSms = (ImageView) v.findViewById(R.id.contact_info_message);
			
			phoneNumberType.setText(phoneNumberType(phoneNumbers.get(contactPosition)[0]));
			phoneNumber.setText(phoneNumbers.get(contactPosition)[1]);
			
			String phoneType = phoneNumbers.get(contactPosition)[0];
			String contactNumber = phoneNumbers.get(contactPosition)[1];
			
			// Each entry is [type, number, …]. A third element marks a short number and overrides
			// the constructor flag.
			if(phoneNumbers.get(contactPosition).length < 3){
				isShortNumber = false;
			}else{
				isShortNumber = true;
			}
			
			// The SMS icon shows only for short numbers when the IM feature is on.
			if(!isShortNumber || !Config.featureIM){
				imageSendSms.setVisibility(View.INVISIBLE);
			}

			//Check if the contact has the instant messaging capability
			if(contactInfo.item != null && 
							contactInfo.item.getCapabilities() != null && 
							(contactInfo.item.getCapabilities() != null && !contactInfo.item.getCapabilities().isEmpty() && 
							contactInfo.item.getCapabilities().contains("IM"))){
				// Enabled only when the contact's capabilities string contains "IM".
				imageSendSms.setEnabled(true);
			}else{
				imageSendSms.setEnabled(false);
			}
	
			//On going into the ConversationActivity
			imageSendSms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("Jordan", phoneNumbers.get(contactPosition)[1] +"  "+ phoneNumbers.get(contactPosition)[0]);
					// Opens the conversation with -1L and the number at index 1.
					contactInfo.NavigationToConversationActivity(-1L, phoneNumbers.get(contactPosition)[1]);
				}
			});
			
			
			//Place a call to this number
			imageContactPhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			
					contactInfo.placeCall(phoneNumbers.get(contactPosition)[1]);
					
				}
			});
		
		}
		
		return v ;
	}


	/**
	 * All-non-digit types are shown as given. Platform codes 1, 2 and 3 map to home, mobile and work, and
	 * other numbers to other. Mixed or empty strings make parseInt throw.
	 */
	private String phoneNumberType(String phoneType){
		if(phoneType.matches("[^0-9]+"))
			return phoneType;

		switch(Integer.parseInt(phoneType) - 1){

		case 0:
			phoneType = getContext().getResources().getString(R.string.contact_type_home);
			break;
		case 1:
			phoneType = getContext().getResources().getString(R.string.contact_type_mobile);
			break;
		case 2:
			phoneType = getContext().getResources().getString(R.string.contact_type_work);
			break;
		default:
			phoneType = getContext().getResources().getString(R.string.contact_type_other);
		}

		return phoneType;
	}

}
