/*
 * Tests the PIN screen. A known event PIN reaches the welcome screen and passes the PIN and a
 * result code of 0 as intent extras, with the pin_ok view visible. An unknown PIN shows a toast
 * and starts nothing. A PIN tied to an existing account still reaches welcome, but with that view
 * invisible.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PinActivityTest extends AppTestCase {

	@Test
	public void eventPinLeadsToWelcome() throws Exception {
		WelcomeActivity welcome = launchWelcome("6666");
		assertEquals("6666", welcome.getIntent().getStringExtra("pin"));
		// -1 is the fallback value, so reading 0 shows the extra was really set.
		assertEquals(0, welcome.getIntent().getIntExtra("result", -1));
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.pin_ok).getVisibility());
	}

	@Test
	public void wrongPinIsRefusedAndATakenPinOffersOnlySignIn() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent pinIntent = nextStarted(splash);
		PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
		typePin(pin, "9999");
		// The refusal appears as a toast only after the PIN has been checked, so the test waits
		// for one.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
		// A null here means the wrong PIN started no activity.
		assertNull(shadowOf(pin).getNextStartedActivity());

		// 4321 belongs to Anna's account: the create-account button is hidden
		pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
		typePin(pin, "4321");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(pin)).setup().get();
		// INVISIBLE here, compared with VISIBLE for the event PIN in the first test.
		assertEquals(View.INVISIBLE, welcome.findViewById(R.id.pin_ok).getVisibility());
	}
}
