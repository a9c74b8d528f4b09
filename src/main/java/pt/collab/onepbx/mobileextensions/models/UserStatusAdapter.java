/*
 * Turns a list of PresenceStatus items into list rows, each either a plain section header or a
 * status row with a label and an icon. The list calls getView for each position. It inflates the
 * section layout when the item is flagged as a section, and otherwise the row layout passed to the
 * constructor. A status row's label comes from the item's own name when set, or else from a
 * localized string picked by its StatusID. The icon is picked by StatusCode or StatusID along the
 * same split. The selected position is stored here, and changing it redraws the list.
 */
package pt.collab.onepbx.mobileextensions.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pt.collab.onepbx.mobileextensions.R;

/**
 * Used as custom array adapter for 
 * users presence statuses
 */
public class UserStatusAdapter extends ArrayAdapter<PresenceStatus> { 
	
	String response;
    Context context;
    int resource;
    /**
     * -1 lies outside every list index, so it means no row is selected until setSelectedPosition
     * is called.
     */
    private int selectedPos = -1;	// set invalid position
    
    public PresenceStatus currentStatus = new PresenceStatus();
 
    public UserStatusAdapter(Context context, int resource,
                                List<PresenceStatus> items) {
        // The superclass keeps the item list that getItem reads; resource is the row layout id
        // inflated for non-section items.
        super(context, resource, items);
        this.resource = resource;
    }
 
    /**
     * Stores pos with no range check, so any int is accepted.
     */
    public void setSelectedPosition(int pos){
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new LinearLayout container and does not reuse convertView.
        PresenceStatus item = getItem(position);
        LinearLayout userStatusView;  
        String statusName = null;
        
        //Check if this PresenceStatus is a section in the list or a user option
        if(item.getIsSection())
        {
        	userStatusView = new LinearLayout(getContext());
    		String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            
            /****
             * Inflating the section header layout,
             * which is not clickable
             ****/
            View v = vi.inflate(R.layout.contact_item_section_layout, userStatusView, true);
            // With attachToRoot true, inflate returns the container itself, so these calls strip
            // click handling from the whole header row.
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            v.setLongClickable(false);
 
            final TextView sectionView = (TextView) v.findViewById(R.id.contact_list_section_text);
            // The header text comes only from sectionTitle; no status field is read for sections.
            sectionView.setText(item.getSectionTitle());
        }
        else
        {
	        // Create the row container
	        userStatusView = new LinearLayout(getContext());
	 
	        // Creating a LayoutInflater to inflate the status row
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
	        
	        /****
	         * Inflating the row layout into the container
	         ****/
	        vi.inflate(resource, userStatusView, true);
	         
	        TextView userStatusTextView = (TextView) userStatusView.findViewById(R.id.userStatus);
	        ImageView userStatusIcon = (ImageView) userStatusView.findViewById(R.id.statusIcon);
	        
	        // A null name marks a status known only by id, so both label and icon come from
	        // StatusID. For example, StatusID 4 gives the in-a-meeting string and the busy icon.
	        // An id outside 1 to 7 leaves statusName null and the icon as the layout sets it.
	        if(item.getStatusName() == null)
	        {
	        	switch(item.getStatusId())
		        {
		        	case 1: //Offline
		        		statusName = getContext().getResources().getString(R.string.status_offline);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.offline_icon_large2x));
		        		break;
		        	case 2: //Available
			        	statusName = getContext().getResources().getString(R.string.status_available);
			        	userStatusIcon.setImageDrawable(getContext().getResources()
			        										.getDrawable(R.drawable.available_icon_large2x));
			        	break;
		        	case 3: //Busy
		        		statusName = getContext().getResources().getString(R.string.status_busy);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.busy_icon_large2x));
		        		break;
		        	case 4: //In a Meeting
		        		statusName = getContext().getResources().getString(R.string.status_in_a_meeting);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.busy_icon_large2x));
		        		break;
		        	case 5: //Away
		        		statusName = getContext().getResources().getString(R.string.status_away);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.away_icon_large2x));
		        		break;
		        	case 6: //No Status/Automatic
		        		statusName = getContext().getResources().getString(R.string.status_no_status);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.offline_icon_large2x));
		        		break;
		        	case 7: //Phone (Unavailable)
		        		statusName = getContext().getResources().getString(R.string.status_phone);
		        		userStatusIcon.setImageDrawable(getContext().getResources()
		        											.getDrawable(R.drawable.busy_icon_large2x));
		        		break;
		        }
	        }
	        else
	        {
	        	// A named status shows its own name, and only the icon is chosen, by StatusCode
	        	// rather than StatusID. Codes 3, 4 and 7 share the busy icon and codes 1 and 6 the
	        	// offline icon, while a code outside 1 to 7 leaves the icon unset.
	        	statusName = item.getStatusName();
	        	
	        	switch(item.getStatusCode())
	        	{
	        		case 1: //Offline
	        			userStatusIcon.setImageDrawable(getContext().getResources()
	        												.getDrawable(R.drawable.offline_icon_large2x));
	        			break;
	        		case 2: //Available
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.available_icon_large2x));
	        			break;
	        		case 3: //Busy
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.busy_icon_large2x));
	        			break;
	        		case 4: //In a Meeting
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.busy_icon_large2x));
	        			break;
	        		case 5: //Away
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.away_icon_large2x));
	        			break;
	        		case 6: //No Status/Automatic
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.offline_icon_large2x));
	        			break;
	        		case 7: //Phone (Unavailable)
	        			userStatusIcon.setImageDrawable(getContext().getResources()
        														.getDrawable(R.drawable.busy_icon_large2x));
	        			break;
	        	}
	        }
	        
	        // statusName can still be null here when an unnamed status has an id outside 1 to 7,
	        // which leaves the label empty.
	        userStatusTextView.setText(statusName);
        }
        
        // Both row kinds return the freshly built container.
        return userStatusView;
        
    }
}
