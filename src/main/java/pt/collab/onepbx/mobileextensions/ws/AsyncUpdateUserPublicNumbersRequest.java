/*
 * Sends a user's fixed and mobile public numbers to a SOAP web service in the background and
 * passes the complex reply to the HomeVarejo screen. Errors from java.net classes are turned into
 * an empty marker SoapObject named ConnectionException. Every other failure gives null, so the
 * screen can tell network trouble apart from other errors. No progress dialog is shown.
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;

public class AsyncUpdateUserPublicNumbersRequest extends
		AsyncTask<Object, Void, SoapObject> {
	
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

	public AsyncUpdateUserPublicNumbersRequest(Activity context,
			String methodName) {
		this._context = context;
		this.METHOD_NAME = methodName;
		this.SOAP_ACTION += methodName;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		URL = prefs.getString("WS_SERVER", "");
	}

	/**
	 * Expects user name, password, fixed number and mobile number. A null element throws a
	 * NullPointerException from toString, which is not a java.net class and so ends as null.
	 */
	@Override
	protected SoapObject doInBackground(Object... arg0) {

		SoapObject response;
		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
				TIMEOUT);

		try {
			Request.addProperty("fixedNumber", arg0[2].toString());
			Request.addProperty("mobileNumber", arg0[3].toString());
			
			envelope.setOutputSoapObject(Request);
			// Builds the HTTP Basic credentials from user:password in the platform default
			// charset.
			String login = Base64.encodeBytes((arg0[0].toString() + ":" + arg0[1].toString()).getBytes(), 8);
			List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
			headers.add(new HeaderProperty("Authorization", "Basic " + login));
			headers.add(new HeaderProperty("Connection","keep-alive"));

			// Make the http request to get the answer
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			// A primitive reply fails this SoapObject cast and ends as null.
			response = (SoapObject) envelope.getResponse();

		} catch (Exception e) {
			e.printStackTrace();
			// Network failures are reported as a "ConnectionException" object
			if(e.getClass().toString().contains("class java.net.")){
			       // The marker has no properties, so the caller can recognize it only by its
			       // name.
			       response = new SoapObject(NAMESPACE,"ConnectionException");
			}else{
				response = null;
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(SoapObject response) {
		((HomeVarejo)this._context).responseFromUpdateUserPublicNumberRequest(response);
	}
}
