/*
 * Sends an authenticated SOAP call with no body properties, carrying the credentials from
 * params[0] and params[1] only in a Basic Authorization header. On failure it never returns null:
 * java.net exceptions produce a SoapObject named ConnectionException and all others one named
 * Error, so callers can tell the two apart by name.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class AsyncLogoutRequest extends AsyncTask<Object, Void, SoapObject> {

    ProgressDialog dialog;
    private final String NAMESPACE = "http://tempuri.org/";
    private String URL = "";
    private String METHOD_NAME = "";
    private String SOAP_ACTION = "http://tempuri.org/";
    /**
     * 30 * 1000 = 30000, passed to HttpTransportSE as its timeout in milliseconds.
     */
    private final Integer TIMEOUT = 30 * 1000;
    Context _context;
    boolean _withProgress;
    
    public AsyncLogoutRequest(Activity c, String methodName, boolean wp){
    	_withProgress = wp;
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
	         envelope.setOutputSoapObject(Request);
	         String encodedCredentials = Base64.encodeBytes((params[0].toString() + ":" + params[1].toString()).getBytes(),8);
	         List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	         headers.add(new HeaderProperty("Authorization", "Basic " + encodedCredentials));
	         headers.add(new HeaderProperty("Connection", "keep-alive"));
	         androidHttpTransport.call(SOAP_ACTION, envelope, headers);
	         return (SoapObject) envelope.getResponse();
		 
    	 } catch (Exception e){	 			
					
			e.printStackTrace();
			// The test is on the text "class java.net.". A java.net.SocketTimeoutException, whose
			// class prints as "class java.net.SocketTimeoutException", becomes
			// ConnectionException, while a java.io.IOException becomes Error.
			if(e.getClass().toString().contains("class java.net."))
			{
				return new SoapObject("http://tempuri.org/", "ConnectionException");
			}else{
				return new SoapObject("http://tempuri.org/", "Error");
			}
    	 }
    }

    @Override
    protected void onPreExecute() {
    	if (_withProgress){
    	 }
    }

    @Override
    protected void onPostExecute(SoapObject result) {
        // Any exception from cancel, including when no dialog was assigned, is swallowed, so
        // completion never fails here.
        if (_withProgress)
            try {
            	dialog.cancel();
            }
            catch (Exception e) {
			}
    }
}
