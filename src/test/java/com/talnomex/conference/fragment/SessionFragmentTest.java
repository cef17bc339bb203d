/*
 * On xlarge screens MainActivity places a SessionFragment in its R.id.SRC container next to the
 * schedule. These cases read the pane's title, pick other sessions with
 * SessionActivityTest.tapSession, and follow a list tap in the pane to ProfileActivity. One case
 * holds the favourite request until another session has been chosen, then checks that the first
 * session is still marked.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.App;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SessionActivityTest;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class SessionFragmentTest extends AppTestCase {

	/**
	 * Reads the title view inside the R.id.SRC pane; it throws if the pane has no such view yet,
	 * so callers wait for the fragment first.
	 */
	private static String paneTitle(MainActivity main) {
		return ((TextView) main.findViewById(R.id.SRC).findViewById(R.id.feedback_question_open_et_ll)).getText().toString();
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletTheChosenSessionOpensBesideTheSchedule() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// the first session of the first day is shown at once
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof SessionFragment);
		assertEquals("Opening keynote: Building for the next billion", paneTitle(main));

		SessionActivityTest.tapSession(main, "Panel: Privacy by design");
		waitUntil(() -> paneTitle(main).equals("Panel: Privacy by design"));
		((ListView) main.findViewById(R.id.SRC).findViewById(R.id.SRC_OUT)).performItemClick(null, 1, 1);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("ID", -1));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aFavouriteAnsweredAfterAnotherSessionWasChosenIsKept() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof SessionFragment);
		// The favourite request started by the next click is held until favourite.run().
		Runnable favourite = holdNextRequest();
		main.findViewById(R.id.SRC).findViewById(R.id.feedback_rate_text2).performClick();
		SessionActivityTest.tapSession(main, "Panel: Privacy by design");
		waitUntil(() -> paneTitle(main).equals("Panel: Privacy by design"));
		favourite.run();
		idle();
		// The response must be applied to the session it was made for, the first in
		// App.getSessionList(), even though the pane now shows another session.
		assertTrue(SessionFactory.isSessionFavourite(App.getSessionList().get(0)));
	}
}
