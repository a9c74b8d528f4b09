/*
 * Asks a separate server, read from the WSGSM_SERVER preference, to place a call from a user id to
 * a number through one SOAP method. It returns the primitive answer to whichever screen started
 * the task. doInBackground runs the call on a worker thread and, instead of returning null, turns
 * any failure into a SoapPrimitive whose name separates network failures from other errors.
 * onPostExecute then dispatches on the type of the stored object. No progress dialog is shown.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.ui.contacts.ContactInfo;
import pt.collab.onepbx.mobileextensions.ui.dialpad.DialerFragment;

public class AsyncGSMDialRequest extends AsyncTask<Object, Void, SoapPrimitive> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    private final Integer TIMEOUT = 30000;
    private String URL;
    /**
     * Typed as Object because it may hold a DialerFragment or a ContactInfo; onPostExecute casts
     * it back.
     */
    Object _fragment;
    Context _context;

	public AsyncGSMDialRequest(Object fragment, Activity context, String method_name) {
		_fragment = fragment;
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        URL = sharedPref.getString("WSGSM_SERVER", "");
	}

    @Override
    protected SoapPrimitive doInBackground(Object... params) {

        SoapPrimitive resultsString = null;
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

        try {

            // params[0] must parse as an int. "42" gives userID 42, while "abc" throws
            // NumberFormatException, which is caught below and reported as Error.
            Request.addProperty("userID", Integer.parseInt(params[0].toString()));
            Request.addProperty("to", params[1].toString());

            envelope.setOutputSoapObject(Request);

            // The same two params that form the request body also form the Basic credential, so 42
            // and a number n give 42:n.
            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes(), 8);
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            resultsString = (SoapPrimitive) envelope.getResponse();

        } catch (Exception e) {
            e.printStackTrace();

            // Network failures are reported apart from other errors
            if (e.getClass().toString().contains("class java.net.")) {
                resultsString = new SoapPrimitive(NAMESPACE, "ConnectionException", "");
            } else {
                resultsString = new SoapPrimitive(NAMESPACE, "Error", "");
            }

            // Callers tell failures apart by the primitive's name, ConnectionException or Error;
            // both carry an empty value.
            return resultsString;
        }

        return resultsString;

    }

    @Override
    protected void onPostExecute(SoapPrimitive result) {
        // Any stored object that is not a DialerFragment is cast to ContactInfo, so any other type
        // throws ClassCastException on the UI thread.
        if (_fragment instanceof DialerFragment) {
            ((DialerFragment) _fragment).responseFromGSMDialRequest(result);
        } else {
            ((ContactInfo) _fragment).responseFromGSMDialRequest(result);
        }
    }
}
