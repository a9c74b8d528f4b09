/*
 * A fragment built through a factory that puts the given account id into its arguments bundle
 * under the key "id".
 */
package pt.collab.onepbx.mobileextensions.ui.account;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class AccountEditFragment extends SherlockFragment{
	
	public static AccountEditFragment newInstance(long accountId){
		AccountEditFragment fragment = new AccountEditFragment();
		Bundle b = new Bundle();
		b.putLong("id",accountId);
		fragment.setArguments(b);
		return fragment;
	}

}
