package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import android.view.Window;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvito.fcm.FirebaseInstanceIDService;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class DeviceRegistrationTest extends AppTestCase {

	@Test
	public void newTokenIsRegisteredForTheUserWhoSignsInAndLogOutDeletesIt() throws Exception {
		// Firebase makes the token before anyone signs in: registered for a guest.
		Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
		final String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, PreferencesUtil.getString("FCM_TOKEN"));
		waitUntil(() -> backend.deviceUser(2, token) == 0 && token.equals(PreferencesUtil.getString("GCM_TOKEN")));

		// Signing in drops GCM_TOKEN; the main screen registers the token again, for Anna.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		PinActivity pin = Robolectric.buildActivity(PinActivity.class, nextStarted(splash)).setup().get();
		for (int id : new int[] { R.id.viewpager, R.id.pager_title_strip, R.id.places_info_container, R.id.event_info_directions_text }) {
			((EditText) pin.findViewById(id)).setText("6");
		}
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(pin)).setup().get();
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		((EditText) signIn.findViewById(R.id.action_b)).setText("anna@example.com");
		((EditText) signIn.findViewById(R.id.event_info_sponsor_avatar)).setText("anna123");
		signIn.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.private_conversation_title_edit_text));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(signIn)).setup().get();
		waitUntil(() -> backend.deviceUser(2, token) == 1);

		main.menu.userSettings.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.FAM).performClick();
		nextStarted(main);
		assertEquals(-1, backend.deviceUser(2, token));
	}
}
