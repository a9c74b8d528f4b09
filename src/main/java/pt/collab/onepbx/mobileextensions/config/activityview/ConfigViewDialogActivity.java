/*
 * Dialog-style activity for editing the server settings. It fills its fields from
 * ConfigControlDialogActivity's map. Save gathers the edited values into that map, hands it to
 * changeConfigsToConnectionServer and closes the activity. Reset asks for confirmation, restores
 * the backup settings and refills the fields from preferences.
 */
package pt.collab.onepbx.mobileextensions.config.activityview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;

import pt.collab.onepbx.mobileextensions.R;

public class ConfigViewDialogActivity extends Activity {

	EditText webServiceEditText;
	EditText webServiceGSMEditText;
	EditText proxyEditText;
	EditText portEditText;
	EditText webServiceIMEditText;
	Spinner transportSpinner;
	LinearLayout containerConfig_llayout;

	Button saveConfigButton;
	Button resetDataButton;
	ConfigControlDialogActivity configControlDialogActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.configurationapp_dialogview);
		init();

		Rect displayRectangle = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// The minimum width is 90% of the visible frame, so a 720-pixel frame gives 648.
		containerConfig_llayout.setMinimumWidth((int) (displayRectangle
				.width() * 0.9f));

	}

	private void init() {
		webServiceEditText = (EditText) findViewById(R.id.webserviceurl_edittext);
		webServiceGSMEditText = (EditText) findViewById(R.id.webservicegsm_edittext);
		webServiceIMEditText = (EditText) findViewById(R.id.webserviceim_edittext);
		proxyEditText = (EditText) findViewById(R.id.sipproxiip_edittext);
		portEditText = (EditText) findViewById(R.id.port_edittext);
		transportSpinner = (Spinner) findViewById(R.id.transport_spinner);
		saveConfigButton = (Button) findViewById(R.id.saveconfig_button);
		resetDataButton = (Button) findViewById(R.id.resetdata_button);
		containerConfig_llayout = (LinearLayout) findViewById(R.id.containerConfig_llayout);
		// Created before addDataToView, which reads its values through this object.
		configControlDialogActivity = new ConfigControlDialogActivity(this);
		addDataToView();

		saveConfigButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save runs synchronously, so Config and preferences are updated before the
				// toast and finish.
				logicSaveConfiguration();
				Toast.makeText(getApplicationContext(),
						"Finish Configuration Dialog", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		});

		resetDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogQuestionUser();
			}
		});
	}

	// show a AlertDialog to ask if user is really sure of your desision
	protected void showDialogQuestionUser() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// After the reset, the fields are reloaded from preferences so they show the
					// restored values. "No" changes nothing.
					configControlDialogActivity.resetAllConfigs();
					addDataToView();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setMessage("Reset all changes?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

	}

	private void addDataToView() {

		HashMap<String, String> configsHashMap = configControlDialogActivity
				.returnExistConfigToviewConfiguration();

		webServiceEditText.setText(configsHashMap.get("webserviceurl"));
		webServiceGSMEditText.setText(configsHashMap.get("webservicegsm"));
		proxyEditText.setText(configsHashMap.get("proxy"));
		portEditText.setText(configsHashMap.get("port"));
		webServiceIMEditText.setText(configsHashMap.get("webserviceim"));

		String valueTransportConfigString = configsHashMap.get("transport");
		// The spinner cannot take a string, so the stored transport is turned into a position
		// first.
		transportSpinner.setSelection(SelectSpinnerItemByValue(transportSpinner,
				valueTransportConfigString));

	}

	/**
	 * Linear, case-insensitive search over the items' text. A stored "tls" matches an item "TLS".
	 * An unknown or null value returns 0, which selects the first item.
	 */
	private int SelectSpinnerItemByValue(Spinner spnr, String value) {
		for (int position = 0; position < spnr.getAdapter().getCount(); position++) {
			if (spnr.getItemAtPosition(position).toString()
					.equalsIgnoreCase(value)) {
				return position;
			}
		}

		return 0;
	}

	protected void logicSaveConfiguration() {

		// The loaded map is only a container, because all six keys are overwritten below with the
		// text as entered.
		HashMap<String, String> configsHashMap = configControlDialogActivity
				.returnExistConfigToviewConfiguration();

		configsHashMap.put("proxy", proxyEditText.getText().toString());
		configsHashMap.put("port", portEditText.getText().toString());
		// Lower-cased so that Config's transport checks and the ";transport=" proxy suffix
		// receive, for example, "tls" rather than "TLS".
		configsHashMap.put(
				"transport",
				transportSpinner.getSelectedItem().toString().toLowerCase());
		configsHashMap.put("webserviceurl", webServiceEditText.getText()
				.toString());
		configsHashMap.put("webservicegsm", webServiceGSMEditText.getText()
				.toString());
		configsHashMap.put("webserviceim", webServiceIMEditText.getText()
				.toString());
		configControlDialogActivity
				.changeConfigsToConnectionServer(configsHashMap);
	}

}
