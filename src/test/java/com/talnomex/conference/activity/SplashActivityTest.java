/*
 * Robolectric test of the splash screen's routing with no stored user: with the default event
 * token it starts PinActivity, and with the NW-PARTNER-DAY token it starts WelcomeActivity, each
 * time on a freshly built splash so the token stored just before is read at creation.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestCase {

	@Test
	public void withoutUserAsksTheBackendWhetherAPinIsUsed() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(PinActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

		// event 3 of the seed uses no PIN
		PreferencesUtil.putString(PreferencesUtil.EVENT_TOKEN, "NW-PARTNER-DAY");
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(WelcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
