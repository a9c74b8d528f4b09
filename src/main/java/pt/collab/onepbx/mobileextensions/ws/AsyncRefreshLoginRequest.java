/*
 * Re-sends the user's credentials to the SOAP web service in the background and returns the
 * service's answer to the screen that started it. The request carries username, password and a
 * withAuthentication flag, plus the same credentials as a Basic Authorization header; any
 * exception yields null. onPostExecute picks LogInScreen or HomeVarejo by simple class name and
 * passes the result on, null included.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.collab.onepbx.mobileextensions.ui.HomeVarejo;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;

public class AsyncRefreshLoginRequest extends AsyncTask<Object, Void, SoapObject> {
    Context _context;
    private final String NAMESPACE = "http://tempuri.org/";
    private String URL = "";
    private String METHOD_NAME = "";
    private String SOAP_ACTION = "http://tempuri.org/";
    /**
     * 30000 milliseconds, the timeout given to HttpTransportSE.
     */
    private final Integer TIMEOUT = 30 * 1000;    

    public AsyncRefreshLoginRequest(Context c, String methodName){
    	_context = c;
		METHOD_NAME = methodName;
		SOAP_ACTION +=methodName;
		URL = PreferenceManager.getDefaultSharedPreferences(c).getString("WS_SERVER", "");
    }

    @Override
    protected SoapObject doInBackground(Object... params) {
    	 SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
    	 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	 envelope.dotNet = true;
    	 envelope.setOutputSoapObject(Request);
    	 HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,TIMEOUT);
    	 try {
    		 Request.addProperty("username", params[0].toString());
    		 Request.addProperty("password", params[1].toString());
    		 // params[2] must be a Boolean. Any other type throws ClassCastException inside the
    		 // try, and the task returns null.
    		 Request.addProperty("withAuthentication", (Boolean)params[2]);
	         envelope.setOutputSoapObject(Request);
	         String encodedCredentials = Base64.encodeBytes((params[0].toString() + ":" + params[1].toString()).getBytes(),8);
	         List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	         headers.add(new HeaderProperty("Authorization", "Basic " + encodedCredentials));
	         headers.add(new HeaderProperty("Connection", "keep-alive"));

			 androidHttpTransport.call(SOAP_ACTION, envelope, headers);
	         return (SoapObject) envelope.getResponse();


		 
    	 } catch (Exception e){
			e.printStackTrace();
			// Unlike AsyncRequest, a network failure gets no ConnectionException marker here, so
			// callers see null for every error.
			return  null;
    	 }
    }

    @Override
    protected void onPostExecute(SoapObject result) {    	
    	// A caller of any other class receives no callback.
    	if(_context.getClass().getSimpleName().equals("LogInScreen"))
    		((LogInScreen) _context).responseFromRefreshLoginRequest(result);
    	else if(_context.getClass().getSimpleName().equals("HomeVarejo"))
    		((HomeVarejo) _context).responseFromRefreshLoginRequest(result);
    }
}
