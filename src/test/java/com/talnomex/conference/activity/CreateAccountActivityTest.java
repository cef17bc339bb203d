/*
 * Takes a new user from PIN "1234" through the welcome screen, account creation and profile
 * editing into the main screen. It then checks the stored id, name and company, and that the new
 * email and password sign in again to the same account.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreateAccountActivityTest extends AppTestCase {

	@Test
	public void signUpThenFillTheProfileAndEnter() throws Exception {
		WelcomeActivity welcome = launchWelcome("1234");
		welcome.findViewById(R.id.pin_ok).performClick();
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, nextStarted(welcome)).setup().get();
		((EditText) create.findViewById(R.id.expanded_menu)).setText("Zoe");
		((EditText) create.findViewById(R.id.checkbox)).setText("Young");
		((EditText) create.findViewById(R.id.shortcut)).setText("zoe@example.com");
		((EditText) create.findViewById(R.id.radio)).setText("zoe123");
		// This menu item submits the form. The next screen started must be EditProfileActivity,
		// and by then USER_ID must hold the new account's id.
		selectMenuItem(create, R.id.question_text);

		Intent next = nextStarted(create);
		assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
		int id = PreferencesUtil.getInt("USER_ID");
		assertTrue(id > 0);
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
		// The name typed on the create screen carries over to the profile screen.
		assertEquals("Zoe", ((EditText) edit.findViewById(R.id.buttonLoginLogout)).getText().toString());
		((EditText) edit.findViewById(R.id.toolbar_shadow)).setText("Young Studio");
		selectMenuItem(edit, R.id.button_no_opinion);
		assertEquals(MainActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
		// USER_NAME joins the two typed names with a space: "Zoe" and "Young" give "Zoe Young".
		assertEquals("Zoe Young", PreferencesUtil.getString("USER_NAME"));
		assertEquals("Young Studio", PreferencesUtil.getString("USER_COMPANY"));

		// the new account signs in with its password
		signIn("zoe@example.com", "zoe123");
		// signIn overwrites USER_ID with the backend's answer, so an equal id shows the password
		// was stored for this same account.
		assertEquals(id, PreferencesUtil.getInt("USER_ID"));
	}
}
