/*
 * Sends one SOAP call to the server stored under the WS_SERVER preference, passing a status id and
 * HTTP Basic credentials, and hands the primitive answer to a StatusChooser. The constructor fixes
 * the method name and URL. doInBackground builds and sends the request on a worker thread.
 * onPreExecute and onPostExecute run on the UI thread, opening a progress dialog before the call
 * and closing it before the result is delivered. Both act only when the task was built with a
 * StatusChooser, so with the Context-only constructor the answer is dropped.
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

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.ui.status.StatusChooser;

public class AsyncChangeStateRequest extends AsyncTask<Object, Void, SoapPrimitive> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    /**
     * Passed to HttpTransportSE as the timeout in milliseconds, which is 30 seconds.
     */
    private final Integer TIMEOUT = 30000;
    private String URL;
    Context _context;

    StatusChooser _fragment;
    ProgressDialog dialog;

	public AsyncChangeStateRequest(Context context, String method_name) {
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        // The URL is read once here, so a later change to WS_SERVER does not affect a task that is
        // already built.
        URL = sharedPref.getString("WS_SERVER", "");
	}

    public AsyncChangeStateRequest(StatusChooser fragment, Activity context, String method_name) {
        _fragment = fragment;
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
        // dotNet mode makes ksoap2 write the request in the form that .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

        try {

            // params holds the user, the password and the status id, in that order, and the id
            // object is sent as statusId just as given.
            Request.addProperty("statusId", params[2]);
            envelope.setOutputSoapObject(Request);

            // The first two params are joined by a colon, so user and pw give user:pw, and the
            // package's Base64 helper encodes that for the Basic Authorization header.
            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes());
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // A response that is not a SoapPrimitive throws ClassCastException here; like a
            // network failure, it is caught and leaves the result null, which the callback must
            // accept.
            resultsString = (SoapPrimitive) envelope.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultsString;

    }

    @Override
    protected void onPreExecute() {
        if (_fragment != null) {
            dialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.loading_please_wait), false);
            dialog.show();
        }
    }

    @Override
    protected void onPostExecute(SoapPrimitive result) {
        if (_fragment != null) {
            // dialog is set in onPreExecute under the same condition, so it is non-null whenever
            // this branch runs.
            dialog.cancel();
            _fragment.responseFromChangeStateRequest(result);
        }
    }
}
