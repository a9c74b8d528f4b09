/*
 * Sends a routing-profile update to a SOAP web service on a background thread and hands the result
 * back to the screen that started it. While the request runs, a progress dialog is on screen. The
 * constructor reads the server address from the default shared preferences. doInBackground packs
 * the positional arguments and a Basic auth header into the call. onPostExecute closes the dialog
 * and calls back into RoutingProfileOptions, so the Activity passed in must be that screen.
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.ui.more.RoutingProfileOptions;

public class AsyncUpdateRoutingProfilesRequest extends
		AsyncTask<Object, Void, SoapPrimitive> {

	// -----------------------------------------
	private String URL;
	// -----------------------------------------
	// NAMESPACE of WebService
	private final String NAMESPACE = "http://tempuri.org/";
	// -----------------------------------------
	// Method name of WebService
	private String METHOD_NAME;
	// -----------------------------------------
	// SOAPAction of Method
	private String SOAP_ACTION = NAMESPACE;
	// -----------------------------------------
	private final Integer TIMEOUT = 30000;
	
	Context _context;
	ProgressDialog dialog;

	/**
	 * The Activity is used both for the dialog and for the callback. The SOAP action becomes the
	 * namespace followed directly by the method name, with no separator.
	 */
	public AsyncUpdateRoutingProfilesRequest(Activity context, Context con,
			String methodName) {
		this._context = context;
		this.METHOD_NAME = methodName;
		this.SOAP_ACTION += methodName;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		URL = prefs.getString("WS_SERVER", "");
	}

	/**
	 * Expects six arguments: user name, password, the busy, fail and timeout routing values, and a
	 * timeout that must parse as an int. Too few, null or non-numeric arguments throw inside the
	 * try and end as a null result.
	 */
	@Override
	protected SoapPrimitive doInBackground(Object... arg0) {

		SoapPrimitive response;
		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
				TIMEOUT);
		try {
	        
	        Request.addProperty("routingBusy", arg0[2].toString());
	        Request.addProperty("routingFail", arg0[3].toString());
	        Request.addProperty("routingTimeout", arg0[4].toString());
	        Request.addProperty("timeoutMilis", Integer.parseInt(arg0[5].toString()));
	        
	        envelope.setOutputSoapObject(Request);
	        // Joins the credentials as user:password for an HTTP Basic header, taking the bytes in
	        // the platform default charset.
	        String login = Base64.encodeBytes((arg0[0].toString() + ":" + arg0[1].toString()).getBytes(), 8);
	        
	        List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	        headers.add(new HeaderProperty("Authorization", "Basic " + login));
	        headers.add(new HeaderProperty("Connection","keep-alive"));
	        
	        //Make the http request to get the answer
	        androidHttpTransport.call(SOAP_ACTION, envelope,headers);
	        response = (SoapPrimitive) envelope.getResponse();

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a complex reply that fails the SoapPrimitive cast, reaches
			// the callback as null.
			response = null;
		}
		return response;
	}

	@Override
	protected void onPreExecute() {
			dialog = ProgressDialog.show(
				_context,
				"",
				this._context.getResources().getString(
						R.string.routing_update_loading_please_wait), false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(SoapPrimitive response) {
		try {
			// Errors while dismissing are ignored so that the screen callback below still runs.
			dialog.cancel();
		} catch (Exception e) {
			
		}
		((RoutingProfileOptions)this._context).responseFromUpdateRoutingProfileRequest(response);
	}
}
