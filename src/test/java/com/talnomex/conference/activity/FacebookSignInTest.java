/*
 * Follows a Facebook sign-in from the welcome screen. The app stores a user id and token, asks for
 * an email on EmailChangeActivity and passes it on to the profile screen. The saved profile then
 * reaches the backend under that email.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookSignInTest extends AppTestCase {

	@Test
	public void facebookSessionSignsInAndAsksForTheEmail() throws Exception {
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.pin3).performClick();
		Intent next = nextStarted(welcome);
		assertEquals(EmailChangeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("face", next.getStringExtra("from"));
		assertTrue(PreferencesUtil.getInt("USER_ID") >= 10000);
		// USER_ID and USER_TOKEN are stored before any email is given, so the Facebook session
		// alone signs the user in.
		assertFalse(PreferencesUtil.getString("USER_TOKEN").isEmpty());

		EmailChangeActivity email = Robolectric.buildActivity(EmailChangeActivity.class, next).setup().get();
		((EditText) email.findViewById(R.id.edit_profile_age)).setText("fb.user@example.com");
		selectMenuItem(email, R.id.button_no_opinion);
		Intent edit = nextStarted(email);
		assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("fb.user@example.com", edit.getStringExtra("email"));

		EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
		// idle gives the profile screen's background calls about a second to answer before the
		// names are typed.
		idle();
		((EditText) profile.findViewById(R.id.buttonLoginLogout)).setText("Finn");
		((EditText) profile.findViewById(R.id.drawer_layout)).setText("Berg");
		selectMenuItem(profile, R.id.button_no_opinion);
		waitUntil(profile::isFinishing);
		JSONArray users = backend.data().getJSONArray("users");
		// The newest account is the last entry in the backend's users, and its stored email must
		// be the one typed on the email screen.
		assertEquals("fb.user@example.com", users.getJSONObject(users.length() - 1).getString("email"));
	}
}
