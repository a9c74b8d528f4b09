// Stand-in for the push (GCM) client's receiving service: a plain Service that hands every Intent it
// is started with to onMessage. A push is delivered by starting the subclass with action
// "com.google.android.c2dm.intent.RECEIVE" and the push's extras; other actions (a connectivity
// change) are handed on the same way.
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onMessage on one worker thread, in arrival order, so a handler may wait for services it
 * starts. Stops itself once the last started message is handled.
 */
public abstract class GCMIntentService extends Service {

	/** Action of a received push. */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private ExecutorService worker;
	private Handler main;

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		main = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || intent.getAction() == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		worker.execute(new Runnable() {
			public void run() {
				try {
					onMessage(GCMIntentService.this, intent);
				} catch (RuntimeException e) {
					onError(GCMIntentService.this, e.toString());
				}
				main.post(new Runnable() {
					public void run() {
						stopSelf(startId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
