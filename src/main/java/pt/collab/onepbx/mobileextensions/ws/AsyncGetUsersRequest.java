/*
 * Fetches the user list from the SOAP web service in the background and turns it into presence and
 * contact lists for the contacts screen. With the first constructor, doInBackground parses every
 * returned property into a PresenceUser and fills in missing status names. It then sorts the
 * users, rebuilds contact items through the shared ContactHelper singleton and pushes a
 * short-number-to-name map to the IM connector. onPostExecute hands the response and lists to the
 * fragment, cast to AllContacts, and stores non-null copies on ContactHelper. With the call-log
 * constructor the response is returned unparsed and onPostExecute does nothing.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanmeno.im.Connector.ConnectorIMController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.calllog.CallLogsList;
import pt.collab.onepbx.mobileextensions.ui.contacts.AllContacts;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;

public class AsyncGetUsersRequest extends AsyncTask<Object, Void, SoapObject> {
	private SherlockFragment fragment;
    ProgressDialog dialog;
    private CallLogsList.CallLogsCursorAdapter cad = null;
    private Boolean syncContacts = false;
    private Boolean firstLogin = false;
    private Boolean phoneOnly = false;
    Context context;
    private final String NAMESPACE = "http://tempuri.org/";
    private String URL = "";
    private String METHOD_NAME = "";
    private String SOAP_ACTION = "http://tempuri.org/";
    private final Integer TIMEOUT = 30 * 1000;
    /**
     * Filled on the background thread and read in onPostExecute, which runs after doInBackground
     * returns. They stay null when the request fails, when cad is set, or when the service returns
     * no result.
     */
    private ArrayList<PresenceUser> presenceUsers;
    private HashMap<String, String> userContactPhone;
    private ArrayList<Item> userContacts;
    private ArrayList<Item> allPresenceUsers;
    
  Boolean _withProgress = true;
  
  public AsyncGetUsersRequest(SherlockFragment fragment, Context c, String methodName,
          Boolean syncContacts, Boolean firstLogin, Boolean phoneOnly){

          this.fragment = fragment;
          this.context = fragment.getActivity();
          this.syncContacts = syncContacts;
          this.firstLogin = firstLogin;
          this.phoneOnly = phoneOnly;
          this.METHOD_NAME = methodName;
          this.SOAP_ACTION = SOAP_ACTION + methodName;
          // The endpoint is read from the WS_SERVER default preference and is empty when that key
          // was never saved.
          this.URL = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("WS_SERVER", "");
  }

	public AsyncGetUsersRequest(SherlockFragment fragment, Context c, String methodName, CallLogsList.CallLogsCursorAdapter cad){
	    this.fragment = fragment;
	    this.cad = cad;
	    this.context = fragment.getActivity();
		this.METHOD_NAME = methodName;
		this.SOAP_ACTION +=methodName;
		this.URL = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("WS_SERVER", "");		
	}
	
    @Override
    protected SoapObject doInBackground(Object... params) {
    	 //1st SoapObject contains everything needed for the request
    	 SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

    	 //2nd serialize everything into the envelope
    	 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	 envelope.dotNet = true;
    	 envelope.setOutputSoapObject(Request);
    	 HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,TIMEOUT);
    	 try {
    		 // params[0] is the email and params[1] the password. Fewer than two params, or a null
    		 // one, throws inside the try and the task returns null.
    		 Request.addProperty("email", params[0].toString());
    		 Request.addProperty("password", params[1].toString());   
	    	 
	         envelope.setOutputSoapObject(Request);
	         // The same email and password also go out as an HTTP Basic Authorization header built
	         // from "email:password".
	         String encodedCredentials = Base64.encodeBytes((params[0].toString() + ":" + params[1].toString()).getBytes());            
	         List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	         headers.add(new HeaderProperty("Authorization", "Basic " + encodedCredentials));
	         headers.add(new HeaderProperty("Connection", "keep-alive"));
			 androidHttpTransport.call(SOAP_ACTION, envelope, headers);
			 if (cad == null) {
				 SoapObject result = (SoapObject) envelope.getResponse();
	
				 if (result != null){
				 // ----------------------------------------
		    	 // PARSING
		    	 // ----------------------------------------	 	    	 	    	 
				 presenceUsers = new ArrayList<PresenceUser>();
		    	 allPresenceUsers = new ArrayList<Item>();
	
		 	     userContactPhone = new HashMap<String, String>();

		    	 PresenceUser presenceUser;		    
		    	 
				 
		    	 // Each property of the response is one user. When SoapParser throws one of the
		    	 // two caught exceptions, the trace is printed and the partly filled user is still
		    	 // added.
		    	 for ( int i = 0 ; i < result.getPropertyCount() ; i++ ){
		    		 presenceUser = new PresenceUser();		    		 		    		 		    		 
					    		 			   
		    		 try {
		    			 SoapParser.parse(result.getProperty(i).toString(), presenceUser);
			    	 } catch (IllegalArgumentException e) {
			 			e.printStackTrace();
			 		 } catch (IllegalAccessException e) {
			 			e.printStackTrace();
			 		 }
				 
						// A missing status name is looked up from StatusCode on the fragment,
						// which must therefore be an AllContacts.
						if (presenceUser.getStatusName() == null){
							presenceUser.StatusName = ((AllContacts) fragment).getStatusName(presenceUser.StatusCode);
						}
					 
					 // Keys and values are both the contact number, so the map works as a set and
					 // repeated numbers collapse into one entry.
					 if (presenceUser.getContactNumber() != null)
						 userContactPhone.put(presenceUser.getContactNumber(), presenceUser.getContactNumber());
					 		    		 
					 presenceUsers.add(presenceUser);			    	 		    	 
		    	 }
				 // On first login the users are only parsed: userContacts stays null,
				 // allPresenceUsers stays empty, nothing is stored on ContactHelper and the IM
				 // connector gets no update.
				 if (!firstLogin){
					 Log.d("AsynGetUsersRequest", "End For");
					 userContacts = new ArrayList<Item>();
					 Log.d("AsynGetUsersRequest", "Start Sort");
					 Collections.sort(presenceUsers);
								
					 // With syncContacts the helper's cached user contacts are reset before they
					 // are rebuilt below.
					 if (syncContacts)
						 ContactHelper.getInstance().resetUserContacts();
								
					 Log.d("AsynGetUsersRequest", "Start getUserContacts");
					 // Stored on the shared singleton before getUserContacts and
					 // getAllPresenceUsers run.
					 ContactHelper.getInstance().setUserContactPhone(userContactPhone);
					 // If the fragment detached during the request, userContacts and allPresenceUsers
					 // stay empty.
					 if ( fragment.getActivity() != null ){
						 userContacts.addAll(ContactHelper.getInstance().getUserContacts(fragment.getActivity().getContentResolver(), fragment.getActivity(), presenceUsers, fragment.getResources(),syncContacts,phoneOnly));
					 }
		                
					 Log.d("AsynGetUsersRequest", "Start getAllPresenceUsers");
					 if ( fragment.getActivity() != null ){
						 allPresenceUsers.addAll(ContactHelper.getInstance().getAllPresenceUsers(fragment.getActivity().getContentResolver(), fragment.getActivity(), presenceUsers, fragment.getResources()));
					 }
						    	    							
					 ContactHelper.getInstance().setAllPresenceUserItem(allPresenceUsers);

					 SendUsersToIM();

				 }
				 }  
			 }        	                 
	         return (SoapObject) envelope.getResponse();
		 
    	 } catch (Exception e){
			e.printStackTrace();
			// Any failure, including a network error or a failed cast, ends in null, and fields
			// filled before the failure keep their values.
			return  null;
	
    	 }
    }



	/**
	 * Builds a ShortNumber-to-Name map from presenceUsers, skipping users without a short number;
	 * when two users share one, the later user in sorted order wins. The map goes to
	 * ConnectorIMController only when Config.featureIM is on.
	 */
	private void SendUsersToIM() {
		HashMap<String, String> ListContacts = new HashMap<String, String>();
		// ShortNumber -> full name
		for (PresenceUser user : presenceUsers){
			if (user.ShortNumber != null)
				ListContacts.put(user.ShortNumber, user.Name);
		}
		
		if (Config.featureIM){
			ConnectorIMController.SetAllPresenceUsers(ListContacts);
		}
	}

    
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(SoapObject result) {
    	// Runs on the UI thread after doInBackground. With cad null the fragment is called even
    	// when result is null, and the lists may then be null too.
    	if (cad == null){
    		((AllContacts) fragment).responseFromGetUsersRequest(result, presenceUsers, allPresenceUsers, userContacts);   
    		/** Never hand null lists over for transfer **/
    		ContactHelper.getInstance().setAllPresenceUserItemForTransfer(allPresenceUsers == null ? new ArrayList<Item>():allPresenceUsers);
    	    ContactHelper.getInstance().setPresenceUsersForTransfer(presenceUsers == null ? new ArrayList<PresenceUser>(): presenceUsers);
    	    ContactHelper.getInstance().setUserContactsForTransfer(userContacts == null ? new ArrayList<Item>():userContacts);
    	}
    	
    }
}
