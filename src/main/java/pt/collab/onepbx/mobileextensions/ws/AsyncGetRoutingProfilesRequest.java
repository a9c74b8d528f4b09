/*
 * Requests routing profiles from the WS_SERVER service, sending an email and password both as SOAP
 * properties and as HTTP Basic credentials, while a progress dialog is shown. The constructor
 * stores the Activity as the context. onPostExecute casts that same Activity to
 * RoutingProfileOptions to deliver the result, so the task must be started from such an activity.
 * doInBackground returns a SoapObject named ConnectionException for java.net failures and null for
 * any other failure.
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
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.ui.more.RoutingProfileOptions;

public class AsyncGetRoutingProfilesRequest extends AsyncTask<Object, Void, SoapObject> {
    private final String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = NAMESPACE;
    private String METHOD_NAME;
    private final Integer TIMEOUT = 30000;
    private String URL;
    Context _context;
    ProgressDialog dialog;

	public AsyncGetRoutingProfilesRequest(Activity activity, Context context, String method_name) {
		// The context argument is not kept; the Activity serves both for preferences and as the
		// receiver of the result.
		_context = activity;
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

            // params[0] and params[1] are sent as email and password, and are joined again as
            // email:password in the Authorization header.
            Request.addProperty("email", params[0].toString());
            Request.addProperty("password", params[1].toString());

            envelope.setOutputSoapObject(Request);

            String creds = params[0].toString() + ":" + params[1].toString();
            String login = Base64.encodeBytes(creds.getBytes(), 8);
            List<HeaderProperty> headerList= new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Authorization", "Basic " + login));
            headerList.add(new HeaderProperty("Connection", "keep-alive"));

            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            resultsString = (SoapObject) envelope.getResponse();
            
        } catch (Exception e) {
            e.printStackTrace();

            // Matches class text such as class java.net.UnknownHostException. A ClassCastException
            // from a response that is not an object does not match and gives null instead.
            if (e.getClass().toString().contains("class java.net.")) {
            	resultsString = new SoapObject(NAMESPACE, "ConnectionException");
            } else {
            	resultsString = null;
            }
            
            return resultsString;
        }

        return resultsString;

    }

    @Override
    protected void onPreExecute() {
        // The dialog opens before the worker starts. onPostExecute closes it whatever the outcome,
        // because failures still arrive there as a result.
        dialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.routing_loading_please_wait), false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(SoapObject result) {
        // dialog is set here because onPreExecute has already run for this task.
        dialog.cancel();
        ((RoutingProfileOptions) _context).responseFromGetRoutingProfilesRequest(result);
    }
}
