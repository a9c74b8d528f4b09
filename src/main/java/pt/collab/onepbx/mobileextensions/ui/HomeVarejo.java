package pt.collab.onepbx.mobileextensions.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.receiver.GCMReceiver;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.account.AccountContactChooser;
import pt.collab.onepbx.mobileextensions.ui.calllog.CallLogsList;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.ui.contacts.PhoneContacts;
import pt.collab.onepbx.mobileextensions.ui.dialpad.DialerFragment;
import pt.collab.onepbx.mobileextensions.ui.support.CustomViewPager;
import pt.collab.onepbx.mobileextensions.utils.ArrayUtils;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.ws.AsyncRefreshLoginRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncUpdateUserPublicNumbersRequest;

/**
 * Home screen of the retail variant (Config.isVarejo): tabs dial pad, contacts (tab 1) and recent
 * calls. After a retail sign-in it lets the user choose the public fixed number
 * (AccountContactChooser), sends it (UpdateUserPublicNumbers), refreshes the user (RefreshLogin),
 * writes the SIP account and starts the SIP service. Its menu adds the routing profile.
 */
public class HomeVarejo extends SherlockFragmentActivity {

	private static final String THIS_FILE = "HomeVarejo";

	private static final int REQUEST_CHOOSE_NUMBER = 1;

	/**
	 * True while a screen of the app is in front (retail variant).
	 */
	public static boolean onForeground = false;
	/**
	 * Static: onCreate reassigns it, so it holds the most recently created HomeVarejo's bar.
	 */
	public static ActionBar ab;

	private CustomViewPager mViewPager;
	private SipHome.TabsAdapter mTabsAdapter;
	// The fixed number sent with UpdateUserPublicNumbers, stored once the server accepts it
	private String chosenFixedNumber;
	// True while the chooser is in front: not going to background
	private boolean choosingNumber = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ab = SipHome.showTabbedHome(this);
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mTabsAdapter = new SipHome.TabsAdapter(this, ab, mViewPager);
		mTabsAdapter.addTab(ab.newTab().setText(R.string.dialpad_tab), DialerFragment.class);
		mTabsAdapter.addTab(ab.newTab().setText(R.string.contacts_tab),
				Config.isModeIndividual ? PhoneContacts.class : Contacts.class);
		mTabsAdapter.addTab(ab.newTab().setText(R.string.recent_tab), CallLogsList.class);
		mViewPager.setOffscreenPageLimit(mTabsAdapter.getCount() - 1);

		ArrayList<String> fixedNumbers = getIntent().getStringArrayListExtra(AccountContactChooser.EXTRA_FIXED_NUMBER);
		ArrayList<String> mobileNumbers = getIntent().getStringArrayListExtra(AccountContactChooser.EXTRA_MOBILE_NUMBER);
		if (savedInstanceState == null && fixedNumbers != null && mobileNumbers != null) {
			// Kept for the routing profile, which lists the user's numbers
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("FixedNumbers", ArrayUtils.convertStringArrayListToString(fixedNumbers, ""));
			editor.putString("MobileNumbers", ArrayUtils.convertStringArrayListToString(mobileNumbers, ""));
			editor.commit();

			Intent chooser = new Intent(this, AccountContactChooser.class);
			chooser.putStringArrayListExtra(AccountContactChooser.EXTRA_FIXED_NUMBER, fixedNumbers);
			chooser.putStringArrayListExtra(AccountContactChooser.EXTRA_MOBILE_NUMBER, mobileNumbers);
			choosingNumber = true;
			startActivityForResult(chooser, REQUEST_CHOOSE_NUMBER);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		onForeground = true;
		SipHome.onForeground = true;
		SipHome.itemClick = false;
		MyApplication.stopActivityTransitionTimer();
		sendBroadcast(new Intent(SipManager.INTENT_REGISTER_FROM_PUSH));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same pattern as SipHome: only leaving the app counts as going to background.
		if (!SipHome.itemClick && !choosingNumber && !NubitalkService.callInProgress()) {
			onForeground = false;
			SipHome.onForeground = false;
			SipHome.startTransitionTimer();
			if (ServiceManager.getSupportPush()) {
				sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
			}
		}
	}

	// Public numbers

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOOSE_NUMBER) {
			choosingNumber = false;
		}
		if (requestCode == REQUEST_CHOOSE_NUMBER && resultCode == RESULT_OK && data != null) {
			chosenFixedNumber = data.getStringExtra(AccountContactChooser.EXTRA_FIXED_NUMBER);
			String mobileNumber = data.getStringExtra(AccountContactChooser.EXTRA_MOBILE_NUMBER);
			SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
			new AsyncUpdateUserPublicNumbersRequest(this, "UpdateUserPublicNumbers").execute(
					settings.getString("username", ""), SipHome.getDecryptedPassword(this),
					chosenFixedNumber == null ? "" : chosenFixedNumber, mobileNumber == null ? "" : mobileNumber);
		}
	}

	/**
	 * Answer of UpdateUserPublicNumbers: the reply, the "ConnectionException" marker or null (a
	 * refusal or any other failure). On success the number is kept and the user is refreshed.
	 */
	public void responseFromUpdateUserPublicNumberRequest(SoapObject response) {
		if (response == null) {
			Toast.makeText(this, R.string.home_numbers_update_error, Toast.LENGTH_LONG).show();
			return;
		}
		if (response.getName().equals("ConnectionException")) {
			Toast.makeText(this, R.string.home_no_connection, Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("FixedNumber", chosenFixedNumber);
		editor.commit();

		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		new AsyncRefreshLoginRequest(this, "RefreshLogin").execute(settings.getString("username", ""),
				SipHome.getDecryptedPassword(this), true);
	}

	/**
	 * Answer of RefreshLogin (null on any failure): stores the user's fields, writes the SIP account
	 * as LogInScreen does, and starts the SIP service.
	 */
	public void responseFromRefreshLoginRequest(SoapObject soap) {
		if (soap == null || !storeUser(soap.toString())) {
			Toast.makeText(this, R.string.home_refresh_error, Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);

		DBAdapter database = new DBAdapter(this);
		database.open();
		SipProfile account = database.getAccount(userSettings.getLong("accountID", -2));
		boolean newAccount = account == null;
		if (newAccount) {
			// The retail sign-in writes no account: the first refresh creates it
			database.removeAllAccounts();
			account = database.getAccount(-1);
		}
		String shortNumber = userSettings.getString("ShortNumber", "");
		String domain = userSettings.getString("Domain", "");
		account.display_name = userSettings.getString("Name", "");
		String[] serverParts = domain.split(":");
		account.acc_id = shortNumber + " <sip:" + Uri.encode(shortNumber) + "@" + serverParts[0].trim() + ">";
		account.reg_uri = "sip:" + domain;
		account.realm = "*";
		account.username = userSettings.getString("SIPUsername", "");
		account.data = userSettings.getString("SIPPassword", "");
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = Config.getTransportTypeID();
		account.proxies = new String[]{"sip:" + userSettings.getString("PROXY_SERVER", "") + ";transport=" + Config.transport};
		if (newAccount) {
			account.id = (int) database.insertAccount(account);
			userSettings.edit().putLong("accountID", account.id).commit();
		} else {
			database.updateAccount(account);
		}
		database.close();

		// Start the SIP service (INTENT_MANAGER_START, as SipHome after sign-in, also asks for the
		// push id a first start needs); NewRegister makes a running one register the updated account.
		startService(new Intent(this, ServiceManager.class));
		sendBroadcast(new Intent(SipManager.INTENT_MANAGER_START));
		Intent register = new Intent(SipManager.INTENT_REGISTER_FROM_PUSH);
		register.putExtra(GCMReceiver.EXTRA_REGISTER, true);
		sendBroadcast(register);
	}

	/**
	 * Reads the user's fields from the reply text ("RefreshLoginResult{UserID=7; Username=…; }")
	 * into the default preferences. False when a field is missing or malformed.
	 */
	private boolean storeUser(String input) {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("UserID", Integer.valueOf(field(input, "UserID")));
			editor.putString("Username", field(input, "Username"));
			editor.putString("Name", field(input, "Name"));
			editor.putInt("StatusCode", Integer.valueOf(field(input, "StatusCode")));
			editor.putString("StatusName", field(input, "StatusName"));
			editor.putBoolean("ShowName", Boolean.valueOf(field(input, "ShowName")));
			editor.putString("ContactNumber", field(input, "ContactNumber"));
			editor.putString("ShortNumber", field(input, "ShortNumber"));
			editor.putString("SIPUsername", field(input, "SIPUsername"));
			editor.putString("SIPPassword", field(input, "SIPPassword"));
			editor.putString("Domain", field(input, "Domain"));
			editor.putInt("ExtensionID", Integer.valueOf(field(input, "ExtensionID")));
			editor.putInt("SiteID", Integer.valueOf(field(input, "SiteID")));
			editor.putBoolean("IMEnabled", Boolean.valueOf(field(input, "IMEnabled")));
			editor.commit();
			return true;
		} catch (RuntimeException e) {
			Log.d(THIS_FILE, "RefreshLogin answer not understood: " + e);
			return false;
		}
	}

	/**
	 * The value of "Key=value;" in the reply text, as LogInScreen reads it; the key must start the
	 * entry, so "Name" does not match "StatusName".
	 */
	static String field(String input, String key) {
		int start = input.indexOf("{" + key + "=");
		if (start == -1) {
			start = input.indexOf(" " + key + "=");
		}
		if (start == -1) {
			throw new IllegalArgumentException("no " + key);
		}
		start += key.length() + 2;
		return input.substring(start, input.indexOf(";", start));
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SipHome.addHomeMenu(menu);
		menu.add(0, SipHome.MENU_ROUTING, 0, R.string.more_routing_profile);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return SipHome.onHomeMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
	}
}
