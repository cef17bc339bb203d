package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import android.view.Window;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvito.fcm.FirebaseInstanceIDService;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class DeviceRegistrationTest extends AppTestCase {

	/** The user the backend has the push token registered for (0 a guest), -1 when it has none. */
	private static int deviceUser(String token) throws Exception {
		JSONObject devices = backend.data().getJSONArray("events").getJSONObject(0).optJSONObject("devices");
		return devices == null ? -1 : devices.optInt(token, -1);
	}

	@Test
	public void newTokenIsRegisteredForTheUserWhoSignsInAndLogOutDeletesIt() throws Exception {
		// Firebase makes the token before anyone signs in: registered for a guest.
		Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
		final String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, PreferencesUtil.getString("FCM_TOKEN"));
		waitUntil(() -> deviceUser(token) == 0 && token.equals(PreferencesUtil.getString("GCM_TOKEN")));

		// Signing in drops GCM_TOKEN; the main screen registers the token again, for Anna.
		WelcomeActivity welcome = launchWelcome("6666");
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		((EditText) signIn.findViewById(R.id.action_b)).setText("anna@example.com");
		((EditText) signIn.findViewById(R.id.event_info_sponsor_avatar)).setText("anna123");
		signIn.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.private_conversation_title_edit_text));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(signIn)).setup().get();
		waitUntil(() -> deviceUser(token) == 1);

		openSettings(main).findViewById(R.id.FAM).performClick();
		nextStarted(main);
		assertEquals(-1, deviceUser(token));
	}
}
