/*
 * Fetches a structured answer from the WS_SERVER service for an email and password, sending them
 * both as SOAP properties and as HTTP Basic credentials, and passes the answer to a StatusChooser.
 * The constructor fixes the method name, URL and receiver. doInBackground runs the call on a
 * worker thread, and onPostExecute delivers the result on the UI thread, with null for any
 * failure. No progress dialog is shown.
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
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.ui.status.StatusChooser;

public class AsyncGetStatesRequest extends AsyncTask<Object, Void, SoapObject> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    private final Integer TIMEOUT = 30000;
    private String URL;
    Context _context;

	/**
	 * This field receives every result and is set only in the constructor.
	 */
	StatusChooser _fragment;

	public AsyncGetStatesRequest(StatusChooser f, Activity context, String method_name) {
		_fragment = f;
		_context = context;
		METHOD_NAME = method_name;
        SOAP_ACTION += method_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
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

            // params[0] and params[1] are sent as email and password, and are joined as
            // email:password for the Basic header.
            Request.addProperty("email", params[0].toString());
            Request.addProperty("password", params[1].toString());

            envelope.setOutputSoapObject(Request);

            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes());
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // A response that is not a SoapObject throws ClassCastException here; it is caught
            // below like network errors and leaves the result null.
            resultsString = (SoapObject) envelope.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultsString;

    }

    @Override
    protected void onPostExecute(SoapObject result) {
        // _fragment must handle null, which stands for every kind of failure.
        _fragment.responseFromGetStatesRequest(result);
    }
}
