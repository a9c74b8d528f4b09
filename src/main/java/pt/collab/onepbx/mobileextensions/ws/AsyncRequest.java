/*
 * Base SOAP request task that sends email and password from params[0] and params[1], plus
 * capabilities from params[2] for the LoginUserWithCaps method. The same credentials also go out
 * as a Basic Authorization header. The result is the service response, a SoapObject named
 * ConnectionException for java.net exceptions, or null for any other failure. onPreExecute can
 * show a progress dialog, kept in the dialog field; this class has no onPostExecute, so closing it
 * falls to subclasses such as AsyncLoginRequest.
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

import pt.collab.onepbx.mobileextensions.R;

public class AsyncRequest extends AsyncTask<Object, Void, SoapObject> {

	
    ProgressDialog dialog;
    private final String NAMESPACE = "http://tempuri.org/";
    private String URL = "";
    private String METHOD_NAME = "";
    private String SOAP_ACTION = "http://tempuri.org/";
    private final Integer TIMEOUT = 30 * 1000;
    Context _context;
    Boolean _withProgress = true;
    
    public AsyncRequest(Activity c, String methodName, Boolean wp){
    	_withProgress = wp;
		_context = c;
		METHOD_NAME = methodName;
		SOAP_ACTION +=methodName;
		URL = PreferenceManager.getDefaultSharedPreferences(c).getString("WS_SERVER", "");
    }
    
    /**
     * _withProgress keeps its default of true, so this constructor always shows the dialog.
     */
    public AsyncRequest(Context c, String methodName){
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
    	    
    		 Request.addProperty("email", params[0].toString());
    		 Request.addProperty("password", params[1].toString());   	 
    		 
    		 
	         // Compared ignoring case, so "loginuserwithcaps" also matches. params[2] is then
	         // required, and a missing one makes the task return null.
	         if(METHOD_NAME.equalsIgnoreCase("LoginUserWithCaps")){
	        	 
	        	 Request.addProperty("capabilities", params[2].toString()); 
	        	 
	         }
	         
	         envelope.setOutputSoapObject(Request); 
	         
	         String encodedCredentials = Base64.encodeBytes((params[0].toString() + ":" + params[1].toString()).getBytes(),8);
	         List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
	         headers.add(new HeaderProperty("Authorization", "Basic " + encodedCredentials));
	         headers.add(new HeaderProperty("Connection", "keep-alive"));
	         androidHttpTransport.call(SOAP_ACTION, envelope, headers);
	         return (SoapObject) envelope.getResponse();
		 
    	 } catch (Exception e){	 			
					
			e.printStackTrace();
			// Classes under java.net, such as java.net.UnknownHostException, give the
			// ConnectionException marker. Anything else, including a missing param, gives null.
			if(e.getClass().toString().contains("class java.net."))
			{
				return new SoapObject("http://tempuri.org/", "ConnectionException");
			}else{
				return null;
			}
    	 }
    }

    @Override
    protected void onPreExecute() {
    	if (_withProgress){
    		 // Uses the loading_please_wait string resource as the message, with an empty title.
    		 dialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.loading_please_wait), false);
       	 	 dialog.show();
    	 }
    }
}
