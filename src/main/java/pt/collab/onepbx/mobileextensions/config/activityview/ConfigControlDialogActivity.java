/*
 * Loads, applies and persists the server connection settings behind the configuration dialog.
 * Reading merges saved preferences with the current Config values. Saving writes the edited values
 * into the Config statics and preferences, updates the stored SIP account's transport and proxy,
 * and passes the transport to PreferencesProviderWrapper. Reset restores the backup fields into
 * Config and saves them the same way.
 */
package pt.collab.onepbx.mobileextensions.config.activityview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import pt.collab.onepbx.mobileextensions.api.SipProfile;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.utils.PreferencesProviderWrapper;

public class ConfigControlDialogActivity {

	Context mContext;

	public ConfigControlDialogActivity(Context context) {
		this.mContext = context;
	}

	// Return all Configuration to show in view component
	public HashMap<String, String> returnExistConfigToviewConfiguration() {

		HashMap<String, String> configExistInApp = new HashMap<String, String>();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Each key falls back to the live Config value, so the map always holds these six keys.
		configExistInApp.put("proxy", preferences.getString("proxy", Config.proxy));
		configExistInApp.put("port", preferences.getString("port", Config.port));
		configExistInApp.put("transport", preferences.getString("transport", Config.transport));
		configExistInApp.put("webserviceurl", preferences.getString("webserviceurl", Config.webService));
		configExistInApp.put("webservicegsm", preferences.getString("webservicegsm", Config.webServiceGSM));
		configExistInApp.put("webserviceim", preferences.getString("webserviceim", Config.webServiceIM));
		return configExistInApp;
	}

	// Save and change all Configurations regist
	public void changeConfigsToConnectionServer(
			HashMap<String, String> configExistInApp) {

		// Callers pass the full map from returnExistConfigToviewConfiguration, so every key is
		// present when it is copied into Config.
		Config.proxy = configExistInApp.get("proxy");
		Config.port = configExistInApp.get("port");
		Config.transport = configExistInApp.get("transport");
		Config.webService = configExistInApp.get("webserviceurl");
		Config.webServiceGSM = configExistInApp.get("webservicegsm");
		Config.webServiceIM = configExistInApp.get("webserviceim");
		saveConfigsinSharePreferences();

	}

	private void saveConfigsinSharePreferences() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("proxy", Config.proxy);
		editor.putString("webserviceim", Config.webServiceIM);
		editor.putString("port", Config.port);
		editor.putString("transport", Config.transport);
		editor.putString("webserviceurl", Config.webService);
		editor.putString("webservicegsm", Config.webServiceGSM);
		
		// Combines host and port, for example "voip-gateway.example:8008". The account proxy below
		// is built from this value.
		editor.putString("PROXY_SERVER", Config.proxy + ":" + Config.port);
		editor.putString("WS_SERVER", Config.webService);
		editor.putString("WSGSM_SERVER", Config.webServiceGSM);

		// The commit has to come before the account update, because that update reads PROXY_SERVER
		// back from the same preferences.
		editor.commit();

		// Obter o ID que fica para todos os servidores
		long accID = preferences.getLong("accountID", -2);

		DBAdapter db = new DBAdapter(mContext);
		db.open();

		// accountID falls back to -2 when unset, and only an existing account is changed. With
		// tls, the account gets transport 3 and proxy
		// "sip:voip-gateway.example:8008;transport=tls".
		if (db.getAccount(accID) != null) {
			SipProfile acc = db.getAccount(accID);

			acc.transport = Config.getTransportTypeID();
			acc.proxies = new String[] { "sip:"
					+ preferences.getString("PROXY_SERVER", "") + ";transport="
					+ Config.transport };
			db.updateAccount(acc);
		}
		db.close();

		PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(
				mContext);

		prefProviderWrapper.changeTransport(Config.transport);

	}

	/**
	 * Restores five settings from the backups; webServiceIM is left as is and saved with its
	 * current value. new String requires each backup field to be non-null.
	 */
	public void resetAllConfigs() {
		Config.webServiceGSM = new String(Config.backupWebServiceGSM);
		Config.proxy = new String(Config.backupdaProxy);
		Config.port = new String(Config.backupPort);
		Config.webService = new String(Config.backupwebService);
		Config.transport = new String(Config.backupTransport);

		saveConfigsinSharePreferences();
	}

}
