/*
 * Lets the user view, pick, add, edit and delete presence statuses held on a server through SOAP
 * requests. onCreate decrypts the stored password and starts a GetStatesEx request, whose reply
 * rebuilds statusList, the list behind the adapter. Tapping a row sends ChangeState, and on
 * success the choice is saved to preferences and pushed to any open contacts fragments. Deleting
 * the active status takes two steps: the static delete flag and dId are set, status 6 is selected
 * first, and the ChangeState reply then sends DeleteState. Adding and editing happen in separate
 * activities whose results come back through static fields and trigger a full reload.
 */
package pt.collab.onepbx.mobileextensions.ui.status;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.models.PresenceStatus;
import pt.collab.onepbx.mobileextensions.models.UserStatusAdapter;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.utils.Compatibility;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.ws.AsyncChangeStateRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncDeleteStateRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncGetStatesRequest;
import pt.collab.onepbx.mobileextensions.ws.SoapParser;

/**
 * Each public responseFrom method takes the SOAP reply of one request type; the list, the tapped
 * position and the chosen status are instance state shared between them.
 */
public class StatusChooser extends SherlockListActivity {

    UserStatusAdapter statusAdapter;
    /**
     * Holds the server's statuses plus two header rows inserted while parsing, so list positions
     * are offset from the server's property indexes.
     */
    ArrayList<PresenceStatus> statusList = null;
    ListView statusListView;
    ProgressDialog loading;
    /**
     * Plain password sent with every request; it is decrypted again from preferences before each
     * request path and left unchanged if decryption throws.
     */
    String decryptedPW = null;
    /**
     * Row index of the last tapped status; the ChangeState reply renames the entry at this index.
     */
    private int pos;

    private final static int EDIT_ID = Menu.FIRST;
    private final static int DELETE_ID = Menu.FIRST + 1;
    /**
     * Request code for NewStatus, kept apart from EDIT_ID because onActivityResult switches on
     * both.
     */
    private final static int ADD_ID = 3;

    private PresenceStatus currentStatus = new PresenceStatus();
    PresenceStatus userStatus;
    /**
     * Row targeted by the context menu.
     */
    private PresenceStatus mStatus = new PresenceStatus();
    /**
     * Status sent in the latest ChangeState request; its id, code and name are saved once the
     * server accepts the change.
     */
    private PresenceStatus cStatus = new PresenceStatus();
    private boolean changeStatus = false;
    private boolean deleteStatus = false;

    /**
     * Static, so the pending delete outlives this instance: it is set when the active status is
     * being deleted and cleared by the ChangeState reply, which then deletes dId.
     */
    private static boolean delete = false;
    private static int dId;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_status);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.banner_top_icon);
        getSupportActionBar().setTitle(R.string.status_tab);

        statusList = new ArrayList<PresenceStatus>();

        statusListView = getListView();

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Both the row index and the item are kept for the reply, which arrives later.
                pos = position;
                cStatus = (PresenceStatus) a.getItemAtPosition(position);

                int cStatusId = cStatus.getStatusId();

                SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);

                // The row is highlighted before the server answers, and a refused change does not
                // undo the highlight.
                statusAdapter.setSelectedPosition(position);
                // Arguments are username, password and status id; a missing username falls back to
                // an empty string.
                new AsyncChangeStateRequest(StatusChooser.this, StatusChooser.this, "ChangeState").execute(settings.getString("username", ""), decryptedPW, cStatusId);
            }
        };
        statusListView.setOnItemClickListener(listener);

        SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);
        try {
            // Decrypts the stored password; an empty string is passed when none is saved.
            decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is dismissed by responseFromGetStatesRequest, whether or not the request
        // succeeded.
        loading = ProgressDialog.show(this, getResources().getString(R.string.status_loading_title), getResources().getString(R.string.loading_please_wait), false);
        loading.show();
        new AsyncGetStatesRequest(this, this, "GetStatesEx").execute(settings.getString("username", ""), decryptedPW);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(statusListView);
    }

    /**
     * Reloads the list from the server without showing the loading dialog; called after edits,
     * additions and deletions so the list matches the server.
     */
    private void refreshParameters() {
        SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);
        try {
            decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AsyncGetStatesRequest(this, this, "GetStatesEx").execute(settings.getString("username", ""), decryptedPW);
    }

    public void responseFromGetStatesRequest(SoapObject soap) {
        loading.dismiss();

        Log.d("Status Chooser", "Get States From Response");
        // A null reply is reported as no connection, and the existing list is left untouched.
        if (soap == null) {
            Toast.makeText(this, getResources().getString(R.string.status_failed_no_connection), Toast.LENGTH_LONG).show();
        } else {
            if (statusList == null)
                statusList = new ArrayList<PresenceStatus>();
            else
                statusList.clear();

            // Each SOAP property becomes one status, with headers inserted ahead of it: for 9
            // properties the list gets 11 rows, a header at 0, properties 0-6 at rows 1-7, the
            // custom-status header at 8, and properties 7-8 at rows 9-10.
            for (int i = 0; i < soap.getPropertyCount(); i++) {
                PresenceStatus userStatus = new PresenceStatus();
                try {
                	// A parse failure is only logged, and the partly filled status is still added.
                	SoapParser.parse(soap.getProperty(i).toString(), userStatus);
                } catch (IllegalArgumentException e) {
                	e.printStackTrace();
                } catch (IllegalAccessException e) {
                	e.printStackTrace();
                }
                
                if(i == 0){
                	statusList.add(new PresenceStatus(getResources().getString(R.string.app_name),true));
                }
                
                // Properties from index 7 onward are listed under the custom-status header; with
                // fewer than 8 properties this header is never added.
                if(i == 7){
                	statusList.add(new PresenceStatus(getResources().getString(R.string.custom_status),true));
                }
                
                statusList.add(userStatus);
                
            }

            // The adapter is built once over statusList; later reloads reuse it because the same
            // list object is cleared and refilled rather than replaced.
            if (statusAdapter == null) {
                statusAdapter = new UserStatusAdapter(this, R.layout.status_list_items, statusList);
                statusListView.setAdapter(statusAdapter);
            } else {
                statusAdapter.notifyDataSetChanged();
            }
            
            try
            {
            	statusAdapter.notifyDataSetChanged();
            }
            catch(Exception e)
            {
            	Log.d("Error: ", e.getMessage());
            }
        }
        // Runs on failure too, so the options menu is rebuilt either way.
        invalidateOptionsMenu();
    }

    public void responseFromChangeStateRequest(SoapPrimitive soap) {
        SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);

        if (soap == null) {
            delete = false;
            Toast.makeText(this, getResources().getString(R.string.status_server_error), Toast.LENGTH_LONG).show();
        } else {
            // Boolean.parseBoolean yields true only for the text true, in any letter case; any
            // other reply counts as refused.
            changeStatus = Boolean.parseBoolean(soap.toString());
            if (changeStatus == false){
                // Clearing the pending delete means a failed switch away from the active status
                // does not go on to delete it.
                delete = false;
                Toast.makeText(this, getResources().getString(R.string.status_change_error), Toast.LENGTH_LONG).show();
            }else {

            	// Server ids 1-7 are given localized names; any other id keeps the name the server
            	// sent.
            	switch (statusList.get(pos).getStatusId()) {

            	case 1:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_offline));
            		break;
            	case 2:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_available));
            		break;
            	case 3:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_busy));
            		break;
            	case 4:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_in_a_meeting));
            		break;
            	case 5:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_away));
            		break;
            	case 6:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_no_status));
            		break;
            	case 7:
            		statusList.get(pos).setStatusName(getResources().getString(R.string.status_phone));
            		break;
            	default:
            	}
            	
            	// While deleting, the toast names the no-status string instead of the renamed row.
            	if (delete) {
            		Toast.makeText(this, getResources().getString(R.string.status_change_success) + " " + getResources().getString(R.string.status_no_status).toString(), Toast.LENGTH_SHORT).show();
            	} else {
            		Toast.makeText(this, getResources().getString(R.string.status_change_success) + " " + statusList.get(pos).getStatusName().toString(), Toast.LENGTH_SHORT).show();
            	}

            	// StatusID is written once the server has made the change. The delete path compares
            	// against it to detect the active status.
            	settings.edit().putInt("StatusID", cStatus.getStatusId()).commit();

            	// Code and name go to the default preferences, separate from the per-user
            	// StatusID.
            	SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	SharedPreferences.Editor editor = userSettings.edit();
            	editor.putInt("StatusCode", cStatus.getStatusCode());
            	editor.putString("StatusName", cStatus.getStatusName());
            	editor.commit();

                // Each contacts fragment that exists is told the new code and name.
                if (Contacts.allContactsFragment != null) {
                    Contacts.allContactsFragment.updateUserStatus(cStatus.getStatusCode(), cStatus.getStatusName());
                }
                if (Contacts.nubitalkContactsFragment != null) {
                    Contacts.nubitalkContactsFragment.updateUserStatus(cStatus.getStatusCode(), cStatus.getStatusName());
                }

            	// The flag is cleared before sending, so a later ChangeState reply cannot repeat
            	// this delete.
            	if (delete == true)
            	{
            		delete = false;
            		new AsyncDeleteStateRequest(this, this, "DeleteState").execute(settings.getString("username", ""), decryptedPW, dId);
            	}
            }
        }
    }
    
    /**
     * statusID is the id whose deletion was requested; on success the row is dropped locally and
     * then the whole list is reloaded.
     */
    public void responseFromDeleteStateRequest(SoapPrimitive soap, int statusID) {

        if (soap == null) {
            Toast.makeText(this, getResources().getString(R.string.status_server_error), Toast.LENGTH_LONG).show();
        } else {
            deleteStatus = Boolean.parseBoolean(soap.toString());
            if (deleteStatus == false){
                Toast.makeText(this, getResources().getString(R.string.status_delete_error), Toast.LENGTH_LONG).show();
            }else
            {
            	Toast.makeText(this, getResources().getString(R.string.status_delete_success), Toast.LENGTH_LONG).show();
            	// The reload that follows rebuilds the list from the server whether or not this
            	// removal found a row.
            	statusList.remove(getPresenceStatus(statusID));
        		statusAdapter.notifyDataSetChanged();
        		refreshParameters();
            }
        }
    }

    /**
     * Linear search by StatusID that returns the first match, or a new empty PresenceStatus rather
     * than null when nothing matches.
     */
    private PresenceStatus getPresenceStatus(int statusID)
    {
    	PresenceStatus status = null;
    	
    	for(int i = 0; i < statusList.size(); i++)
    	{
    		if(statusList.get(i).StatusID == statusID)
    		{
    			status = statusList.get(i);
    			return status;
    		}
    	}
    	
    	return new PresenceStatus();
    }
    
    /**
     * Returns the index of the first row with the id, or -1; callers index statusList with the
     * result, so the id must be present.
     */
    private int getPresenceStatusPosition(int statusID)
    {	
    	for(int i = 0; i < statusList.size(); i++)
    	{
    		if(statusList.get(i).StatusID == statusID)
    		{
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (Compatibility.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH) || Compatibility.isTabletScreen(this)) {

        }
        menu.removeItem(0);
        // menu.add without an id gives the item id 0, the same id removed just above, so a rebuilt
        // menu holds one New item.
        MenuItem newStatusMenu = menu.add(R.string.status_new);
        newStatusMenu.setIcon(R.drawable.content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        newStatusMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // SipHome.itemClick is set before leaving for NewStatus, as in the edit path.
                SipHome.itemClick = true;
                // The result comes back to onActivityResult under ADD_ID.
                startActivityForResult(new Intent(StatusChooser.this, NewStatus.class), ADD_ID);

                return true;
            }
        });
        return true;
    }
    
    public void onActivityResult (int requestCode, int resultCode, Intent intent){

    	super.onActivityResult(requestCode, resultCode, intent);
    	Log.d("Status Chooser","On Activity Result");
    	// Cancelled results change nothing and skip the reload.
    	if (resultCode == RESULT_OK)
    	{
    		switch(requestCode)
    		{
    		case EDIT_ID:
    			Log.d("Status Chooser","EDIT");
    			// The edited values are read from the static EditStatus.eStatus, and the row to
    			// update is found by its id.
    			int pos = getPresenceStatusPosition(EditStatus.eStatus.StatusID);
    			Log.d("Status Chooser","Status Name: "+ EditStatus.eStatus.StatusName + " StatusCode: " + EditStatus.eStatus.StatusCode);
            	statusList.get(pos).setStatusName(EditStatus.eStatus.StatusName);
            	statusList.get(pos).setStatusCode(EditStatus.eStatus.StatusCode);
            	// Static holders are reset after use so a later result does not reapply stale
            	// values.
            	EditStatus.eStatus = new PresenceStatus();
            	statusAdapter.notifyDataSetChanged();
    			break;
    		case ADD_ID:
    			Log.d("Status Chooser","ADD");
    			statusList.add(NewStatus.newStatus);
            	NewStatus.newStatus = new PresenceStatus();
            	statusAdapter.notifyDataSetChanged();
    			break;
    		}
    		
    		// Any OK result, including one with an unknown request code, reloads the whole list.
    		refreshParameters();
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {   
    	super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           
        // Only rows with an id above 3 get Edit and Delete items; ids 4-7 still reach
        // onContextItemSelected, which rejects them.
        if(statusList.get(info.position).getStatusId() > 3)
        {
        	// Header icon and title come from the status code, with the stored name preferred for
        	// the title.
        	menu.setHeaderIcon(getUserStatusIcon(statusList.get(info.position).getStatusCode()));
        	menu.setHeaderTitle(getUserStatusName(statusList.get(info.position).getStatusName(), statusList.get(info.position).getStatusCode()));
        	menu.add(1, EDIT_ID, 0, R.string.edit_status);
        	menu.add(1, DELETE_ID, 0, R.string.delete_status);
        }
    }
    
    @Override
	public boolean onContextItemSelected (android.view.MenuItem item){
        // Group 1 holds only the Edit and Delete items added in onCreateContextMenu.
        if (item.getGroupId() == 1) {

            AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            mStatus = (PresenceStatus) statusListView.getAdapter().getItem(mInfo.position);
            // Ids up to 7 are base statuses: for example id 5 shows the menu, but choosing either
            // item only shows this toast.
            if (mStatus.getStatusId() <= 7){
                Toast.makeText(StatusChooser.this, R.string.base_status_error, Toast.LENGTH_LONG).show();
                return false;
            }
            switch(item.getItemId()){
                case EDIT_ID:
                    SipHome.itemClick = true;
                    int id = mStatus.getStatusId();
                    int code = mStatus.getStatusCode();
                    String name = mStatus.getStatusName();
                    boolean showN = mStatus.isShowName();
                    int uId = mStatus.getUserId();
                    Intent i = new Intent(this, EditStatus.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // EditStatus gets every field as an extra; its result returns through
                    // EditStatus.eStatus, not through the intent.
                    i.putExtra("statusId", id);
                    i.putExtra("statusCode", code);
                    i.putExtra("statusName", name);
                    i.putExtra("showName", showN);
                    i.putExtra("userId", uId);
                    startActivityForResult(i, EDIT_ID);
                    return true;
                case DELETE_ID:
                    SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);
                    // dId is static so it is still available when the ChangeState reply performs
                    // the delete.
                    dId = mStatus.getStatusId();

                    try {
                        decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mStatus.getStatusId() < 7) {
                        return false;
                    }
                    // StatusID is the id saved by the last successful ChangeState, or 0 when none
                    // is saved, which can never match the ids above 7 that reach this point.
                    if (settings.getInt("StatusID", 0) == mStatus.getStatusId()) {
                        // the status being deleted is the active one: switch to status 6 first
                        delete = true;
                        // cStatus is set to the adapter's row 6 so that row's code and name are
                        // what the reply saves.
                        cStatus = (PresenceStatus) statusListView.getAdapter().getItem(6);
                        new AsyncChangeStateRequest(StatusChooser.this, StatusChooser.this, "ChangeState").execute(settings.getString("username", ""), decryptedPW, 6);
                        // break leaves the switch and falls through to the superclass call below.
                        break;
                    } else {
                        // A status that is not active is deleted at once; the reply goes to
                        // responseFromDeleteStateRequest.
                        new AsyncDeleteStateRequest(StatusChooser.this, StatusChooser.this, "DeleteState").execute(settings.getString("username", ""), decryptedPW, dId);
                    }
			
            }    
        }
		 
        // Reached for other menu groups and after either delete path.
        return super.onContextItemSelected(item);
	}

    // onResume and onPause methods used in order to see which activity is on foreground
    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as in the foreground and stops the application's transition timer that
        // onPause starts.
        SipHome.onForeground = true;
        MyApplication.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        SipHome.onForeground = false;
        // The timer is started on mShareAppContact when it is set, otherwise on the instance
        // createSingletoon returns.
        if(MyApplication.mShareAppContact == null) {
            MyApplication.createSingletoon().startActivityTransitionTimer();
        } else {
            MyApplication.mShareAppContact.startActivityTransitionTimer();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {


            // The action bar home button behaves like Back.
            case android.R.id.home: // action bar home/up button
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Result of the last ChangeState reply; false until one succeeds.
     */
    public boolean getChangeState() {
        return changeStatus;
    }

    public PresenceStatus getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Only the id of currentStatus is updated; its other fields keep their defaults.
     */
    public void setCurrentStatus(int statusId) {
        currentStatus.setStatusId(statusId);
    }

    /**
     * Maps a status code to an icon: codes 3, 4 and 7 share the busy icon, 1 and 6 share the
     * offline icon, and unknown codes give -1.
     */
    private int getUserStatusIcon(int statusCode){
    	int icon = -1;
    	
    	switch(statusCode)
         {
         case 1:
        	 icon = R.drawable.offline_icon2x;
             break;
         case 2:
        	 icon = R.drawable.available_icon2x;
             break;
         case 3:
        	 icon =  R.drawable.busy_icon2x;
             break;
         case 4:
        	 icon =  R.drawable.busy_icon2x;
             break;
         case 5:
        	 icon =  R.drawable.away_icon2x;
             break;
         case 6:
        	 icon =  R.drawable.offline_icon2x;
             break;
         case 7:
        	 icon =  R.drawable.busy_icon2x;
             break;
         default:
        	 icon = -1;
         }
    	
    	return icon;
    }
    
    /**
     * Returns the given name when it is non-null; otherwise the localized name for codes 1-7, or
     * null for any other code. For example, a null name with code 4 gives the in-a-meeting string.
     */
    private String getUserStatusName(String statusName, int statusCode){
    	String name = statusName;
    	
    	if(name == null)
    	{
	    	switch(statusCode)
	        {
	        case 1:
	        	name = getResources().getString(R.string.status_offline);
	            break;
	        case 2:
	        	name = getResources().getString(R.string.status_available);
	            break;
	        case 3:
	        	name = getResources().getString(R.string.status_busy);
	            break;
	        case 4:
	        	name = getResources().getString(R.string.status_in_a_meeting);
	            break;
	        case 5:
	        	name = getResources().getString(R.string.status_away);
	            break;
	        case 6:
	        	name = getResources().getString(R.string.status_no_status);
	            break;
	        case 7:
	        	name = getResources().getString(R.string.status_phone);
	            break;
	        default:
	        	name = null;
	        }
    	}
    	
    	return name;
    }
}
