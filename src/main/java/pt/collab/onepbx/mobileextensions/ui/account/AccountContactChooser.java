/*
 * Lets the user pick one fixed number and one mobile number from lists passed in the starting
 * intent, and returns both as result extras under the same keys. onCreate fills two spinners and a
 * warning web view, and the OK button builds the result intent and finishes. Back is ignored, so
 * OK is the only way out of the screen.
 */
package pt.collab.onepbx.mobileextensions.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.utils.ArrayUtils;

public class AccountContactChooser extends Activity{
	public Spinner fixedNumbers;
	public Spinner mobileNumbers;
	/**
	 * Raw fixed numbers as received. The spinner shows formatted copies built one for one in the
	 * same order, so the selected spinner position indexes this list for the value that is
	 * returned.
	 */
	ArrayList<String> fixedNumbersList;
	public static final String EXTRA_FIXED_NUMBER = "extra_fixed_number";
	public static final String EXTRA_MOBILE_NUMBER = "extra_mobile_number";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_number_chooser);
		
		fixedNumbers = (Spinner) findViewById(R.id.fixedNumbers_spinner);
		mobileNumbers = (Spinner) findViewById(R.id.mobileNumbers_spinner);
		
		// Both extras must be present. Otherwise no adapter is set, both spinners stay empty, and
		// OK returns an empty string for each number.
		if (getIntent().getStringArrayListExtra(EXTRA_FIXED_NUMBER) != null && getIntent().getStringArrayListExtra(EXTRA_MOBILE_NUMBER) != null){
			fixedNumbersList = getIntent().getStringArrayListExtra(EXTRA_FIXED_NUMBER);
			ArrayList<String> mobileNumbersList = getIntent().getStringArrayListExtra(EXTRA_MOBILE_NUMBER) ;
			ArrayList<String> formattedFixedNumbersList = new ArrayList<String>();
			for (String num : fixedNumbersList ){
				formattedFixedNumbersList.add(ArrayUtils.formatResidentialNumber(num));
			}
			// The none entry is appended last, so it appears after every mobile number that was
			// received.
			mobileNumbersList.add(getString(R.string.number_none));
			ArrayAdapter<String> fixedNumbersArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, formattedFixedNumbersList);
			ArrayAdapter<String> mobileNumbersArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mobileNumbersList);
			
			fixedNumbers.setAdapter(fixedNumbersArrayAdapter);
			mobileNumbers.setAdapter(mobileNumbersArrayAdapter);
			String text = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' /></head><body>"
					+ "<p align=\"justify\">"
					+ getString(R.string.contact_chooser_msg1)
					+ "</p> " + "</body></html>";
			WebView webView = (WebView) findViewById(R.id.contact_chooser_warning);
			webView.loadData(text, "text/html; charset=utf-8", "UTF-8");
			webView.setBackgroundColor(Color.TRANSPARENT);				
		}
		((Button)findViewById(R.id.contact_number_chooser_ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				
				// Returns the unformatted number. For example, if position 1 is selected, the
				// string at index 1 of fixedNumbersList is sent back, not the formatted text shown
				// in the spinner.
				returnIntent.putExtra(EXTRA_FIXED_NUMBER, (fixedNumbers.getSelectedItem()!=null)?fixedNumbersList.get(fixedNumbers.getSelectedItemPosition()):"");
				// The "none" entry returns an empty mobile number.
				returnIntent.putExtra(EXTRA_MOBILE_NUMBER, (mobileNumbers.getSelectedItem()!=null && !mobileNumbers.getSelectedItem().equals(getString(R.string.number_none)))?mobileNumbers.getSelectedItem().toString():"");
				setResult(Activity.RESULT_OK, returnIntent);
				
				finish();
			}
		});
	}
	
	@Override
    public void onBackPressed() {		
		return;
	
	}
}
