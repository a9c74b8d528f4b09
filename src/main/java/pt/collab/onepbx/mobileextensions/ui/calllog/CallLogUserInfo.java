/*
 * Shows the call history for one contact: a header with the contact's name and number, and a list
 * of past calls; tapping the header calls the contact back. The contact comes from a static field
 * of CallLogsList and the calls from the intent's "callLogItemList" extra. The first call's
 * address both fills the header and is the number dialled. Calls are placed only through a binding
 * to NubitalkService, made on resume and dropped on pause. A backPressed flag, set in
 * onBackPressed and read in onPause, tells leaving by back apart from going to the background,
 * which clears the foreground flags and starts a timer.
 */
package pt.collab.onepbx.mobileextensions.ui.calllog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.ISipService;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.models.CallLogItem;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;

public class CallLogUserInfo extends SherlockActivity {
	
	
	private static final String THIS_FILE = "CALLLOG USER INFO";
	
	private Item user;
	
	private ArrayList<CallLogItem> callLogList;
	private TextView contactName;
	private TextView contactNumber;
	private TextView callType;
	private TextView callDate;
	private TextView callDuration;
	private ImageView callTypeImage;
	private RelativeLayout callLine;
	private ListView callLogItemList;
	
	/**
	 * Account used for calls, read from the "accountID" preference in initView. The stored long is
	 * cast to int, and it is -1 when the preference is absent.
	 */
	private static int ACCOUNT_ID;
	
	private boolean backPressed = false;
	
	public static String DATE_FORMAT = "HH:mm, EEEE, dd MMMM yyyy";
	public static String DURATION_FORMAT = "mm 'mins' ss 'secs'";
	
	private ISipService service;
	/**
	 * Non-null while a bind is held. onResume binds only when this is null, and onPause resets it
	 * after unbinding, so every resume can bind again.
	 */
	private Intent sipService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = CallLogsList.clickedUser;
		// initView reads index 0 of this list, so the extra must hold at least one call.
		callLogList = getIntent().getParcelableArrayListExtra("callLogItemList");
		
		ContactHelper.getInstance().getCallLogs(this);
		
		this.setContentView(R.layout.calllog_user_info);
		
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.banner_top_icon);
		this.getSupportActionBar().setTitle(R.string.recent_tab);
					
		initView();
	}
	
	private void initView(){
		ACCOUNT_ID = (int) PreferenceManager.getDefaultSharedPreferences(this)
				.getLong("accountID", -1);
		
		contactName = (TextView) findViewById(R.id.call_log_call_name);
		contactNumber = (TextView) findViewById(R.id.call_log_call_number);
		callLine = (RelativeLayout) findViewById(R.id.call_log_call);
		callLogItemList = (ListView) findViewById(R.id.call_log_all_list);
		
		
		// This heading is replaced below only when the parsed user part equals the contact's name.
		contactName.setText("Call " + user.getName());
		
		// Splits a SIP URI into display name (group 1) and user part (group 2)
		Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?");
		
		// The matcher must cover the whole string. For "\"Alice\" <sip:1234@host>", group 2 is
		// 1234, and a bare "sip:1234@host" also matches with an empty group 1. If nothing matches,
		// the number view keeps its layout text.
		Matcher m = sipUriSpliter.matcher(callLogList.get(0).getNumber());
		
		if(m.matches()){
			
			String contact = m.group(2);
			String name = user.getName();
			if(contact.equals(name)){
				// Strips Config.numberPrefix when the value starts with it. With prefix P, P1234
				// shows as 1234, and a value shorter than the prefix is shown unchanged.
				contactNumber.setText( (contact.length() >= Config.numberPrefix.length()) &&
	                    contact.substring(0, Config.numberPrefix.length())
	                            .equals(Config.numberPrefix) ? contact
	                    .substring(Config.numberPrefix.length(),
	                            contact.length()) : contact);
				// When the name is just the number, the name line shows the stripped name as well,
				// which drops the "Call " heading.
				contactName.setText( (name.length() >= Config.numberPrefix.length()) &&
	                    name.substring(0, Config.numberPrefix.length())
	                            .equals(Config.numberPrefix) ? name
	                    .substring(Config.numberPrefix.length(),
	                            name.length()) : name);
			}else{
				contactNumber.setText( (contact.length() >= Config.numberPrefix.length()) &&
	                    contact.substring(0, Config.numberPrefix.length())
	                            .equals(Config.numberPrefix) ? contact
	                    .substring(Config.numberPrefix.length(),
	                            contact.length()) : contact);
			}
		}
		
		
		callLogItemList.setAdapter(new CallLogsAdapter(getApplicationContext()));
		callLogItemList.setOnItemClickListener(null);
		
		callLine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dials the first entry's full address as stored, not the stripped number shown in
				// the header.
				placeCall(callLogList.get(0).getNumber());
			}
		});

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes through onBackPressed, so the backPressed flag is set just as it is for the
			// back key.
			onBackPressed();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void placeCall(String phoneNumber) {
		// Nothing happens until onServiceConnected has set service, so a tap that comes before the
		// bind completes does nothing. When the service is not registered, a toast is shown
		// instead of a call.
		if (service != null) {
			if(!NubitalkService.getRegisteredState()) {
				Toast toast = Toast.makeText(
						this, R.string.call_service_not_registered_text, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				String toCall = phoneNumber;

				if (!TextUtils.isEmpty(toCall)) {
					try {
						// A RemoteException from the bound service is only printed as a stack
						// trace.
						service.makeCall(toCall, ACCOUNT_ID, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}
		}
	 }

	
	/**
	 * Lists every call in callLogList in order. The ids are the positions, so they stay stable
	 * only while the list is unchanged.
	 */
	public class CallLogsAdapter extends BaseAdapter {
	 
		private LayoutInflater inflater;
		private int drawableIncoming ;
		private int drawableOutgoing ;
		private int drawableMissed ;
		public CallLogsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
	 
			drawableIncoming = R.drawable.ic_call_incoming_holo_dark;
			drawableOutgoing = R.drawable.ic_call_outgoing_holo_dark;
			drawableMissed = R.drawable.ic_call_missed_holo_dark;
		}
		@Override
	 	public boolean hasStableIds() {
			return true;
		}
	 	
	 	@Override
	 	public int getCount() {
	 		return callLogList.size();
	 	}
	 
	 	@Override
	 	public Object getItem(int position) {
	 		return callLogList.get(position);
	 	}
	 
	 	@Override
	 	public long getItemId(int position) {
	 		return position;
	 	}
	 
	 	@Override
	 	public View getView(int position, View convertView, ViewGroup parent) {
			CallLogItem it = (CallLogItem) getItem(position);
			// A new row is inflated for each call without reusing convertView. The activity's
			// callType, callTypeImage, callDate and callDuration fields end up holding the views
			// of the last row built.
			View v = inflater.inflate(R.layout.calllog_user_info_item, parent, false);
			
			callType = (TextView) v.findViewById(R.id.call_log_info_type);
			callTypeImage = (ImageView) v.findViewById(R.id.call_log_info_type_img);
			callDate = (TextView) v.findViewById(R.id.call_log_info_date);
			callDuration = (TextView) v.findViewById(R.id.call_log_info_duration);
			
			
			// Formatted in the default time zone and locale as hour:minute, weekday, day, month
			// name and year.
			callDate.setText(new SimpleDateFormat(DATE_FORMAT).format(new Date(it.getDate())));
			// The duration is formatted as a time of day in UTC, with hours only from one hour on.
			// For example, 125000 ms shows as "02 mins 05 secs".
			SimpleDateFormat durationFormat = new SimpleDateFormat(it.getDuration() >= DateUtils.HOUR_IN_MILLIS ? "H 'h' " + DURATION_FORMAT : DURATION_FORMAT);
			// UTC keeps the local offset from being added to the duration, which would otherwise
			// shift the hour and, in zones with half-hour offsets, the minutes.
			durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			callDuration.setText(durationFormat.format(new Date(it.getDuration())));
			
			// Any other type keeps the layout's default text and icon.
			switch (it.getType()) {
				case CallLogsList.TYPE_INCOMING:
					callTypeImage.setImageResource(drawableIncoming);
					callType.setText(getString(R.string.call_info_incoming));
					break;
				case CallLogsList.TYPE_OUTGOING:
					callTypeImage.setImageResource(drawableOutgoing);
					callType.setText(getString(R.string.call_info_outgoing));
					break;
				case CallLogsList.TYPE_MISSED:
					callTypeImage.setImageResource(drawableMissed);
					callType.setText(getString(R.string.call_info_missed));
					break;
			}
	 		 
	 		return v;
	 	}

	}
	
	@Override
	protected void onResume() {
		Log.d(THIS_FILE,"OnResume");
		super.onResume();
		if (sipService == null) {
			sipService = new Intent(this, NubitalkService.class);
			bindService(sipService, connection, Context.BIND_AUTO_CREATE);
		}
		// Marks the app as in the foreground for SipHome and HomeVarejo, and stops the transition
		// timer that a backgrounding pause may have started.
		SipHome.onForeground = true;
		HomeVarejo.onForeground = true;
		MyApplication.stopActivityTransitionTimer();
		

		// A register-from-push broadcast is sent on every resume.
		sendBroadcast(new Intent(SipManager.INTENT_REGISTER_FROM_PUSH));
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) { }
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder is wrapped as an ISipService proxy, which placeCall then uses.
			service = ISipService.Stub.asInterface(arg1);
			
		}
		
	};

	
	protected void onPause() {
	    super.onPause();
	    if (sipService != null) {
			unbindService(connection);
			sipService = null;
		}
	     // A pause counts as going to the background only when it was not caused by back and no
	     // call is in progress.
	     if(!backPressed && !NubitalkService.callInProgress()){
	         //The application went to background
	    	 SipHome.onForeground = false;
	    	 HomeVarejo.onForeground = false;
	        // The timer runs on mShareAppContact when it is set, and otherwise on the instance
	        // returned by createSingletoon.
	        if(MyApplication.mShareAppContact == null){
	        	MyApplication.createSingletoon().startActivityTransitionTimer();
	        }else{
	        	MyApplication.mShareAppContact.startActivityTransitionTimer();
	        }
		 	// With push support, a register-stop broadcast is sent while the app is in the
		 	// background.
		 	if(ServiceManager.getSupportPush()){
		 		sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
			}
	     }
	      
	      // The flag is cleared after each pause, so a later pause from home or another app is
	      // treated as backgrounding.
	      backPressed = false;
	}
	 
	@Override
	public void onBackPressed(){
	    //The user pressed back
	    backPressed = true;
	    // The flag is set before super, so the pause that follows finishing sees it.
	    super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
