/*
 * One test that runs the app end to end and writes screenshots. It calls Stage.start, takes the
 * Config variant from system properties and shoots LogInScreen; given credentials, it also signs
 * in and shoots the screen that follows. The finally block always runs Stage.stop, so the servers
 * and Config flags are reset even when the run returns early or fails.
 */
package pt.collab.onepbx.mobileextensions;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.LogInScreen;

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=StartApp [-Dusername=alice -Dpassword=alice123]`.
 * Starts the stand-in servers, points the app at them, shows LogInScreen and writes target/screens/login.png;
 * given a username and password it types them, presses Login and writes the home screen to target/screens/home.png.
 * -DfeatureIM=true or -DisVarejo=true sets that variant of Config.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Stage.start();
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// an unset property gives false.
		Config.featureIM = Boolean.getBoolean("featureIM");
		Config.isVarejo = Boolean.getBoolean("isVarejo");
		try {
			ActivityController<LogInScreen> login = Robolectric.buildActivity(LogInScreen.class).setup();
			shoot(login.get(), "login");
			String username = System.getProperty("username"), password = System.getProperty("password");
			// Without both a username and a password, the run ends after the login shot.
			if (username == null || password == null) return;
			((EditText) login.get().findViewById(R.id.username)).setText(username);
			((EditText) login.get().findViewById(R.id.password)).setText(password);
			login.get().findViewById(R.id.login).performClick();
			// Sign-in ends in either a started screen or a shown alert. Waiting for either one
			// lets a refusal end the wait at once instead of running into the 30-second timeout.
			Stage.await(() -> Shadows.shadowOf(login.get()).peekNextStartedActivity() != null
					|| Stage.alert() != null);
			// With no started screen, the awaited condition means an alert is showing, so
			// Stage.alert() is not null below.
			if (Shadows.shadowOf(login.get()).peekNextStartedActivity() == null) {
				System.out.println("Sign-in refused: " + Shadows.shadowOf(Stage.alert()).getMessage());
				return;
			}
			Intent next = Shadows.shadowOf(login.get()).getNextStartedActivity();
			// The next screen's class comes from the started intent, and the screen is built with
			// that intent.
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Three seconds of wall time, with the main looper idling, let the screen's
			// asynchronous loads finish before the shot.
			long until = System.currentTimeMillis() + 3000;
			Stage.await(() -> System.currentTimeMillis() > until);
			shoot(screen, "home");
		} finally {
			Stage.stop();
		}
	}

	static void shoot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes its size from the laid-out decor view, so the activity must be set up
		// first: createBitmap throws on a zero width or height. NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file + " (" + activity.getClass().getSimpleName() + ")");
	}
}
