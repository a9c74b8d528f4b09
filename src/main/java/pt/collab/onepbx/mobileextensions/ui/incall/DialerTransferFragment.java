/*
 * Reuses the home_dialpad layout and DialerFragment.initDialPad, so keys and Del behave as on the
 * home dial pad; the call button is relabelled OK and routed to returnNumber, which ends the
 * hosting activity with the number as its result.
 */
package pt.collab.onepbx.mobileextensions.ui.incall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.dialpad.DialerFragment;

/**
 * Dial pad tab of AddCall. Confirming a typed number hands it back the way the contact screens do
 * in add-call mode: AddCall finishes with RESULT_OK and Intent.EXTRA_PHONE_NUMBER (prefixed, no
 * separators). An empty number does nothing.
 */
public class DialerTransferFragment extends SherlockFragment {

	private EditText numberField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = inflater.inflate(R.layout.home_dialpad, container, false);
		numberField = DialerFragment.initDialPad(view);

		// No GSM call-back here: the pad only picks the number.
		view.findViewById(R.id.home_dial_gsm).setVisibility(View.GONE);
		Button confirm = (Button) view.findViewById(R.id.home_dial_call);
		confirm.setText(R.string.ok);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed as in DialerFragment.getNumber, so a field of only spaces counts as
				// empty.
				returnNumber(numberField.getText().toString().trim());
			}
		});
		return view;
	}

	private void returnNumber(String phoneNumber) {
		if (phoneNumber.length() == 0) {
			return;
		}
		Intent it = new Intent();
		// The same form placeCall dials: prefix plus the number without separators.
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, Config.numberPrefix + PhoneNumberUtils.stripSeparators(phoneNumber));
		// setResult must come before finish for the result to reach the caller.
		getActivity().setResult(Activity.RESULT_OK, it);
		getActivity().finish();
	}
}
