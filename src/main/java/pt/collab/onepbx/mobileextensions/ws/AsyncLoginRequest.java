/*
 * Closes the progress dialog from AsyncRequest once its SOAP call finishes and passes the result
 * to the calling screen.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.Activity;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.ui.LogInScreen;
import pt.collab.onepbx.mobileextensions.ui.SipHome;

public class AsyncLoginRequest extends AsyncRequest {

	public AsyncLoginRequest(Activity c, String methodName, Boolean wp) {
		super(c, methodName, wp);
	}

    @Override
    protected void onPostExecute(SoapObject result) {
    	try {
	    	if (_withProgress)
	            dialog.cancel();
    	} catch (Exception e){}
    	
    	// The activity is matched by simple class name. Only LogInScreen and SipHome receive the
    	// result; any other caller gets none.
    	if(_context.getClass().getSimpleName().equals("LogInScreen"))
    		((LogInScreen) _context).responseFromLoginRequest(result);
    	else if(_context.getClass().getSimpleName().equals("SipHome"))
    		((SipHome) _context).validateUserCredentials(result);

    }
}
