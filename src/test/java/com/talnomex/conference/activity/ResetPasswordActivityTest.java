/*
 * Exercises the password reminder and password change flows against the test backend's user data.
 * One test gives the first backend user an address with a plus sign and a subdomain. The reminder
 * must still reach that user's record, which the test sees as the reminders count going to 1.
 * Another test leaves the screen before the reply comes back, and then no warning dialog may
 * appear. The last test goes through the whole reminder, closes its confirmation dialog, sets a
 * new password and signs in again with it.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ResetPasswordActivityTest extends AppTestCase {

	@Test
	public void anAddressWithAPlusAndASubdomainGetsItsReminder() throws Exception {
		// The JSONObject is the backend's live user record, so putting a new email here changes
		// what the backend matches, and reminders can be read back from it.
		JSONObject anna = backend.data().getJSONArray("users").getJSONObject(0);
		anna.put("email", "ana.lee+conf@mail.example-event.org");
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		signIn.findViewById(R.id.edit_profile_email_enabled).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, nextStarted(signIn)).setup().get();
		((EditText) reset.findViewById(R.id.feedback_stars5)).setText("ana.lee+conf@mail.example-event.org");
		// The reminder request is sent from an options menu item. Its confirmation is a
		// WarningDialog that appears after the reply.
		selectMenuItem(reset, R.id.button_no_opinion);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals(1, anna.optInt("reminders"));
	}

	@Test
	public void aReminderAnsweredAfterTheScreenWasLeftShowsNoDialog() throws Exception {
		JSONObject anna = backend.data().getJSONArray("users").getJSONObject(0);
		// Built with no intent, so the screen is opened directly, not reached from sign-in.
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.feedback_stars5)).setText("anna@example.com");
		selectMenuItem(reset, R.id.button_no_opinion);
		// The screen is left before the backend has replied.
		reset.onBackPressed();
		waitUntil(() -> anna.optInt("reminders") == 1);
		// After the backend has counted the reminder, idle() runs any pending reply handling, so a
		// dialog it would show has had its chance to appear.
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	public void remindThenSetANewPassword() throws Exception {
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		signIn.findViewById(R.id.edit_profile_email_enabled).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, nextStarted(signIn)).setup().get();
		((EditText) reset.findViewById(R.id.feedback_stars5)).setText("anna@example.com");
		selectMenuItem(reset, R.id.button_no_opinion);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		WarningDialog done = (WarningDialog) ShadowDialog.getLatestDialog();
		assertEquals(reset.getString(R.string.cannot_sign_in_with_this_linkedin_account_),
				((TextView) done.findViewById(R.id.webView)).getText().toString());
		// Confirming the dialog closes the reset screen.
		done.findViewById(R.id.pin1).performClick();
		assertTrue(reset.isFinishing());

		// signed in again, Anna sets a new password on SetPasswordActivity
		signIn("anna@example.com", "anna123");
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		((EditText) set.findViewById(R.id.webPage)).setText("anna456");
		set.findViewById(R.id.grid).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(set).getComponent().getClassName());
		// Clearing preferences removes the earlier session, so the user id read next can only come
		// from signing in with the new password.
		PreferencesUtil.clearPreferences();
		signIn("anna@example.com", "anna456");
		assertEquals(1, PreferencesUtil.getInt("USER_ID"));
	}
}
