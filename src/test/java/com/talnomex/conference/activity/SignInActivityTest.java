/*
 * Robolectric tests of the e-mail sign-in screen. openSignIn goes from a welcome screen launched
 * with a PIN to SignInActivity, fills both fields and fires the menu action that submits them. One
 * test checks what a successful sign-in stores in preferences and in the app's session list, the
 * other that a refused password leaves no user id and starts no screen.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SignInActivityTest extends AppTestCase {

	private SignInActivity openSignIn(String email, String password) throws Exception {
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		((EditText) signIn.findViewById(R.id.action_b)).setText(email);
		((EditText) signIn.findViewById(R.id.event_info_sponsor_avatar)).setText(password);
		// The menu action is fired only after both fields are set, since it submits what they hold
		// at that moment.
		selectMenuItem(signIn, R.id.private_conversation_title_edit_text);
		return signIn;
	}

	@Test
	public void signInStoresTheUserLoadsProfileAndScheduleAndOpensMain() throws Exception {
		SignInActivity signIn = openSignIn("anna@example.com", "anna123");
		assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
		assertEquals(1, PreferencesUtil.getInt("USER_ID"));
		assertFalse(PreferencesUtil.getString("USER_TOKEN").isEmpty());
		assertEquals("Anna Berg", PreferencesUtil.getString("USER_NAME"));
		assertEquals("Fjordline / Product Manager", PreferencesUtil.getString("USER_COMPANY"));
		assertFalse(App.getSessionList().isEmpty());
		// The sign-in screen must also set exactly result code 122 for whoever started it.
		assertEquals(122, shadowOf(signIn).getResultCode());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheAppsMessage() throws Exception {
		SignInActivity signIn = openSignIn("anna@example.com", "wrong");
		// The refusal only arrives after the backend answers, so the test polls until the latest
		// dialog is a WarningDialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		assertEquals(signIn.getString(R.string.getting_messages_), info.getText().toString());
		// USER_ID must still read -1, the same value CalendarTest expects after a sign-out, so a
		// failed sign-in stores no user id.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		// A null next intent means the refusal opened no screen.
		assertNull(shadowOf(signIn).getNextStartedActivity());
	}
}
