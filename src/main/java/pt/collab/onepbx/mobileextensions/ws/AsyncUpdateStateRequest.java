/*
 * Sends a presence status to a SOAP web service in the background and returns the primitive reply
 * to the screen that started it. The status object goes out as a complex "state" property, mapped
 * to the PresenceStatus element name, with Basic auth built from the first two arguments. Its
 * status id, saved during doInBackground, decides in onPostExecute whether the reply goes to
 * NewStatus or EditStatus. The context must therefore be the matching screen type. No dialog is
 * shown.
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
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.models.PresenceStatus;
import pt.collab.onepbx.mobileextensions.ui.status.EditStatus;
import pt.collab.onepbx.mobileextensions.ui.status.NewStatus;

public class AsyncUpdateStateRequest extends AsyncTask<Object, Void, SoapPrimitive> {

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

	/**
	 * Written on the background thread and read afterwards in onPostExecute, which AsyncTask runs
	 * only after doInBackground has returned.
	 */
	private int createStatus;
	Context _context;
	ProgressDialog dialog;

	public AsyncUpdateStateRequest(Activity context, String methodName) {
		this._context = context;
		this.METHOD_NAME = methodName;
		this.SOAP_ACTION += methodName;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		URL = prefs.getString("WS_SERVER", "");
	}
	/**
	 * Does the same setup as the Activity overload; an Activity argument resolves to that more
	 * specific constructor instead.
	 */
	public AsyncUpdateStateRequest(Context con, String methodName) {
		this._context = con;
		this.METHOD_NAME = methodName;
		this.SOAP_ACTION += methodName;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(con);

		URL = prefs.getString("WS_SERVER", "");
	}
	@Override
	protected SoapPrimitive doInBackground(Object... arg0) {
		SoapPrimitive response;

		// Create request
		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Create envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);
		// Create HTTP call object
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
				TIMEOUT);
		// Arguments are user name, password and the PresenceStatus to send. This cast and the id
		// read happen before the try, so a wrong third argument throws out of doInBackground
		// instead of producing a null response.
		PresenceStatus state = (PresenceStatus) arg0[2];
		createStatus = state.getStatusId();
		try {
			// Giving the property its class as type makes ksoap serialize the status as a complex
			// object, not as a string.
			PropertyInfo pi = new PropertyInfo();
			pi.setName("state");
			pi.setValue(state);
			pi.setType(state.getClass());

			Request.addProperty(pi);
			//Map object to class
			envelope.addMapping(NAMESPACE, "PresenceStatus", state.getClass());
			envelope.setOutputSoapObject(Request);

			String login = Base64
					.encodeBytes((arg0[0].toString() + ":" + arg0[1].toString())
							.getBytes());
			List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	        headers.add(new HeaderProperty("Authorization", "Basic " + login));
	        headers.add(new HeaderProperty("Connection","keep-alive"));

			// Make the http request to get the answer
	        androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			// A complex reply fails this cast and, like any network or SOAP fault, becomes a null
			// response.
			response = (SoapPrimitive) envelope.getResponse();

		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * Runs on the UI thread. Any id other than -1 goes to EditStatus, and the cast throws if the
	 * context is a different screen.
	 */
	@Override
	protected void onPostExecute(SoapPrimitive response) {
		// A status id of -1 means the status was being created
		if (createStatus == -1) {
			((NewStatus)this._context).responseFromUpdateStateRequest(response);
		} else {
			((EditStatus)this._context).responseFromUpdateStateRequest(response);
		}

	}


}
