/*
 * Runs the login screen of the SIP client: it either logs in again at once with stored credentials
 * or shows a username and password form, then sends a SOAP login request and handles the reply.
 * onCreate first overlays saved server settings onto Config, then picks a branch from the
 * "has_been_quit" flag and the stored credentials. The reply comes back through
 * responseFromLoginRequest or responseFromRefreshLoginRequest, which parse the reply text into
 * default SharedPreferences, create or update the SIP account row in DBAdapter, and open the home
 * screen. Every failure path sets "has_been_quit" and restarts this activity, so the new instance
 * shows the form instead of logging in again.
 */
package pt.collab.onepbx.mobileextensions.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMMessaging;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.config.activityview.ConfigViewDialogActivity;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.PreferencesProviderWrapper;
import pt.collab.onepbx.mobileextensions.ws.AsyncLoginRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncRefreshLoginRequest;

public class LogInScreen extends Activity
{
	/**
	 * we use for the password encryption
	 */
	public static final String NUBITALK = "nubitalk";

	/**
	 * Static application context. It is set only when the form is shown, so it stays null after an
	 * automatic login in a fresh process.
	 */
	public static Context applicationContext;
	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;
	private TextWatcher trigger;
	public static final String PREFS_NAME = "MyPrefsFile";
	private ImageButton configOption_imageButton;
	private DBAdapter database;
	/**
	 * True when the form is shown. It decides whether responseFromLoginRequest saves the typed
	 * credentials and whether preferencesParser replaces the stored SIP account.
	 */
	private boolean initialLogin;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Row id of the SIP account inserted on first login. It is also saved as "accountID" in the
	 * default preferences, where responseFromRefreshLoginRequest reads it back.
	 */
	long accountID;
	/**
	 * Shared static flag that onCreate resets to false. It is set to true before this screen
	 * finishes to open another screen or restart itself, so onDestroy then keeps the GCM
	 * registration.
	 */
	public static boolean isLogginStep = false;
	/**
	 * Filled by preferencesParser only in Varejo builds, from the reply's MobileNumbers and
	 * FixedNumbers; both lists are passed as extras to HomeVarejo.
	 */
	private ArrayList<String> mobileNumbers;
	private ArrayList<String> fixedNumbers;

	/**
	 * Codes that indicate a result of a login attempt
	 */
	private static final int LOGIN_OK = 0;
	/**
	 * Result codes that preferencesParser returns and responseFromLoginRequest switches on.
	 */
	private static final int LOGIN_ERROR = 1;
	private static final int LOGIN_RELOAD = 2;
	private static final int LOGIN_CREDENTIAL_FAILED = 3;

	/**
	 * Callback notified when the login succeeds
	 */
	public static OnLoginResult onLoginResult;

	/**
	 * Receives the typed username after LOGIN_OK. It is called only when the form was shown,
	 * because etUsername is null on the automatic login path.
	 */
	public interface OnLoginResult
	{
		void onLoginResultSuccess(String loggedUserId);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// When the activity goes away without moving on to another screen, the GCM registration is
		// dropped. C2DM only logs an error here.
		if(!isLogginStep)
		{
			if(Config.pushType.equals("C2DM"))
				Log.e("LoginScreen", "Trying to use C2DM");
			else if(Config.pushType.equals("GCM"))
			{
				GCMMessaging.unregister(getApplicationContext());
				GCMMessaging.clearRegistrationId(getApplicationContext());
			}
		}
		super.onDestroy();
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window flags and requestWindowFeature must be set before setContentView, which is
		// called later in either branch.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isLogginStep = false;
		Mint.initAndStartSession(
        		this,
		        "YOUR_MINT_API_KEY"
        );
	    Mint.enableLogging(true);
	    Mint.enableDebug();
		
		// back up the default config and load the saved one
		changeConfigsSharePreference();
		// tell the SIP service it can be stopped
		Intent it=new Intent(SipManager.ACTION_SIP_CAN_BE_STOPPED);
		// Broadcast sent on every start of this screen, before any login is attempted.
		sendBroadcast(it);
		
		//verify if has been logged out
		prefProviderWrapper=new PreferencesProviderWrapper(this);

		// Set to true by every failure and reload path and set to false after each login attempt.
		// A true value forces the form even when credentials are stored.
		Boolean hasBeenLoggedOut=prefProviderWrapper.getPreferenceBooleanValue("has_been_quit", false);
		
		
		// The private "username" file holds the last username and the password in encrypted form;
		// both must be non-empty for an automatic login.
		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		// credentials are saved and the user did not log out: log in again
		if(!hasBeenLoggedOut && !settings.getString("username", "").equals("") && !settings.getString("password", "").equals(""))
		{
			// Automatic login path: no form fields are created, so etUsername and etPassword stay
			// null here.
			initialLogin=false;
			String decryptedPW="";
			try
			{
				// If decryption throws, decryptedPW stays empty and the request is sent with an
				// empty password.
				decryptedPW = Encryptor.decrypt(NUBITALK, settings.getString("password", ""));
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			setContentView(R.layout.login_view_logged);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.login_logged_id);
			// The background drawable is looked up by name at run time instead of through a
			// generated R constant.
			int resId = getResources().getIdentifier("login_logged", "drawable", getPackageName());
			layout.setBackgroundResource(resId);
			String nameRequestLogin = "LoginUser";
			// With the IM feature on, the capability-aware request name is used;
			// Config.capabilities is passed as the third argument in both cases.
			if(Config.featureIM)
				nameRequestLogin = "LoginUserWithCaps";
			// Varejo builds send "RefreshLogin" through AsyncRefreshLoginRequest instead of the
			// normal login request.
			if(Config.isVarejo)
			{
				// Login if i m already logged in
				new AsyncRefreshLoginRequest(this, "RefreshLogin").execute(settings.getString("username", ""), decryptedPW, true);

			} else		
			{
			// Login if i m already logged in
			new AsyncLoginRequest(this, nameRequestLogin, true).execute(settings.getString("username", ""), decryptedPW, Config.capabilities);
			}
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",false);
		}
		else
		{

			// Form path: shown on first use, after logout or after any failed or reloaded attempt.
			initialLogin=true;
			setContentView(R.layout.login_view);
			applicationContext = getApplicationContext();

			// Stores the current endpoints in the default preferences. PROXY_SERVER, as
			// "proxy:port", is read later when the account's proxy URI is built.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("WS_SERVER", Config.webService);
			editor.putString("WSGSM_SERVER", Config.webServiceGSM);
			editor.putString("webserviceim", Config.webServiceIM);
			editor.putString("PROXY_SERVER", Config.proxy + ":" + Config.port);
			editor.commit();

			etUsername = (EditText) findViewById(R.id.username);
			etPassword = (EditText) findViewById(R.id.password);
			etPassword.setTransformationMethod(new PasswordTransformationMethod());
			btnLogin = (Button) findViewById(R.id.login);
			etPassword.setTransformationMethod(new PasswordTransformationMethod());
			configOption_imageButton = (ImageButton) findViewById(R.id.optionConfiguration_imageButton);
			 // Either flag being false hides the settings button; it is shown only when both are
			 // true.
			 if(!Config.showSettings)
			 {
			 configOption_imageButton.setVisibility(View.INVISIBLE);
			 }
			if(!Config.showConfiguration)
			{
				configOption_imageButton.setVisibility(View.INVISIBLE);
			}
			// set the username with last used
			etUsername.setText(settings.getString("username", ""));
			// set the password
			try
			{
				// Fills in the stored password; if decryption fails the field stays empty.
				etPassword.setText(Encryptor.decrypt(NUBITALK, settings.getString("password", "")));
			} catch(Exception e2)
			{
				e2.printStackTrace();
			}

			// enable the login button only when a field is filled in
			if(etUsername != null && etPassword != null)
				btnLogin.setEnabled(etUsername.getText().toString().equals("") && etPassword.getText().toString().equals("") ? false : true);
			trigger = new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Both checks run on every keystroke; exactly one of them matches, so the
					// button state follows the current field contents.
					if(!etUsername.getText().toString().equals("") && !etPassword.getText().toString().equals(""))
					{
						btnLogin.setEnabled(true);
					}
					if(etUsername.getText().toString().equals("") || etPassword.getText().toString().equals(""))
					{
						btnLogin.setEnabled(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void afterTextChanged(Editable s)
				{
				}
			};

			etUsername.addTextChangedListener(trigger);
			etPassword.addTextChangedListener(trigger);
			TextView.OnEditorActionListener enterKeyFilterUN = new TextView.OnEditorActionListener()
			{

				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Any editor action on the username moves focus to the password and consumes
					// the event.
					etPassword.requestFocus();
					return true;
				}
			};

			etUsername.setOnEditorActionListener(enterKeyFilterUN);

			TextView.OnEditorActionListener enterKeyFilterPW = new TextView.OnEditorActionListener()
			{

				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.commit();
					String nameRequestLogin = "LoginUser";
					if(Config.featureIM)
						nameRequestLogin = "LoginUserWithCaps";
					// The keyboard action sends the login only while the button is enabled.
					// Otherwise it moves focus to an empty username. Returning false lets the
					// default action handling go on.
					if(btnLogin.isEnabled())
					{
						new AsyncLoginRequest(LogInScreen.this, nameRequestLogin, true).execute(etUsername.getText().toString(), etPassword.getText()
								.toString(), Config.capabilities);
						prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",false);
					} else if(etUsername.getText().toString().equals(""))
						etUsername.requestFocus();
					return false;
				}
			};

			etPassword.setOnEditorActionListener(enterKeyFilterPW);

			btnLogin.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{

					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
					
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.commit();
					String nameRequestLogin = "LoginUser";
					if(Config.featureIM)
						nameRequestLogin = "LoginUserWithCaps";
					// A click always sends the current field texts; the button is clickable only
					// while enabled.
					new AsyncLoginRequest(LogInScreen.this, nameRequestLogin, true).execute(etUsername.getText().toString(), etPassword.getText().toString(), Config.capabilities);
					prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",false);
				}
			});

			// open config View
			 configOption_imageButton.setOnClickListener(new View.OnClickListener()
			 {
			 @Override
			 public void onClick(View v)
			 {
			 Intent intent = new Intent(getApplicationContext(), ConfigViewDialogActivity.class);
			LogInScreen.this.startActivity(intent);
			 // Marks the step so that, if this activity is destroyed while the settings screen is
			 // open, onDestroy keeps the push registration.
			 isLogginStep=true;
			 }
			 });
			 
		}
		 
	}

	/**
	 * Backs up the built-in endpoints only while backupdaProxy is null or empty, so later calls
	 * keep the first defaults. It then replaces the live Config values with any saved preference
	 * values, keeping the current value for each missing key.
	 */
	private void changeConfigsSharePreference()
	{
		 if(Config.backupdaProxy==null || Config.backupdaProxy.isEmpty()){
		Config.backupWebServiceGSM=new String(Config.webServiceGSM);
		Config.backupdaProxy=new String(Config.proxy) ; 
		Config.backupPort=new String(Config.port);
		Config.backupwebService=new String(Config.webService);
		Config.backupTransport=new String(Config.transport);
		Config.webServiceIM=new String(Config.webServiceIM);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(preferences!=null){
			// Keys read here ("proxy", "port", "transport", "webserviceurl", "webservicegsm",
			// "webserviceim") hold the user's server overrides.
			Config.proxy=preferences.getString("proxy", Config.proxy);
            Config.port=preferences.getString("port", Config.port);
            Config.transport=preferences.getString("transport", Config.transport) ;
            Config.webService=preferences.getString("webserviceurl", Config.webService);
            Config.webServiceGSM=preferences.getString("webservicegsm", Config.webServiceGSM);
			Config.webServiceIM=preferences.getString("webserviceim", Config.webServiceIM);
		} 
		
	}

	public boolean isOnline()
	{
		// Online means there is an active network that is connected; no active network counts as
		// offline.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * A null reply shows "no connection" when offline and the generic failure when online. A
	 * ConnectionException reply shows "no connection" or "timeout" in the same way.
	 */
	private void showAlert(SoapObject soap)
	{
		final AlertDialog alertBox = new AlertDialog.Builder(LogInScreen.this).create();
		alertBox.setTitle(R.string.login_error_title);
		if(soap == null)
		{
			if(!isOnline())
				alertBox.setMessage(getResources().getString(R.string.login_failed_no_connection));
			else alertBox.setMessage(getResources().getString(R.string.login_failed));
		} else if(soap.getName().equals("ConnectionException")){
			
			if(!isOnline())
				alertBox.setMessage(getResources().getString(R.string.login_failed_no_connection));
			else{
				alertBox.setMessage(getResources().getString(R.string.login_failed_timeout));
				
				}
		}
		
		alertBox.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				alertBox.dismiss();
				// Sets the flag so the restarted screen shows the form. The zero transitions and
				// NO_ANIMATION make the finish-and-restart invisible, and isLogginStep keeps
				// onDestroy from dropping the push registration.
				prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",true);
				
				Intent intent = new Intent(getApplicationContext(), LogInScreen.class);
				LogInScreen.this.overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				LogInScreen.this.finish();
				LogInScreen.this.overridePendingTransition(0, 0);
				LogInScreen.this.startActivity(intent);
				isLogginStep=true;
			}
		});
		alertBox.setIcon(android.R.drawable.ic_dialog_alert);
		alertBox.show();
	}

	/**
	 * Handles the Varejo refresh reply. It updates the account whose id was saved as "accountID"
	 * (default -2), and it needs both a reply and that stored account. If either is missing, it
	 * closes the database and restarts into the form.
	 */
	public void responseFromRefreshLoginRequest(SoapObject soap)
	{
		SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long accID = userSettings.getLong("accountID", -2);
		database = new DBAdapter(LogInScreen.this);
		database.open();
		SipProfile account = database.getAccount(accID);
		if(soap != null && account!=null)
		{
			String input = soap.toString();
			int userId;
			String username;
			String name;
			int statusCode;
			String statusName;
			boolean showName;
			String contactNumber;
			String shortNumber;
			String sipUsername;
			String sipPassword;
			String domain;
			int extensionId;
			int siteId;
			boolean featureIM;
			boolean IMEnabled;
			SharedPreferences.Editor editor = userSettings.edit();
			// Each value is the text between "Key=" and the next ';' in the reply's toString. For
			// example, "UserID=42; ..." gives the substring from indexOf("UserID=")+7 up to the
			// ';', that is "42".
			userId = Integer.valueOf(input.substring(input.indexOf("UserID=") + 7, input.indexOf(";", input.indexOf("UserID="))));
			username = input.substring(input.indexOf("Username=") + 9, input.indexOf(";", input.indexOf("Username=")));
			name = input.substring(input.indexOf("Name=") + 5, input.indexOf(";", input.indexOf("Name=")));
			statusCode = Integer.valueOf(input.substring(input.indexOf("StatusCode=") + 11, input.indexOf(";", input.indexOf("StatusCode="))));
			statusName = input.substring(input.indexOf("StatusName=") + 11, input.indexOf(";", input.indexOf("StatusName=")));
			showName = Boolean.valueOf(input.substring(input.indexOf("ShowName=") + 9, input.indexOf(";", input.indexOf("ShowName="))));
			contactNumber = input.substring(input.indexOf("ContactNumber=") + 14, input.indexOf(";", input.indexOf("ContactNumber=")));
			shortNumber = input.substring(input.indexOf("ShortNumber=") + 12, input.indexOf(";", input.indexOf("ShortNumber=")));
			sipUsername = input.substring(input.indexOf("SIPUsername=") + 12, input.indexOf(";", input.indexOf("SIPUsername=")));
			sipPassword = input.substring(input.indexOf("SIPPassword=") + 12, input.indexOf(";", input.indexOf("SIPPassword=")));
			domain = input.substring(input.indexOf("Domain=") + 7, input.indexOf(";", input.indexOf("Domain=")));
			extensionId = Integer.valueOf(input.substring(input.indexOf("ExtensionID=") + 12, input.indexOf(";", input.indexOf("ExtensionID="))));
			siteId = Integer.valueOf(input.substring(input.indexOf("SiteID=") + 7, input.indexOf(";", input.indexOf("SiteID="))));
			featureIM = Config.featureIM;
			IMEnabled = Boolean.valueOf(input.substring(input.indexOf("IMEnabled=") + 10, input.indexOf(";", input.indexOf("IMEnabled="))));

			editor.putInt("UserID", userId);
			editor.putString("Username", username);
			editor.putString("Name", name);
			editor.putInt("StatusCode", statusCode);
			editor.putString("StatusName", statusName);
			editor.putBoolean("ShowName", showName);
			editor.putString("ContactNumber", contactNumber);
			editor.putString("ShortNumber", shortNumber);
			editor.putString("SIPUsername", sipUsername);
			editor.putString("SIPPassword", sipPassword);
			editor.putString("Domain", domain);
			editor.putInt("ExtensionID", extensionId);
			editor.putInt("SiteID", siteId);
			editor.putBoolean("IMEnabled", IMEnabled);
			// A refresh always resets QualityVoice to false; preferencesParser does not write this
			// key.
			editor.putBoolean("QualityVoice", false);
			editor.commit();

				// The stored account is rebuilt from the values just committed. With ShortNumber
				// "201" and Domain "host:5060", acc_id becomes "201 <sip:201@host>" and reg_uri
				// becomes "sip:host:5060".
				account.display_name = userSettings.getString("Name", name);
				String[] serverParts = userSettings.getString("Domain", domain).split(":");
				account.acc_id = userSettings.getString("ShortNumber", shortNumber) + " <sip:" + Uri.encode(userSettings.getString("ShortNumber", shortNumber)) + "@"
						+ serverParts[0].trim() + ">";
				account.reg_uri = "sip:" + userSettings.getString("Domain", domain);
				account.realm = "*";
				account.username = userSettings.getString("SIPUsername", sipUsername);
				account.data = userSettings.getString("SIPPassword", sipPassword);
				account.scheme = "Digest";
				account.datatype = 0;
				account.transport = Config.getTransportTypeID();
				// The single proxy is "sip:" plus the stored PROXY_SERVER (proxy:port) plus
				// ";transport=" and the current Config.transport name.
				account.proxies = new String[]{"sip:" + userSettings.getString("PROXY_SERVER", "") + ";transport=" + Config.transport};
				database.updateAccount(account);
			database.close();
		}else{
			database.close();
			
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",true);
		
			Intent intent = new Intent(getApplicationContext(), LogInScreen.class);
			LogInScreen.this.overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			LogInScreen.this.finish();
			LogInScreen.this.overridePendingTransition(0, 0);
			LogInScreen.this.startActivity(intent);
			isLogginStep=true;
			return;
		}
		// After a successful refresh, HomeVarejo is opened, the ServiceManager service is started
		// and this screen finishes.
		Intent intent = new Intent(getApplicationContext(), HomeVarejo.class);
		isLogginStep = true;
		startActivityForResult(intent, 0);
		startService(new Intent(this, ServiceManager.class));
		finish();
	}

	/**
	 * Handles the normal login reply. It saves the typed credentials on the form path, then turns
	 * the reply into one of the four result codes through preferencesParser and acts on it.
	 */
	public void responseFromLoginRequest(SoapObject soap)
	{

		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = settings.edit();
		String encryptedPW = "";

		// Only the form path saves credentials; the password is encrypted with NUBITALK as key and
		// stored as empty if encryption throws.
		if(initialLogin)
		{

			prefEdit.putString("username", etUsername.getText().toString());
			try
			{
				encryptedPW = Encryptor.encrypt(NUBITALK, etPassword.getText().toString());
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			prefEdit.putString("password", encryptedPW);
			prefEdit.commit();

		}

		// A null reply or a ConnectionException reply skips parsing and goes to showAlert.
		if(soap != null && !soap.getName().equals("ConnectionException"))
		{
			Intent intent;
			if(Config.isVarejo)
				intent = new Intent(getApplicationContext(), HomeVarejo.class);
				
			else
				intent = new Intent(getApplicationContext(), SipHome.class);
			// The home screen receives "FromLogin" = true on every successful path.
			intent.putExtra("FromLogin", true);
			
			int parseResult = preferencesParser(soap);
			// Credential failure reuses showAlert(null), which gives the generic failure message
			// when online and then restarts into the form.
			if(parseResult == LOGIN_CREDENTIAL_FAILED)
			{
				showAlert(null);
				
				
			}
				if(parseResult == LOGIN_OK)
				{
					if(Config.isVarejo)
					{
						Bundle b = new Bundle();
						b.putStringArrayList("extra_fixed_number", fixedNumbers);
						b.putStringArrayList("extra_mobile_number", mobileNumbers);
						intent.putExtras(b);
					}
					// The callback runs before the home screen starts and only on the form path.
					if(onLoginResult != null && etUsername != null)
					{
						onLoginResult.onLoginResultSuccess(etUsername.getText().toString());
					}
					// The order matters: the flag is set before finish so onDestroy keeps the push
					// registration, and ServiceManager is started alongside the home screen.
					isLogginStep = true;
					startActivityForResult(intent, 0);
					startService(new Intent(this, ServiceManager.class));

					finish();
				} else if(parseResult == LOGIN_ERROR)
				{
					// LOGIN_ERROR shows the "no mobile user" message; closing it restarts this
					// screen in form mode.
					final AlertDialog alertBox = new AlertDialog.Builder(LogInScreen.this).create();
					alertBox.setTitle(R.string.login_error_title);
					alertBox.setMessage(getResources().getString(R.string.login_failed_no_mobile_user));
					alertBox.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertBox.dismiss();
							
							prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",true);
							
							Intent intent = new Intent(getApplicationContext(), LogInScreen.class);
							LogInScreen.this.overridePendingTransition(0, 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							LogInScreen.this.finish();
							LogInScreen.this.overridePendingTransition(0, 0);
							LogInScreen.this.startActivity(intent);
							isLogginStep=true;
						}
					});
					alertBox.setIcon(android.R.drawable.ic_dialog_alert);
					alertBox.show();
				}else if(parseResult==LOGIN_RELOAD){
					// A reload restarts into the form at once, with no dialog.
					prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",true);
					Intent intentReload = new Intent(getApplicationContext(), LogInScreen.class);
					LogInScreen.this.overridePendingTransition(0, 0);
					intentReload.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					LogInScreen.this.finish();
					LogInScreen.this.overridePendingTransition(0, 0);
					LogInScreen.this.startActivity(intentReload);
					isLogginStep=true;
				}
		} else
		{
			// Here soap is null or a ConnectionException, which are the two cases showAlert sets a
			// message for.
			showAlert(soap);
		}

	}

	/**
	 * Parses the flat reply text and decides the result in a fixed order: reload in Varejo
	 * auto-login, then collecting the number lists, then credential failure, then a TypeID check.
	 * Only non-Varejo builds then save the values and, on first login, replace the stored SIP
	 * account.
	 */
	private int preferencesParser(SoapObject soap)
	{
		int userId;
		String username;
		String name;
		int statusCode;
		String statusName;
		boolean showName;
		String contactNumber;
		String shortNumber;
		String sipUsername;
		String sipPassword;
		String domain;
		int extensionId;
		int siteId;
		int typeId;
		boolean featureIM;
		boolean IMEnabled;
		String IMEnabledString;
		// All fields except the number lists are read from this string form of the reply, so each
		// "Key=" must appear and its value must end with ';'.
		String input = soap.toString();
		SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = userSettings.edit();
		userId = Integer.valueOf(input.substring(input.indexOf("UserID=") + 7, input.indexOf(";", input.indexOf("UserID="))));
		username = input.substring(input.indexOf("Username=") + 9, input.indexOf(";", input.indexOf("Username=")));
		name = input.substring(input.indexOf("Name=") + 5, input.indexOf(";", input.indexOf("Name=")));
		statusCode = Integer.valueOf(input.substring(input.indexOf("StatusCode=") + 11, input.indexOf(";", input.indexOf("StatusCode="))));
		statusName = input.substring(input.indexOf("StatusName=") + 11, input.indexOf(";", input.indexOf("StatusName=")));
		showName = Boolean.valueOf(input.substring(input.indexOf("ShowName=") + 9, input.indexOf(";", input.indexOf("ShowName="))));
		contactNumber = input.substring(input.indexOf("ContactNumber=") + 14, input.indexOf(";", input.indexOf("ContactNumber=")));
		shortNumber = input.substring(input.indexOf("ShortNumber=") + 12, input.indexOf(";", input.indexOf("ShortNumber=")));
		sipUsername = input.substring(input.indexOf("SIPUsername=") + 12, input.indexOf(";", input.indexOf("SIPUsername=")));
		sipPassword = input.substring(input.indexOf("SIPPassword=") + 12, input.indexOf(";", input.indexOf("SIPPassword=")));
		domain = input.substring(input.indexOf("Domain=") + 7, input.indexOf(";", input.indexOf("Domain=")));
		extensionId = Integer.valueOf(input.substring(input.indexOf("ExtensionID=") + 12, input.indexOf(";", input.indexOf("ExtensionID="))));
		siteId = Integer.valueOf(input.substring(input.indexOf("SiteID=") + 7, input.indexOf(";", input.indexOf("SiteID="))));
		// TypeID is optional; if it is missing the default 9 is used, which passes the check
		// below.
		if(input.indexOf("TypeID=") != -1)
		{
			typeId = Integer.valueOf(input.substring(input.indexOf("TypeID=") + 7, input.indexOf(";", input.indexOf("TypeID="))));
		} else
		{
			typeId = 9;
		}
		featureIM = Config.featureIM;
		IMEnabledString = input.substring(input.indexOf("IMEnabled=") + 10, input.indexOf(";", input.indexOf("IMEnabled=")));
		IMEnabled = Boolean.valueOf(IMEnabledString);

		if(Config.isVarejo)
		{
			// In Varejo builds, an automatic login whose reply contains both number lists is sent
			// back to the form so the user goes through a full login.
			if(!initialLogin && input.indexOf("FixedNumbers=") != -1 && input.indexOf("MobileNumbers=") != -1)
			{
				return LOGIN_RELOAD;
			}
			
		}

		if(Config.isVarejo)
		{
			// The lists are loaded on the form path, or when the stored "FixedNumber" preference
			// is empty. Each list is a nested SoapObject whose children are read as strings by
			// index.
			if(input.indexOf("FixedNumbers=") != -1 && input.indexOf("MobileNumbers=") != -1 && (initialLogin || userSettings.getString("FixedNumber", "").equals("")))
			{
				SoapObject fixedNumbers = (SoapObject) soap.getPropertySafely("FixedNumbers");
				SoapObject mobileNumbers = (SoapObject) soap.getPropertySafely("MobileNumbers");

				this.fixedNumbers = new ArrayList<String>();
				this.mobileNumbers = new ArrayList<String>();
				for(int i = 0; i < fixedNumbers.getPropertyCount(); i++)
					this.fixedNumbers.add(fixedNumbers.getPropertyAsString(i));
				for(int i = 0; i < mobileNumbers.getPropertyCount(); i++)
					this.mobileNumbers.add(mobileNumbers.getPropertyAsString(i));
			}

			// A user id of 0 with no fixed numbers collected counts as failed credentials.
			if(userId == 0 && (this.fixedNumbers == null || this.fixedNumbers.size() == 0))
				return LOGIN_CREDENTIAL_FAILED;
		}

		// Any TypeID other than 9 is rejected with LOGIN_ERROR before anything is saved.
		if(typeId != 9)
			return LOGIN_ERROR;

		if(!Config.isVarejo)
		{
			// Same key names as responseFromRefreshLoginRequest, so both paths feed the same
			// preferences.
			editor.putInt("UserID", userId);
			editor.putString("Username", username);
			editor.putString("Name", name);
			editor.putInt("StatusCode", statusCode);
			editor.putString("StatusName", statusName);
			editor.putBoolean("ShowName", showName);
			editor.putString("ContactNumber", contactNumber);
			editor.putString("ShortNumber", shortNumber);
			editor.putString("SIPUsername", sipUsername);
			editor.putString("SIPPassword", sipPassword);
			editor.putString("Domain", domain);
			editor.putInt("ExtensionID", extensionId);
			editor.putInt("SiteID", siteId);
			editor.putBoolean("IMEnabled", IMEnabled);
			editor.commit();

			// On first login every stored account is deleted, and the profile returned for id -1
			// is filled and inserted. Its new row id is kept in accountID and saved under
			// "accountID". On later logins the preferences are updated but the account row is left
			// as it is.
			if(initialLogin)
			{
				database = new DBAdapter(LogInScreen.this);
				database.open();
				database.removeAllAccounts();
				SipProfile account = database.getAccount(-1);
				account.display_name = userSettings.getString("Name", name);
				String[] serverParts = userSettings.getString("Domain", domain).split(":");
				account.acc_id = userSettings.getString("ShortNumber", shortNumber) + " <sip:" + Uri.encode(userSettings.getString("ShortNumber", shortNumber)) + "@"
						+ serverParts[0].trim() + ">";
				account.reg_uri = "sip:" + userSettings.getString("Domain", domain);
				account.realm = "*";
				account.username = userSettings.getString("SIPUsername", sipUsername);
				account.data = userSettings.getString("SIPPassword", sipPassword);
				account.scheme = "Digest";
				account.datatype = 0;
				account.transport = Config.getTransportTypeID();
				account.proxies = new String[]{"sip:" + userSettings.getString("PROXY_SERVER", "") + ";transport=" + Config.transport};
				account.id = (int) database.insertAccount(account);
				accountID = account.id;
				editor.putLong("accountID", accountID);
				editor.commit();
				database.close();
			}
		}

		// Varejo builds reach this point without saving any parsed field here.
		return LOGIN_OK;
	}
	
	

}
