/*
 * Fetches a structured SOAP answer for a user id from the WS_SERVER service, sending HTTP Basic
 * credentials, and passes it to a call log list. The fragment constructor takes its context and
 * preferences from the fragment's activity, so it must be called while the fragment is attached.
 * The Context constructor leaves no receiver. doInBackground makes the call on a worker thread,
 * and onPostExecute delivers the answer on the UI thread, with null standing for any failure.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.ui.calllog.CallLogsList;

public class AsyncGetMissedCallsRequest extends AsyncTask<Object, Void, SoapObject> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    private final Integer TIMEOUT = 30000;
    private String URL;
    Context _context;
	
	/**
	 * Set only by the SherlockListFragment constructor; it stays null with the Context
	 * constructor.
	 */
	Fragment _fragment;

    ProgressDialog dialog;

	public AsyncGetMissedCallsRequest(Context context, String method_name) {
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        URL = sharedPref.getString("WS_SERVER", "");
	}

	public AsyncGetMissedCallsRequest(SherlockListFragment fragment, String method_name) {
		_fragment = fragment;
		_context = fragment.getActivity();
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        URL = sharedPref.getString("WS_SERVER", "");
	}

    @Override
    protected SoapObject doInBackground(Object... params) {

        SoapObject resultsString = null;
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

        try {

            // params[2] is sent as userId just as given; params[0] and params[1] are used only for
            // the Authorization header.
            Request.addProperty("userId", params[2]);
            envelope.setOutputSoapObject(Request);

            // The two are joined with a colon, so user and pw give user:pw, which is then encoded
            // for Basic auth.
            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes());
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // The response must be a SoapObject. A primitive response throws ClassCastException,
            // which is caught and leaves the result null.
            resultsString = (SoapObject) envelope.getResponse();

        } catch (Exception e) {
            // Every failure ends up here and is reported only through the null result.
            e.printStackTrace();
        }

        return resultsString;

    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The stored fragment must be a CallLogsList, or the cast throws. Without one (the Context
     * constructor) the answer is dropped.
     */
    @Override
    protected void onPostExecute(SoapObject result) {
        if (_fragment != null)
            ((CallLogsList) _fragment).responseFromGetMissedCallsRequest(result);
    }
}
