// Stand-in for the push (GCM) client's broadcast receiver: the app declares it in its manifest, and it
// hands each broadcast it gets (a push, a connectivity change) to the app's push service, the service
// of the app that takes "com.google.android.c2dm.intent.RECEIVE", by starting it with that intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent push = new Intent(GCMIntentService.ACTION_RECEIVE).setPackage(context.getPackageName());
		for (ResolveInfo service : context.getPackageManager().queryIntentServices(push, 0))
			context.startService(new Intent(intent).setClassName(context, service.serviceInfo.name));
	}
}
