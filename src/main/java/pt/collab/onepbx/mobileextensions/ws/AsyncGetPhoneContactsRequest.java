/*
 * Loads the device's phone contacts off the UI thread through ContactHelper and hands the list to
 * a PhoneContacts screen. The constructor takes its context from the fragment's activity, not from
 * the context argument. doInBackground reads contacts only while the fragment still has an
 * activity, and onPostExecute delivers the list.
 */
package pt.collab.onepbx.mobileextensions.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.ui.contacts.PhoneContacts;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;

public class AsyncGetPhoneContactsRequest extends AsyncTask<Object, Void, ArrayList<Item>> {
	/**
	 * This list is returned itself as the result, so the receiver gets this object.
	 */
	private ArrayList<Item> userContacts = new ArrayList<Item>();
    Context _context;
    Boolean _withProgress = true;
	private SherlockFragment _fragment;
    ProgressDialog dialog;

	public AsyncGetPhoneContactsRequest(SherlockFragment fragment, Context context) {
		_fragment = fragment;
		_context = fragment.getActivity();
	}

    @Override
    protected ArrayList<Item> doInBackground(Object... params) {

        ArrayList<Item> resultsString = null;

        try {

        	// A detached fragment yields an empty list, not null; the result is null only when an
        	// exception is thrown.
        	if (_fragment.getActivity() != null)
        		userContacts.addAll(ContactHelper.getInstance().getUserPhoneContacts(_fragment.getActivity().getContentResolver(), _fragment.getActivity(), _fragment.getResources()));

        	resultsString = userContacts;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultsString;

    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The fragment must be a PhoneContacts, or the cast throws on the UI thread.
     */
    @Override
    protected void onPostExecute(ArrayList<Item> result) {
        ((PhoneContacts) _fragment).responseFromGetUsersRequest(result);
    }
}
