/*
 * Shows a static about screen and keeps the app-wide foreground state in step with its own
 * visibility. onResume marks SipHome and HomeVarejo as in the foreground, stops the shared
 * activity transition timer and broadcasts a register-from-push intent. onPause reverses this only
 * when the screen is left by something other than Back and no call is in progress: it starts the
 * timer and, if push is supported, broadcasts a register-stop intent. onBackPressed sets a flag
 * that the next onPause reads and then clears.
 */
package pt.collab.onepbx.mobileextensions.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;

public class About extends Activity {

	/**
	 * Set just before the activity finishes on Back, so the onPause that follows treats the exit
	 * as navigation inside the app rather than going to the background.
	 */
	private boolean backPressed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_options_about);
		
		// Action bar methods exist only from Honeycomb on, so older devices show no up arrow or
		// banner icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.banner_top_icon);
		}
	}


	@Override
	protected void onResume() {
		
		super.onResume();
		SipHome.onForeground = true;
		HomeVarejo.onForeground = true;
		MyApplication.stopActivityTransitionTimer();
		this.sendBroadcast(new Intent(SipManager.INTENT_REGISTER_FROM_PUSH));
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();
		Log.d("Debug", "Unbind");
		
		if (!backPressed && !NubitalkService.callInProgress()) {

			SipHome.onForeground = false;
			HomeVarejo.onForeground = false;
			
			// Uses the shared application instance when one is set, and otherwise obtains it
			// through createSingletoon before starting the timer.
			if (MyApplication.mShareAppContact == null)
				MyApplication.createSingletoon().startActivityTransitionTimer();
			else
				MyApplication.mShareAppContact.startActivityTransitionTimer();
			
			if (ServiceManager.getSupportPush())
				this.sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
		}	
		
		// Cleared on every pause so that a later pause, such as pressing Home, is handled as
		// leaving the app.
		backPressed = false;
	}
	
	
	@Override
	public void onBackPressed() {
		
		backPressed = true;
		
		super.onBackPressed();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		
		switch (item.getItemId()) {
		// The up arrow goes through onBackPressed so that backPressed is set exactly as for the
		// hardware Back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
