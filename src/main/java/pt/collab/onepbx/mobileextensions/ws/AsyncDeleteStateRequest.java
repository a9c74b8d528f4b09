/*
 * Asks the server under WS_SERVER, through one SOAP method, to act on a status id, sending HTTP
 * Basic credentials. It reports the primitive answer, together with that id, to a StatusChooser.
 * The constructors only fix the method name, URL and callback target. doInBackground sends the
 * request on a worker thread, and onPostExecute hands the result back on the UI thread. Unlike the
 * change-state task, it shows no progress dialog.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.Activity;
import android.app.ProgressDialog;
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

import pt.collab.onepbx.mobileextensions.ui.status.StatusChooser;

public class AsyncDeleteStateRequest extends AsyncTask<Object, Void, SoapPrimitive> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    private final Integer TIMEOUT = 30000;
    private String URL;
    StatusChooser _f;
    Context _context;
    ProgressDialog dialog;

	// Kept so the callback knows which status the response refers to
	private int statusID;

	public AsyncDeleteStateRequest(StatusChooser f, Activity context, String method_name) {
		_f = f;
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        URL = sharedPref.getString("WS_SERVER", "");
	}
	
	public AsyncDeleteStateRequest(StatusChooser f, Context context, String method_name) {
		_f = f;
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        URL = sharedPref.getString("WS_SERVER", "");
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

            Request.addProperty("statusId", params[2]);
            // params[2] must be an Integer. Any other type throws here; the catch leaves the
            // result null, and the callback receives statusID 0.
            statusID = (Integer) params[2];

            envelope.setOutputSoapObject(Request);

            // params[0] and params[1] are joined by a colon, for example user:pw, to make the
            // Basic credential.
            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes());
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // Any failure, including a response that is not a primitive, is caught below and
            // yields null.
            resultsString = (SoapPrimitive) envelope.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultsString;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(SoapPrimitive result) {
        // Both constructors store the StatusChooser, so the callback also runs on failure, with a
        // null result.
        _f.responseFromDeleteStateRequest(result, statusID);
    }
}
