package pt.collab.onepbx.mobileextensions;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.collab.onepbx.mobileextensions.config.Config;
import stubs.im.IMServer;
import stubs.pbx.PresenceServer;

/**
 * Test and try helper: starts the stand-in servers on 127.0.0.1 and points the app at them through its own
 * settings (the default preferences the server settings dialog writes), as a user would.
 */
public class Stage {

	public static final File DATA = new File("stubs/pbx/users.json");
	public static PresenceServer pbx;
	public static int imPort;

	public static void start() throws Exception {
		pbx = PresenceServer.start(0, DATA);
		imPort = IMServer.start(0, DATA);
		pointAt(pbx.getUrl(), "ws://127.0.0.1:" + imPort);
	}

	public static void pointAt(String url, String im) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("webserviceurl", url).putString("webservicegsm", url)
				.putString("webserviceim", im).putString("proxy", "127.0.0.1")
				.putString("port", "5060").putString("transport", "udp").commit();
	}

	public static void stop() {
		if (pbx != null) pbx.stop();
		IMServer.stop();
		pbx = null;
		Config.featureIM = false;
		Config.isVarejo = false;
		Config.isModeIndividual = false;
		Config.isVisibleQV = false;
		Config.showConfiguration = false;
	}

	/** The alert on screen, if any (progress dialogs left out). */
	public static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks answer on it). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}
}
