/*
 * Contact screen for a presence user that is taken from NubitalkContacts.nubitalkContactInfo when
 * the activity is constructed. onCreate sets the layout and reads the "addCall" extra into
 * transfer mode, and initView then adds the status name and icon and fills the short number row
 * and, when present, the contact number row before attaching the adapter.
 */
package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneNumberAdapter;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;

public class NubitalkContactInfo extends ContactInfo {

    /**
     * Field initializers run before the constructor body, so item receives this same object; the
     * static is read only once, so later changes to it are not seen here.
     */
    private PresenceUser presenceUser = NubitalkContacts.nubitalkContactInfo;
    private TextView statusNameTextView;
    private ImageView statusIconImageView;

    public NubitalkContactInfo() {
        item = presenceUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_info_layout);

        // When no extras are present, the screen dials instead of transferring.
        isTransfer = (getIntent().getExtras() != null) ? getIntent().getExtras().getBoolean("addCall", false) : false;

        // Runs after setContentView, because initView looks up views by ID.
        initView();
    }

    @Override
    public void initView() {
        super.initView();

        // The placeholder is created after super.initView, so item stays null and the base screen
        // shows no picture and an empty title.
        if (presenceUser == null) {
            presenceUser = new PresenceUser(-1, "", -1, "", "", "", "");
        }

        statusNameTextView = (TextView) findViewById(R.id.contact_info_status_name);
        statusIconImageView = (ImageView) findViewById(R.id.contact_info_status_ic);

        statusNameTextView.setText(presenceUser.StatusName);

        // Status icon by presence status code
        switch (presenceUser.getStatusCode()) {
            case 3:
            case 7: {
                statusIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.busy_icon_large2x));
                break;
            }
            case 5: {
                statusIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.away_icon_large2x));
                break;
            }

            case 2: {
                statusIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.available_icon_large2x));
                break;
            }

            case 1:
            case 4: {
                statusIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.offline_icon_large2x));
                break;
            }

            case 6: {
                statusIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.offline_icon_large2x));
                break;
            }

        }

        // The short number row always goes first; the concatenation turns the short number into
        // the string that is dialed on tap.
        phoneNumbers.add(0, new String[] { getResources().getString(R.string.short_number),
                presenceUser.getShortNumber() + "",
                "1" });

        // The contact number row is added only when the number is non-null, and goes right after
        // the short number.
        if (presenceUser.getContactNumber() != null) {
            phoneNumbers.add(1, new String[] { getResources().getString(R.string.phone_number), presenceUser.getContactNumber() });
        }

        // The adapter wraps the same list the click listener indexes, so row positions match.
        phoneAdapter = new PhoneNumberAdapter(this, R.layout.phone_number_list_item, phoneNumbers, this, true);

        phoneNumbersListView.setAdapter(phoneAdapter);
    }
}
