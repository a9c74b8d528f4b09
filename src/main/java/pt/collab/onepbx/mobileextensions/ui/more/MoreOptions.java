/*
 * Shows a fixed three-row menu (FAQ, terms, about), built once in onCreate by fillOptionsList and
 * bound through a SimpleAdapter. Only the about row reacts to a tap, and it opens About.
 * Foreground tracking follows the same onResume/onPause pattern as the About screen. A second
 * flag, itemClick, is set when a row opens another screen, so that this navigation is not taken
 * for the app going to the background.
 */
package pt.collab.onepbx.mobileextensions.ui.more;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;

public class MoreOptions extends ListActivity {

	private boolean backPressed = false;
	/**
	 * Set when a row starts another activity; the following onPause skips the background handling
	 * and then resets the flag.
	 */
	private boolean itemClick = false;
	/**
	 * One map per row, keyed by OPTION_NAME and OPTION_ICON, in display order; it is filled only
	 * once, from onCreate.
	 */
	private ArrayList<HashMap<String, String>> optionsList = new ArrayList<HashMap<String, String>>();
	private static final String OPTION_NAME = "name";
	private static final String OPTION_ICON = "icon";
	
	// Position of the About row in the options list
	private static final int ABOUT_ROW = 2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_options_list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.banner_top_icon);
			getActionBar().setTitle(R.string.app_name_short);
		}
		
		//Initiate the content of the options list
		fillOptionsList();
		
		// Only OPTION_NAME is mapped to a view, so the icon values stored in each row are never
		// displayed by this adapter.
		SimpleAdapter adapter = new SimpleAdapter(this, 
												  optionsList, 
												  R.layout.more_options_item, 
												  new String[] { OPTION_NAME }, 
												  new int[] { R.id.more_options_text });
		
		setListAdapter(adapter);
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

		// Background handling runs only when none of these hold: a Back press, an active call, or
		// a row that just opened another screen.
		if (!backPressed && !NubitalkService.callInProgress() && !itemClick) {

			SipHome.onForeground = false;
			HomeVarejo.onForeground = false;
			
			if (MyApplication.mShareAppContact == null)
				MyApplication.createSingletoon().startActivityTransitionTimer();
			else
				MyApplication.mShareAppContact.startActivityTransitionTimer();
			
			if (ServiceManager.getSupportPush())
				this.sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));

		}	
		
		// Both flags are reset after every pause, so each one applies only to the single pause
		// that follows it.
		backPressed = false;
		itemClick = false;
	}


	@Override
	public void onBackPressed() {
		
		backPressed = true;
		
		super.onBackPressed();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// Rows 0 and 1 (FAQ and terms) fall to the default case and do nothing.
		switch (position) {
			case ABOUT_ROW:
				
				Intent intentAbout = new Intent(this, pt.collab.onepbx.mobileextensions.ui.more.About.class);
				startActivity(intentAbout);
				// This activity's onPause runs only after this click handler returns, so setting
				// the flag after startActivity still takes effect.
				itemClick = true;
				break;
			default:
				break;
		}
	}

	
	/**
	 * Updates the options list in order to show the correct contents inside
	 */
	private void fillOptionsList() {
		
		HashMap<String, String> item;
		
		item = new HashMap<String, String>();
		item.put(OPTION_NAME, getString(R.string.more_faq));
		item.put(OPTION_ICON, "collab_icon");
		optionsList.add(item);

		item = new HashMap<String, String>();
		item.put(OPTION_NAME, getString(R.string.more_terms));
		item.put(OPTION_ICON, "collab_icon");
		optionsList.add(item);

		// Added last so that it lands at ABOUT_ROW.
		item = new HashMap<String, String>();
		item.put(OPTION_NAME, getString(R.string.more_about));
		item.put(OPTION_ICON, "collab_icon");
		optionsList.add(item);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		
		switch (item.getItemId()) {
		// Routed through onBackPressed so the up arrow also sets backPressed.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
