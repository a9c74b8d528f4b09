package pt.collab.onepbx.mobileextensions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.collab.onepbx.mobileextensions.R;

@RunWith(RobolectricTestRunner.class)
public class LogInScreenTest {

	@Test
	public void showsTheLoginFormWithLoginDisabledWhileAFieldIsEmpty() {
		LogInScreen screen = Robolectric.buildActivity(LogInScreen.class).setup().get();
		EditText username = (EditText) screen.findViewById(R.id.username);
		EditText password = (EditText) screen.findViewById(R.id.password);
		Button login = (Button) screen.findViewById(R.id.login);
		assertEquals(View.VISIBLE, username.getVisibility());
		assertFalse(login.isEnabled());
		username.setText("alice");
		assertFalse(login.isEnabled());
		password.setText("alice123");
		assertTrue(login.isEnabled());
		username.setText("");
		assertFalse(login.isEnabled());
	}
}
