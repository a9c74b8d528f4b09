/*
 * Lets the user edit an existing presence status and send it to the server. onCreate fills the
 * shared static eStatus from the launching intent's extras and shows those values in the text
 * field, spinner and checkbox. The listeners copy the user's changes back into eStatus, and the OK
 * button sends it through AsyncUpdateStateRequest. responseFromUpdateStateRequest reports the
 * outcome and, on success, returns RESULT_OK and finishes. onResume and onPause switch the app's
 * foreground state, and backPressed tells onPause when the screen is closing itself rather than
 * going to the background.
 */
package pt.collab.onepbx.mobileextensions.ui.status;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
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

public class EditStatus extends SherlockActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so it is shared by every instance and outlives this activity; onCreate overwrites
	 * its five fields from the extras each time, and a missing int extra gives 0.
	 */
	public static PresenceStatus eStatus = new PresenceStatus();
	private EditText etStatus;
	private Button addStatusBtn;
	private TextWatcher trigger;
	private TextView statusTitle;
	private ProgressDialog loading;
	/**
	 * Set just before the activity closes itself (back, Up, or a successful update) so the next
	 * onPause skips the background steps; onPause always resets it to false.
	 */
	private boolean backPressed = false;

	private static final String THIS_FILE = "EDIT_STATUS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		eStatus.setStatusId(extras.getInt("statusId"));
		eStatus.setStatusCode(extras.getInt("statusCode"));
		eStatus.setStatusName(extras.getString("statusName"));
		eStatus.setShowName(extras.getBoolean("showName"));
		eStatus.setUserId(extras.getInt("userId"));
		
		setContentView(R.layout.new_status);
		
		 statusTitle = (TextView) findViewById(R.id.statusTitle);
		 addStatusBtn = (Button) findViewById(R.id.addStatusBtn);
		 etStatus = (EditText) findViewById(R.id.statusInsert);
		 
		 statusTitle.setText(getResources().getString(R.string.status_insert_edit));
		 etStatus.setText(eStatus.getStatusName());
		 addStatusBtn.setText(R.string.ok);	
		 
		 addStatusBtn.setEnabled(true);
		 addStatusBtn.setTextColor(Color.argb(255, 0, 0,0));

			Spinner spinner = (Spinner) findViewById(R.id.spinner);
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.status_array, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinner.setAdapter(adapter);
		
			// Spinner positions start at 0 while status codes start at 1, so code 3 selects
			// position 2; onItemSelected applies the reverse mapping.
			int baseStatus = eStatus.getStatusCode() - 1;
			
			spinner.setSelection(baseStatus);
			spinner.setOnItemSelectedListener(this);
			loading = new ProgressDialog(this);
			loading.setTitle(R.string.status_edit_load);
			loading.setMessage(getResources().getString(R.string.calllog_loading_message));	
		 
			 // Keeps the OK button usable only while the text is non-empty: enabled with opaque
			 // black text, or disabled with half-transparent white text. The two checks exclude
			 // each other, so exactly one applies per change.
			 trigger = new TextWatcher() 
			{
		    	 	public void onTextChanged(CharSequence s, int

		    	 	start, int before, int count) 
		    	 	{
		    	 		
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
	    
	    
	    // The box starts in the state received in the showName extra.
	    CheckBox checkBox = (CheckBox) findViewById(R.id.showNameCheckBox);
	    
	    if (eStatus.isShowName())
	    	checkBox.setChecked(true);    
	    else
           checkBox.setChecked(false);
	    
	    checkBox.setOnClickListener(new CheckBox.OnClickListener() {
	    
	        @Override
			public void onClick(View v) {
	        	
	        	// Besides the show-name flag, a click also copies the current text into eStatus,
	        	// so the name is current even before OK is pressed.
	        	EditText etStatus = (EditText) EditStatus.this.findViewById(R.id.statusInsert);
	 		    
     		    eStatus.setStatusName(etStatus.getText().toString());
	        	
	        	if (((CheckBox) v).isChecked()) {
                    eStatus.setShowName(true);
                } else {
                    eStatus.setShowName(false);
                }
	        }
		 });
	    
	    findViewById(android.R.id.list);
	    // The button starts enabled because the field is prefilled with the existing name; the
	    // watcher only changes this once the text is edited.
	    addStatusBtn.setEnabled(true);
	    addStatusBtn.setTextColor(Color.argb(255, 0, 0,0));
	    
	    etStatus.addTextChangedListener(trigger);
	    
		 addStatusBtn.setOnClickListener(new View.OnClickListener() {
			   
			 @Override
				public void onClick(View v) {
				
			 	 // Gives 100 ms of vibration as feedback before the send.
			 	 Vibrator vibrator = (Vibrator) EditStatus.this.getSystemService(Context.VIBRATOR_SERVICE);
 				 vibrator.vibrate(100);
 				 String decryptedPW = null;
			 	
 				SharedPreferences settings = getSharedPreferences("username", Context.MODE_PRIVATE);
 				
			 	 EditText et = (EditText) EditStatus.this.findViewById(R.id.statusInsert);
			 
   	 	 		 // The name is read again here, since the field may have changed after the last
   	 	 		 // checkbox click.
   	 	 		 eStatus.StatusName = et.getText().toString();
   	 	 		  
	 	 		 InputMethodManager imm = (InputMethodManager)EditStatus.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			 	 if (imm.isActive()) {
			 		 imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
			 	 }
			 	 
			 	
			 	 // The stored password is decrypted before sending; if decryption throws, the
			 	 // stack trace is printed and the request still goes out with a null password.
			 	 try {
					decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
					 
				 } catch (Exception e1) {
					e1.printStackTrace();
				 }
 				
			 	 // The request runs asynchronously; disabling the button and showing the progress
			 	 // dialog stop a second send until responseFromUpdateStateRequest runs.
			 	 new AsyncUpdateStateRequest(EditStatus.this, "UpdateState").execute(settings.getString("username", ""), decryptedPW, eStatus);
 				 addStatusBtn.setEnabled(false);
 				 
 				 loading.show();
			 	 
			  }
		 } );
		
		// UP 
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.banner_top_icon);
		
		getSupportActionBar().setTitle(R.string.app_name_short);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		// Converts the position back to a status code, e.g. position 0 gives code 1.
		eStatus.setStatusCode(pos + 1);		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Handles the reply to the update request. A null reply shows a server-error toast. Otherwise
	 * the reply text is parsed as an integer, and parseInt throws on non-numeric text. A result of
	 * -1 means the update failed and shows a failure toast; any other value counts as success. On
	 * every path that does not throw, the button is re-enabled and the dialog cancelled first.
	 */
	public void responseFromUpdateStateRequest(SoapPrimitive updateStateResponse){
		  
		  if(updateStateResponse == null) {
			  addStatusBtn.setEnabled(true);
			  loading.cancel();
			  Toast.makeText(getApplicationContext(),
		        		getResources().getString(R.string.status_server_error),
		        		Toast.LENGTH_LONG).show();
		  }else {
		  	  addStatusBtn.setEnabled(true);
		      loading.cancel();
		      
		      int updateStateResult = Integer.parseInt(updateStateResponse.toString());
		    
				if(updateStateResult != -1){
				
					Toast.makeText(getApplicationContext(),
			        		getResources().getString(R.string.status_edit_success) + " " + eStatus.getStatusName().toString(),
			        		Toast.LENGTH_LONG).show();
		        		
	        		// The launching intent is returned unchanged as the result data, together with
	        		// RESULT_OK.
	        		Intent i =  getIntent();
	        		setResult(RESULT_OK, i);
	        		
	        		Log.d("Status Chooser", "status updated");
	        		
	        		finish();
	        		
	        		// finish() does not pause the activity at once, so setting the flag afterwards
	        		// still happens before onPause runs.
	        		backPressed = true;
		        		        		
				 } else {
		        	Toast.makeText(getApplicationContext(),
		        		getResources().getString(R.string.status_edit_failed) + " " + eStatus.getStatusName().toString(),
		        		Toast.LENGTH_LONG).show();
				 }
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
		Log.d(THIS_FILE, "OnResume");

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
	protected void onPause() {
		// Skipped when the activity is closing itself or when a call is in progress. Otherwise the
		// app is marked as not in the foreground, the transition timer is started on the shared
		// application object (created through createSingletoon when mShareAppContact is null),
		// and, when push is supported, a register-stop broadcast is sent.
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
			
		// Reset so that a later pause, such as the screen turning off, is treated as going to the
		// background.
		backPressed = false;		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	// Up is routed through onBackPressed so it also sets backPressed.
		    	this.onBackPressed();
		    return true;
		    default:
		    return super.onOptionsItemSelected(item);
	    }
	}

}
