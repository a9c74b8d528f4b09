/*
 * Dial pad screen: initDialPad wires the keys to a number field, and the two buttons take the
 * trimmed text either to placeCall, which goes through the ISipService bound in onResume and
 * released in onPause, or to RequestGSM, which starts AsyncGSMDialRequest and shows a waiting
 * dialog. The request answers through responseFromGSMDialRequest; a failed answer closes the
 * dialog and stops the 60-second timer, while a success leaves the dialog up until
 * ProgressTimerTask closes it. service stays null until the binding connects, so a call tapped
 * before then does nothing.
 */
package pt.collab.onepbx.mobileextensions.ui.dialpad;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapPrimitive;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.ISipService;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.ws.AsyncGSMDialRequest;

/**
 * Dial pad tab of the home screens. The typed number is called by SIP through the bound
 * NubitalkService, or the PBX is asked to call the user back by GSM (GSMDial). An empty number
 * does nothing.
 */
public class DialerFragment extends SherlockFragment {

	private static final String THIS_FILE = "DialerFragment";

	/**
	 * Set in onCreateView; getNumber reads it, so it must not run before the view exists.
	 */
	protected EditText numberField;
	private ProgressDialog progressDialog;
	/**
	 * Closes the waiting dialog after the timeout; set to null whichever way the wait ends.
	 */
	private Timer progressTimer;

	/**
	 * Set by the connection callbacks; null until connected and after onPause.
	 */
	private ISipService service;
	// Non-null only while bound, between onResume and onPause.
	private Intent sipService = null;
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// asInterface wraps the binder as an ISipService, a proxy when the service runs in
			// another process.
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = inflater.inflate(R.layout.home_dialpad, container, false);
		numberField = initDialPad(view);

		view.findViewById(R.id.home_dial_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				placeCall(getNumber());
			}
		});
		view.findViewById(R.id.home_dial_gsm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RequestGSM(getNumber());
			}
		});
		return view;
	}

	/**
	 * Wires the keys of a home_dialpad view: every key appends its own label to the number, Del
	 * removes the last character. Returns the number field.
	 */
	public static EditText initDialPad(View view) {
		final EditText number = (EditText) view.findViewById(R.id.home_dial_number);
		TableLayout keys = (TableLayout) view.findViewById(R.id.home_dial_keys);
		View.OnClickListener keyListener = new View.OnClickListener() {
			public void onClick(View v) {
				// append adds at the end, not at the cursor, and the label is taken as is, so key
				// labels must be the characters to dial.
				number.append(((Button) v).getText());
			}
		};
		// Every child of every row gets the key listener, which casts it to Button, so the table
		// must hold only buttons.
		for (int i = 0; i < keys.getChildCount(); i++) {
			TableRow row = (TableRow) keys.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				row.getChildAt(j).setOnClickListener(keyListener);
			}
		}
		view.findViewById(R.id.home_dial_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int length = number.getText().length();
				// Guards the empty field, where delete(-1, 0) would throw.
				if (length > 0) {
					number.getText().delete(length - 1, length);
				}
			}
		});
		return number;
	}

	protected String getNumber() {
		// Trimmed, so a field of only spaces counts as empty.
		return numberField.getText().toString().trim();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check stops onResume from binding twice without an unbind in between.
		if (sipService == null) {
			sipService = new Intent(getActivity(), NubitalkService.class);
			// BIND_AUTO_CREATE starts the service if it is not running.
			getActivity().bindService(sipService, connection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (sipService != null) {
			getActivity().unbindService(connection);
			sipService = null;
			// Cleared here too, since onServiceDisconnected is not called on an unbind.
			service = null;
		}
	}

	/**
	 * Calls Config.numberPrefix + the number without separators through the SIP service, or shows
	 * the "not registered" toast.
	 */
	public void placeCall(String phoneNumber) {
		if (phoneNumber.length() == 0) {
			return;
		}
		// Registration is checked first, so an unregistered account gets the toast even while the
		// service is bound.
		if (!NubitalkService.getRegisteredState()) {
			Toast.makeText(getActivity(), R.string.call_service_not_registered_text, Toast.LENGTH_SHORT).show();
		} else if (service != null) {
			// Stored as a long; -1 when missing.
			int accountId = (int) PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("accountID", -1);
			try {
				// Separators are removed and Config.numberPrefix put in front: with an empty
				// prefix "21 123-456" is dialled as "21123456".
				service.makeCall(Config.numberPrefix + PhoneNumberUtils.stripSeparators(phoneNumber), accountId, false);
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Service can't be called to make the call");
			}
		}
	}

	/**
	 * Asks the PBX to call the user (UserID) back and connect the number. The waiting dialog closes
	 * on a failed answer, or after 60 s.
	 */
	public void RequestGSM(String phoneNumber) {
		if (phoneNumber.length() == 0) {
			return;
		}
		// -1 when no user ID is stored; it is sent as is.
		int loginID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("UserID", -1);

		AsyncGSMDialRequest getGSM = new AsyncGSMDialRequest(this, getActivity(), "GSMDial");
		// The number goes as typed, without stripping or Config.numberPrefix, unlike placeCall.
		getGSM.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginID, phoneNumber);

		// This form of show gives a dialog the user cannot cancel, so only a failed answer or the
		// timer closes it.
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.gsm_waiting_call), false);
		progressTimer = new Timer();
		// 60 * 1000 ms is 60 s.
		progressTimer.schedule(new ProgressTimerTask(), 60 * 1000);
	}

	/**
	 * Only "true" is a success, which keeps the waiting dialog up. "false" and the "Error" and
	 * "ConnectionException" markers (empty values) show the error.
	 */
	public void responseFromGSMDialRequest(SoapPrimitive result) {
		// The primitive's text must be exactly "true"; null or any other text is a failure.
		if (result == null || !result.toString().equals("true")) {
			// The fragment may be detached when the answer arrives; the application context
			// outlives it.
			if (getActivity() != null) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.gsm_request_error, Toast.LENGTH_LONG).show();
			}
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
	 * Runs on the Timer's own thread once the 60 s have passed.
	 */
	private class ProgressTimerTask extends TimerTask {

		public void run() {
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
