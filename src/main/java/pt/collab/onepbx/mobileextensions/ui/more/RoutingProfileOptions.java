/*
 * Lets the user pick where calls are routed when the line is busy, when a call goes unanswered and
 * when a call fails, together with a no-answer timeout, and saves these choices through
 * web-service requests. onCreate fills three spinners from a list of fixed numbers stored in
 * default preferences, with a "none" entry appended, and then starts a load request.
 * responseFromGetRoutingProfilesRequest preselects each spinner and the timeout from the reply.
 * The OK button and the up arrow call updateRoutingProfile, which sends the current selections;
 * responseFromUpdateRoutingProfileRequest reports the result and closes the screen. Both requests
 * take the username and a decrypted password from the private "username" preferences file.
 */
package pt.collab.onepbx.mobileextensions.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.ArrayUtils;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.ws.AsyncGetRoutingProfilesRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncUpdateRoutingProfilesRequest;

public class RoutingProfileOptions extends Activity {

	/**
	 * Set by onBackPressed and read by the next onPause, so closing the screen is not handled as
	 * the app going to the background.
	 */
	private boolean backPressed = false;
	private Spinner busyRouting;
	private Spinner noAnswerRouting;
	private Spinner failRouting;
	private EditText timePicker;
	ArrayList<String> mobileNumbersList;
	ArrayList<String> fixedNumbersList;
	/**
	 * All three adapters wrap the same fixedNumbersList, so clearing or changing that list changes
	 * every spinner at once.
	 */
	ArrayAdapter<String> busyAdapter;
	ArrayAdapter<String> noAnswerAdapter;
	ArrayAdapter<String> failAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_options_routing);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.more_routing_profile);
		}

		SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		fixedNumbersList = ArrayUtils.convertStringToStringArrayList(userSettings.getString("FixedNumbers", ""), "");
		mobileNumbersList = ArrayUtils.convertStringToStringArrayList(userSettings.getString("MobileNumbers", ""), "");
		// The "none" string is appended after the stored numbers, so every spinner has a choice
		// that means no routing, and the load reply can fall back to it.
		fixedNumbersList.add(getString(R.string.number_none));
		mobileNumbersList.add(getString(R.string.number_none));
		busyRouting = (Spinner) findViewById(R.id.busyRouting_spinner);
		noAnswerRouting = (Spinner) findViewById(R.id.noAnswerRouting_spinner);
		failRouting = (Spinner) findViewById(R.id.noServiceRouting_spinner);
		timePicker = (EditText) findViewById(R.id.noAnswerTime_value);
		busyAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, fixedNumbersList);
		noAnswerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,fixedNumbersList);
		failAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fixedNumbersList);
		busyRouting.setAdapter(busyAdapter);
		noAnswerRouting.setAdapter(noAnswerAdapter);
		failRouting.setAdapter(failAdapter);

		noAnswerRouting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The timeout field is enabled only while the no-answer spinner holds a real
				// number; choosing the "none" entry disables it.
				if ( timePicker != null)
				timePicker.setEnabled(!noAnswerRouting.getItemAtPosition(position).toString().equals(getString(R.string.number_none)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		((Button) findViewById(R.id.routing_okButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish runs right after the update request starts, without waiting for its
				// reply.
				updateRoutingProfile();
				finish();

			}
		});

		getRoutingProfiles();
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

			if (MyApplication.mShareAppContact == null)
				MyApplication.createSingletoon().startActivityTransitionTimer();
			else
				MyApplication.mShareAppContact.startActivityTransitionTimer();

			if (ServiceManager.getSupportPush())
				this.sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
		}
		backPressed = false;
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		// Any exception from the default Back handling still ends the activity through finish;
		// this method is also called from updateRoutingProfile and from the reply handler.
		try {
			super.onBackPressed();
		} catch (Exception e) {
			finish();
		}

	}

	private void getRoutingProfiles() {
		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		String decryptedPW = "";
		// If decryption throws, the stack trace is printed and the request goes out with an empty
		// password.
		try {
			decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AsyncGetRoutingProfilesRequest(this, this, "GetRoutingProfiles").execute(settings.getString("username", ""), decryptedPW);
	}

	/**
	 * Handles the load reply; a null reply or one named ConnectionException counts as a failure.
	 * Each routing value is looked up in its adapter. getPosition returns -1 for a number that is
	 * not in the list, and the "none" entry is selected instead: a busy number missing from
	 * FixedNumbers therefore shows as none. A reply with no properties leaves the spinners at
	 * their first entry.
	 */
	public void responseFromGetRoutingProfilesRequest(SoapObject soap) {
		if (soap != null && !soap.getName().equals("ConnectionException")) {
			if (soap.getPropertyCount() > 0) {

				String busy = soap.getPrimitivePropertySafelyAsString("RoutingBusy").toString();
				busyRouting.setSelection(busyAdapter.getPosition(busy) == -1 ? busyAdapter.getPosition(getString(R.string.number_none)) : busyAdapter.getPosition(busy));

				String fail = soap.getPrimitivePropertySafelyAsString("RoutingFail").toString();
				failRouting.setSelection(failAdapter.getPosition(fail) == -1 ? failAdapter.getPosition(getString(R.string.number_none))
						: failAdapter.getPosition(fail));

				String timeout = soap.getPrimitivePropertySafelyAsString("RoutingTimeout").toString();
				noAnswerRouting.setSelection(noAnswerAdapter.getPosition(timeout) == -1 ? noAnswerAdapter.getPosition(getString(R.string.number_none))
						: noAnswerAdapter.getPosition(timeout));

				// Unlike the routing values, TimeoutMilis is read with getPrimitivePropertySafely
				// and shown as returned.
				timePicker.setText(soap.getPrimitivePropertySafely("TimeoutMilis").toString());
			}
		} else {
			// This also removes the "none" entries, so every spinner is left empty; with nothing
			// read, updateRoutingProfile then sends nothing and only closes the screen.
			fixedNumbersList.clear();
			mobileNumbersList.clear();
			busyAdapter.notifyDataSetChanged();
			failAdapter.notifyDataSetChanged();
			noAnswerAdapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.routing_retrieve_error), Toast.LENGTH_LONG).show();
		}
	}

	private void updateRoutingProfile() {
		// The list always holds the "none" entry except after a failed load clears it, so an empty
		// list tells a failed load from a normal one.
		if (fixedNumbersList.isEmpty()) {
			onBackPressed();
			return;
		}
		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		String decryptedPW = "";
		try {
			decryptedPW = Encryptor.decrypt("nubitalk", settings.getString("password", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Arguments go in this order: username, password, busy number, fail number, no-answer
		// number, timeout. A spinner with no selection, or with "none" selected, sends an empty
		// string. An empty timeout field sends the integer 0; otherwise the field text is sent.
		new AsyncUpdateRoutingProfilesRequest(this, this, "UpdateRoutingProfiles").execute(
				settings.getString("username", ""), decryptedPW,
				busyRouting.getSelectedItem() == null ? "" : busyRouting.getSelectedItem().toString().equals(getString(R.string.number_none)) ? "" : busyRouting.getSelectedItem().toString(),
				failRouting.getSelectedItem() == null ? "" : failRouting.getSelectedItem().toString().equals(getString(R.string.number_none)) ? "" : failRouting.getSelectedItem().toString(),
				noAnswerRouting.getSelectedItem() == null ? "" :noAnswerRouting.getSelectedItem().toString().equals(getString(R.string.number_none)) ? "" : noAnswerRouting.getSelectedItem().toString(),
				timePicker.getText().toString().equals("") ? 0: timePicker.getText().toString());
	}

	/**
	 * The reply is parsed as an int, and only -1 counts as a rejected update; any other value
	 * shows the success toast. A null reply or a ConnectionException shows the error toast. In
	 * every case the final onBackPressed closes the screen.
	 */
	public void responseFromUpdateRoutingProfileRequest(SoapPrimitive soap) {
		if (soap != null && !soap.getName().equals("ConnectionException")) {

			int result = Integer.parseInt(soap.toString());
			if (result != -1) {
				onBackPressed();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.routing_edit_success), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.routing_edit_error), Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.routing_edit_error), Toast.LENGTH_LONG).show();

		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection

		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike the OK button, the up arrow does not call finish. The screen closes either
			// inside updateRoutingProfile, when there is nothing to send, or later when the update
			// reply arrives.
			updateRoutingProfile();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
