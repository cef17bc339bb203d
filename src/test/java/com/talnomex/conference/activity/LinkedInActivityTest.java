/*
 * Covers sign-in through the LinkedIn screen without a network call. The welcome screen's button
 * starts the LinkedIn activity. Its background tasks are swallowed while it is created, and an
 * access token is put in its field by hand. Calling sendData must then store the user in
 * preferences, set the result code and start the profile editor, which fills in the first name.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.scribe.model.Token;

public class LinkedInActivityTest extends AppTestCase {

	@Test
	public void linkedInTokensSignInAndOpenTheProfileEditor() throws Exception {
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.pin4).performClick();
		Intent intent = nextStarted(welcome);

		// The LinkedIn server can't be had: its sign-in task (request token, login page) is held back,
		// and the activity goes on from where its redirect handler has the access token.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		LinkedInActivity linkedIn = Robolectric.buildActivity(LinkedInActivity.class, intent).setup().get();
		// The normal executor is restored before sendData, so any task it queues does run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		linkedIn.accessToken = new Token("li-token-clara", "li-secret");
		linkedIn.sendData();

		Intent next = nextStarted(linkedIn);
		assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
		// 122 is the result code sendData is expected to set on this activity.
		assertEquals(122, shadowOf(linkedIn).getResultCode());
		assertEquals(3, PreferencesUtil.getInt("USER_ID"));
		assertEquals("Clara Diaz", PreferencesUtil.getString("USER_NAME"));
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
		// The editor fills its fields once loading finishes, so the field is polled until the
		// first name shows up.
		waitUntil(() -> "Clara".equals(((EditText) edit.findViewById(R.id.buttonLoginLogout)).getText().toString()));
	}
}
