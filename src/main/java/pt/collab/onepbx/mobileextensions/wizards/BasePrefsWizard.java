/*
 * Loads one SipProfile through DBAdapter in onCreate and fills the account form from it. On Save
 * it copies the form back into that same object and writes it with updateAccount. The database is
 * opened and closed around each read and each write rather than held open. Only the first proxy is
 * shown and edited, and saving replaces the whole proxy list with that one entry or with none.
 */
package pt.collab.onepbx.mobileextensions.wizards;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;

/**
 * Edit screen of a stored SIP account (AccountEdit). Started with the account id as the long extra
 * "id" (the key AccountEditFragment keeps it under); without it, the signed-in user's account
 * ("accountID"). Shows the fields sign-in writes and saves them with DBAdapter.updateAccount.
 */
public class BasePrefsWizard extends Activity {

	private SipProfile account;
	private EditText displayName;
	private EditText username;
	private EditText password;
	private EditText registrar;
	private EditText proxy;
	private Spinner transport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent's "id" wins. Without it, the stored "accountID" is used, and -1 when neither
		// exists; -1 skips the database read, and the screen finishes below.
		long accountId = getIntent().getLongExtra("id",
				PreferenceManager.getDefaultSharedPreferences(this).getLong("accountID", -1));
		if (accountId >= 0) {
			DBAdapter database = new DBAdapter(this);
			database.open();
			account = database.getAccount(accountId);
			database.close();
		}
		if (account == null) {
			// No stored account to edit
			finish();
			return;
		}

		setContentView(R.layout.home_account_edit);
		displayName = (EditText) findViewById(R.id.home_account_display_name);
		username = (EditText) findViewById(R.id.home_account_username);
		password = (EditText) findViewById(R.id.home_account_password);
		registrar = (EditText) findViewById(R.id.home_account_registrar);
		proxy = (EditText) findViewById(R.id.home_account_proxy);
		transport = (Spinner) findViewById(R.id.home_account_transport);

		displayName.setText(account.display_name);
		username.setText(account.username);
		password.setText(account.data);
		registrar.setText(account.reg_uri);
		// A null or empty proxy list shows as an empty field.
		proxy.setText(account.proxies != null && account.proxies.length > 0 ? account.proxies[0] : "");
		// Spinner position = transport id (0 other, 1 UDP, 2 TCP, 3 TLS)
		if (account.transport >= 0 && account.transport < transport.getCount()) {
			// An out-of-range transport leaves the spinner at its default position instead of
			// throwing.
			transport.setSelection(account.transport);
		}

		findViewById(R.id.home_account_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAccount();
			}
		});
	}

	private void saveAccount() {
		// The text fields are trimmed before saving, except the password, which is kept exactly as
		// typed, spaces included.
		account.display_name = displayName.getText().toString().trim();
		account.username = username.getText().toString().trim();
		account.data = password.getText().toString();
		account.reg_uri = registrar.getText().toString().trim();
		String proxyText = proxy.getText().toString().trim();
		// Example: "sip:p:5060" saves as a one-element array, and blank text saves as an empty
		// array, never as null.
		account.proxies = proxyText.length() > 0 ? new String[]{proxyText} : new String[0];
		account.transport = transport.getSelectedItemPosition();

		DBAdapter database = new DBAdapter(this);
		database.open();
		database.updateAccount(account);
		database.close();

		// finish is reached only after updateAccount has returned, and RESULT_OK goes to the
		// caller with it.
		setResult(RESULT_OK);
		finish();
	}
}
