/*
 * Lets the user create a new presence status on the server. onCreate resets the static newStatus
 * to a new-status state (id -1, show-name off, user id from the default preferences) and keeps the
 * OK button disabled until text is entered. The spinner and checkbox listeners store the chosen
 * code and flag in newStatus. OK sends it through AsyncUpdateStateRequest, and on success
 * responseFromUpdateStateRequest stores the returned id, returns RESULT_OK and finishes. onResume
 * and onPause manage the app's foreground state, and backPressed tells onPause when the screen is
 * closing itself.
 */
package pt.collab.onepbx.mobileextensions.ui.status;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapPrimitive;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.models.PresenceStatus;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.ws.AsyncUpdateStateRequest;

public class NewStatus extends SherlockActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * This is static, so any field not set here keeps its value from earlier use. Show-name starts
	 * false, as the box starts unchecked, and changes when the checkbox is clicked.
	 */
	public static PresenceStatus newStatus = new PresenceStatus();
	private EditText etStatus;
	private Button addStatusBtn;
	private TextWatcher trigger;
	private TextView statusTitle;
	/**
	 * Holds the last parsed server reply; any value other than -1 is taken as the new status id.
	 */
	private int updateStateResult;
	private ProgressDialog loading;
	
	/**
	 * True only between a self-initiated close (back, Up, or successful creation) and the
	 * following onPause, which then skips the background steps.
	 */
	private boolean backPressed = false;
	
	private static final String THIS_FILE = "NEW_STATUS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_status);
		
		// UP 
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.banner_top_icon);
		
		getSupportActionBar().setTitle(R.string.status_new);

		 SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 
		 addStatusBtn = (Button) findViewById(R.id.addStatusBtn);
		 statusTitle = (TextView) findViewById(R.id.statusTitle);
		 etStatus = (EditText) findViewById(R.id.statusInsert);
		 statusTitle.setText(getResources().getString(R.string.status_insert_new));
		 addStatusBtn.setText(R.string.ok);		 
		 // Hides the soft keyboard as the screen opens.
		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
		 
		 Spinner spinner = (Spinner) findViewById(R.id.spinner);
		 // Create an ArrayAdapter using the string array and a default spinner layout
		 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.status_array, android.R.layout.simple_spinner_item);
		 // Specify the layout to use when the list of choices appears
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 // Apply the adapter to the spinner
		 spinner.setAdapter(adapter);
		 // No initial selection is set here, so the spinner starts at its first item;
		 // onItemSelected stores position plus one as the code.
		 spinner.setOnItemSelectedListener(this);
		 loading = new ProgressDialog(this);
		 loading.setTitle(R.string.status_create_load);
		 loading.setMessage(getResources().getString(R.string.calllog_loading_message));
		 
		 // Enables the OK button with opaque black text while the field has text, and disables it
		 // with half-transparent white text when the field is empty; the two checks exclude each
		 // other.
		 trigger = new TextWatcher() {
		    	 	 public void onTextChanged(CharSequence s, int

		    	 	 start, int before, int count) {

		    	 		 if (!etStatus.getText().toString().equals("")){
		    	 			 addStatusBtn.setEnabled(true);
		    	 			 addStatusBtn.setTextColor(Color.argb(255, 0, 0,0));
		    	 		 } 
		    	 		
		    	 		 if (etStatus.getText().toString().equals("")){
		    	 			 addStatusBtn.setEnabled(false);
		    	 			 addStatusBtn.setTextColor(Color.argb(125, 255, 255,255));
		    	 		 }   
		    	 	 }
		    	 	 public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    	 	 }

		    	 	 public void afterTextChanged(Editable s) {

		    	 	 }
	    };
	    
		    CheckBox checkBox = (CheckBox) findViewById(R.id.showNameCheckBox);
		    
		    checkBox.setOnClickListener(new CheckBox.OnClickListener() {
		    
		        public void onClick(View v) {
		        	
		        	// A click also copies the current text into newStatus, so the name is current
		        	// before OK is pressed.
		        	EditText etStatus = (EditText) NewStatus.this.findViewById(R.id.statusInsert);
		 		    
		        	newStatus.setStatusName(etStatus.getText().toString());
		        	
		        	if (((CheckBox) v).isChecked()) {
	                    newStatus.setShowName(true);
	                } else {
	                    newStatus.setShowName(false);
	                }
		        }
		    });
	    
	    findViewById(android.R.id.list);
	    
	    // Id -1 marks the status as new, and the server's reply later supplies the real id. The
	    // user id comes from the default preferences and is -1 when "UserID" is unset.
	    newStatus.setStatusId(-1);
	    newStatus.setShowName(false);
	    newStatus.setUserId(userSettings.getInt("UserID", -1));
	    
	    // Starts disabled, because the field starts empty, so an empty name cannot be sent until
	    // the watcher sees text.
	    addStatusBtn.setEnabled(false);
	    addStatusBtn.setTextColor(Color.argb(125, 255, 255,255));
	    etStatus.addTextChangedListener(trigger);
	    
		 addStatusBtn.setOnClickListener(new View.OnClickListener() {
			   
			 public void onClick(View v) {
				
			 	 // Gives 100 ms of vibration as feedback.
			 	 Vibrator vibrator = (Vibrator) NewStatus.this.getSystemService(Context.VIBRATOR_SERVICE);
 				 vibrator.vibrate(100);
 				 String decryptedPW = null;

 				SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);
 				
			 	 EditText status = (EditText) NewStatus.this.findViewById(R.id.statusInsert);
			 
   	 	 		 // The name is read again here, since the text may have changed after the last
   	 	 		 // checkbox click.
   	 	 		 newStatus.StatusName = status.getText().toString();
   	 	 		  
	 	 		 InputMethodManager imm = (InputMethodManager)NewStatus.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			 	 if (imm.isActive()) {
			 		 imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
			 	 }
			 	 
			 	
			 	 // If decryption throws, the stack trace is printed and the request is still sent
			 	 // with a null password.
			 	 try {
					decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
					 
				 } catch (Exception e1) {
					e1.printStackTrace();
				 }
				 
				
				 // The request runs asynchronously; the disabled button and the progress dialog
				 // stop a second send until responseFromUpdateStateRequest runs.
				 new AsyncUpdateStateRequest(NewStatus.this, "UpdateState").execute(settings.getString("username", ""),decryptedPW, newStatus);
 				 addStatusBtn.setEnabled(false);
 				 
 				 loading.show();
 				 
			 	 
			  }
		 } );
	}
	
	
	/**
	 * A null reply shows a server-error toast. Otherwise the text is parsed as an integer, where
	 * -1 means creation failed and any other value is the new status id. Unlike the edit screen,
	 * the button and dialog are reset after the branches rather than before them.
	 */
	public void responseFromUpdateStateRequest(SoapPrimitive updateStateResponse){
		  
		if(updateStateResponse == null){
			Toast.makeText(getApplicationContext(),
		    		getResources().getString(R.string.status_server_error),
		    		Toast.LENGTH_LONG).show();
		}else {
				 
			updateStateResult = Integer.parseInt(updateStateResponse.toString());
		    
			 if(updateStateResult != -1){
				  // The reply becomes the status id in place of -1, e.g. a reply of "42" sets id
				  // 42.
				  newStatus.setStatusId(updateStateResult);
				  
				  Toast.makeText(getApplicationContext(),
			        		newStatus.getStatusName().toString() + " " + getResources().getString(R.string.status_create_success),
			        		Toast.LENGTH_LONG).show();
			        		
		         Intent i =  getIntent();
		         setResult(RESULT_OK, i);
		        		
		         Log.d("Status Chooser", "status created");
		         
		         finish();
		         // finish() does not pause the activity at once, so the flag is still set before
		         // onPause runs and skips the background steps.
		         backPressed = true;
			  
			  } else {
			        Toast.makeText(getApplicationContext(),
			        		getResources().getString(R.string.status_create_failed) + " " + newStatus.getStatusName().toString(),
			        		Toast.LENGTH_LONG).show();
			  }
			}
		 
		 // Reached after both branches, so the button is usable again and the dialog is closed
		 // whether or not creation succeeded.
		 addStatusBtn.setEnabled(true);
		 loading.cancel();
	  }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		// Position 0 becomes status code 1, matching the code numbering used by the edit screen.
		newStatus.setStatusCode(pos + 1);		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	// Routing Up through onBackPressed also sets backPressed.
		    	this.onBackPressed();
		    return true;
		    default:
		    return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
	   
		backPressed = true;
		super.onBackPressed();
	}
	
	
	//When the activity resumes, stop the background timer
	//and ask the presence service to register from push
	@Override
	
	protected void onResume() 
	{
		Log.d(THIS_FILE, "OnResume " );
		Log.d("Jordan", "OnResume - New Status");
		 
		super.onResume();
		
		//Set activity on foreground
        SipHome.onForeground = true;
        // Returning to the foreground stops the transition timer and broadcasts a request to
        // register from push.
        MyApplication.stopActivityTransitionTimer();
        
        Intent sipIntent = new Intent(SipManager.INTENT_REGISTER_FROM_PUSH);
        sendBroadcast(sipIntent);
		
	}
	
	//If the activity looses focus and its not because of a call then i send a broadcast to the presence 
	//unregister and stop receiving messages from it the onResume notifies the receiver
	@Override
	protected void onPause() {
		
		// Runs only when the screen is not closing itself and no call is in progress. It marks the
		// app as not in the foreground and starts the transition timer, creating the application
		// object through createSingletoon if mShareAppContact is null. When push is supported, it
		// also broadcasts a register-stop intent.
		if(!backPressed){
		
		if(!NubitalkService.callInProgress()){
			SipHome.onForeground = false;
			if (MyApplication.mShareAppContact == null){
        		MyApplication.createSingletoon().startActivityTransitionTimer();
        		
        	} else {
        		MyApplication.mShareAppContact.startActivityTransitionTimer();
        	}
			
			if(ServiceManager.getSupportPush()){
				
				Intent sipIntent = new Intent(SipManager.INTENT_REGISTER_STOP);
				sendBroadcast(sipIntent);
        	}
		}
		}
		
		// Cleared so that a later pause, such as the screen turning off, counts as going to the
		// background.
		backPressed = false;
		
		super.onPause();
	}
}
