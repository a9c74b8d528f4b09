/*
 * Base screen for one contact's phone numbers that either dials a tapped number through the bound
 * SIP service or, in transfer mode, hands the number back to the activity that opened it. While
 * resumed it stays bound to the service and keeps the app's foreground flags and
 * activity-transition timer up to date. Subclasses set item, call setContentView and then
 * initView, and only after that add rows to phoneNumbers and attach an adapter. A separate path,
 * RequestGSM, sends an asynchronous dial request and shows a progress dialog that a failed
 * response to responseFromGSMDialRequest, or a 60-second timer, dismisses.
 */
package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanmeno.im.Views.ConversationActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapPrimitive;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.ISipService;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PhoneNumberAdapter;
import pt.collab.onepbx.mobileextensions.ws.AsyncGSMDialRequest;

public class ContactInfo extends SherlockActivity {

    /**
     * When true, placeCall returns the number as this activity's result instead of dialing;
     * subclasses set it before initView.
     */
    protected boolean isTransfer = false;
    /**
     * Doubles as the bound flag: it is non-null only between bindService in onResume and
     * unbindService in onPause, so each resume binds once and each pause unbinds once.
     */
    private Intent sipService = null;
    private ProgressDialog progressDialog;
    private Timer progressTimer;
    private boolean backPressed = false;
    /**
     * Contact being shown; when null, initView shows no picture and sets an empty title.
     */
    public Item item;
    protected ListView phoneNumbersListView;
    /**
     * Each row is a String array whose index 1 holds the number dialed on tap; initView replaces
     * the list with an empty one, so rows must be added after it runs.
     */
    protected ArrayList<String[]> phoneNumbers;
    protected PhoneNumberAdapter phoneAdapter;
    protected ImageView contactPic;
    protected AdapterView.OnItemClickListener listener;
    /**
     * Static, so it is shared by every instance and reloaded from the default preferences on each
     * initView.
     */
    private static String DOMAIN;
    /**
     * Only fills service once binding completes; until then service is null and placeCall ignores
     * taps outside transfer mode.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ContactInfo.this.service = ISipService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private ISipService service;
    private static final String THIS_FILE = "ContactInfo";
    private final static int USE_GSM = -2;
    private final static int PHONE_NUMBER = 1;
    private final static int DEFAULT = -3;

    /**
     * Static like DOMAIN; -1 when no account ID is stored.
     */
    private static int ACCOUNT_ID;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.banner_top_icon);
        getSupportActionBar().setTitle(R.string.app_name_short);
    }

    @Override
    protected void onResume() {
        Log.d(THIS_FILE, "OnResume");
        super.onResume();

        // The null check keeps a second resume without a pause from binding twice.
        if (sipService == null) {
            sipService = new Intent(this, NubitalkService.class);
            bindService(sipService, connection, BIND_AUTO_CREATE);
        }
        // Marks the app as in the foreground and stops the transition timer, so returning here
        // does not count as leaving the app.
        SipHome.onForeground = true;
        HomeVarejo.onForeground = true;

        MyApplication.stopActivityTransitionTimer();

        // Sent on every resume, not only on the first one.
        Intent intent = new Intent(SipManager.INTENT_REGISTER_FROM_PUSH);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sipService != null) {
            unbindService(connection);
            sipService = null;
        }
        Log.d("Debug", "Unbind");
        // The app counts as leaving only when the pause did not come from back or up and no call
        // is running; then the transition timer starts on the shared application object, which
        // createSingletoon supplies when mShareAppContact is null.
        if (backPressed == false && NubitalkService.callInProgress() == false) {
            SipHome.onForeground = false;

            if (MyApplication.mShareAppContact == null) {
                MyApplication.createSingletoon().startActivityTransitionTimer();
            }
            else {
                MyApplication.mShareAppContact.startActivityTransitionTimer();
            }
        }
        // Reset so the next pause is judged on its own.
        backPressed = false;
    }

    @Override
    protected void onDestroy() {
        Log.d("Debug", "Ondestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Set before super because super finishes the activity, which leads to onPause reading
        // this flag.
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Needs setContentView to have run, because the views are looked up by ID and used right away.
     */
    public void initView() {

        // ACCOUNT ID
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DOMAIN = prefs.getString("Domain", "");
        // The ID is stored as a long and narrowed to int; a missing key gives -1.
        ACCOUNT_ID = (int) prefs.getLong("accountID", -1);

        contactPic = (ImageView) findViewById(R.id.contact_info_photo);
        phoneNumbersListView = (ListView) findViewById(R.id.phone_numbers);

        phoneNumbers = new ArrayList<String[]>();

        if (item != null && item.getProfilePicture() != null) {
            contactPic.setImageBitmap(item.getProfilePicture());
        }
        listener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The position indexes phoneNumbers directly, so the adapter must list rows in the
                // same order as this list.
                placeCall(phoneNumbers.get(position)[1]);
            }
        };
        phoneNumbersListView.setOnItemClickListener(listener);

        getSupportActionBar().setTitle(item != null ? item.getName() : "");
    }

    /**
     * The launching activity receives RESULT_OK with the number in EXTRA_PHONE_NUMBER, and this
     * screen closes.
     */
    private void addFinishAndTransferNumber(String phoneNumber) {
        Intent it = new Intent();
        it.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Needs item to be non-null, because its name is put in the extras.
     */
    public void NavigationToConversationActivity(long idConversation, String numberTo) {

        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("ID_CONVERSATION", idConversation);
        intent.putExtra("NAMETO", item.getName());
        intent.putExtra("NUMBERTO", numberTo);

        SipHome.itemClick = true;

        startActivity(intent);
    }

    public void placeCall(String phoneNumber) {
        if (isTransfer) {
            // stripSeparators drops characters such as spaces, dashes and parentheses before the
            // prefix is added, so "21 555-0100" becomes numberPrefix + "215550100".
            String fullNumber = Config.numberPrefix + PhoneNumberUtils.stripSeparators(phoneNumber);
            addFinishAndTransferNumber(fullNumber);
            return;
        }
        // With no service bound yet, a tap does nothing at all; an unregistered service only gets
        // a toast.
        if (service != null) {
            if (NubitalkService.getRegisteredState() == false) {
                Toast toast = Toast.makeText(this, R.string.call_service_not_registered_text, Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                Integer userMode = DEFAULT;
                phoneNumber = Config.numberPrefix + PhoneNumberUtils.stripSeparators(phoneNumber);
                // The check sees the prefixed string, so it skips the call only when the prefix
                // and the stripped number are both empty.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    try {

                        // A RemoteException is only logged, so a failed call gives the user no
                        // feedback.
                        service.makeCall(phoneNumber, ACCOUNT_ID, false);
                    }
                    catch (RemoteException e) {
                        Log.e(THIS_FILE, "Service can't be called to make the call");
                    }
                }
            }

        }
    }

    // MenuItem

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out_val;

        switch (item.getItemId()) {
            // Up behaves like back, so backPressed is set and onPause does not start the
            // transition timer.
            case android.R.id.home:
                onBackPressed();
                out_val = true;
                break;
            default:
                out_val = super.onOptionsItemSelected(item);
                break;
        }

        return out_val;
    }

    // END MenuItem

    public void RequestGSM(String phoneNumber) {

        // The stored UserID is sent as the login ID, or -1 when it is missing.
        int loginID = PreferenceManager.getDefaultSharedPreferences(this).getInt("UserID", -1);
        String toDialNumber = phoneNumber;

        @SuppressWarnings("unchecked")
        AsyncGSMDialRequest getGSM = new AsyncGSMDialRequest(this, this, "GSMDial");
        // On API 11 and later the task goes to the thread pool, so it does not wait behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getGSM.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginID, toDialNumber);
        }
        else {
            getGSM.execute(loginID, toDialNumber);
        }
        // The dialog cannot be cancelled by the user; a failed response closes it early, and
        // otherwise it stays up until the 60,000 ms timer fires, even after a success.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.gsm_waiting_call), false);
        progressTimer = new Timer();
        progressTimer.schedule(new ProgressTimerTask(), 60 * 1000);
    }

    public void responseFromGSMDialRequest(SoapPrimitive result) {
        // Any result other than the literal "true", null included, counts as a failure.
        if (result == null || !result.toString().equals("true")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gsm_request_error), Toast.LENGTH_LONG).show();
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }

    /**
     * Runs on the Timer's thread; clearing progressTimer means a later failure response skips
     * cancelling a timer that is already finished.
     */
    private class ProgressTimerTask extends TimerTask {

        public void run() {
            Log.d(THIS_FILE, "Run quit timer");
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }
}
