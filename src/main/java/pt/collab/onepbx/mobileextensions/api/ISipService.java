/*
 * Binder interface with an in-process Stub: the Stub registers itself under its descriptor, and
 * asInterface returns it only when the binder lives in the same process.
 */
package pt.collab.onepbx.mobileextensions.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What NubitalkService offers to the screens bound to it, in the shape of an AIDL interface. The
 * service runs in the app's process, so asInterface hands back the service's own Stub.
 */
public interface ISipService extends IInterface {

	/**
	 * Calls the number (or SIP URI) from the account with that id. The boolean is not used by
	 * this service; callers pass false.
	 */
	void makeCall(String number, int accountId, boolean flag) throws RemoteException;

	/**
	 * Applies the codec priorities stored in the preferences to the SIP stack.
	 */
	void setCodecsPriorities() throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {

		/**
		 * Used both by attachInterface and by queryLocalInterface; the two must match for
		 * asInterface to find the Stub.
		 */
		private static final String DESCRIPTOR = "pt.collab.onepbx.mobileextensions.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder or one that is not a local ISipService.
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface, so this gives null instead of
			// a proxy, and callers must handle null.
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
