/*
 * Drives the polls screen as a signed-in user under Robolectric. A row of the PollsFragment
 * adapter is clicked and the SessionPollActivity is built from the intent that click started.
 * After each answer click, the tally text is polled with waitUntil. A session without a poll must
 * end in a WarningDialog. On an xlarge configuration the poll is hosted as a SessionPollFragment
 * in the main activity's R.id.SRC container, so no second activity is built.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionPollActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class PollsFragmentTest extends AppTestCase {

	@Test
	public void votesInASessionPollAndSeesTheTally() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		PollsFragment polls = (PollsFragment) openMenuRow(main, "Polls");
		polls.adapter.getView(1, null, null).performClick(); // session 101

		// The intent given to buildActivity is the one the click started, so the screen gets the
		// session that was chosen.
		SessionPollActivity poll = Robolectric.buildActivity(SessionPollActivity.class, nextStarted(main)).setup().get();
		ViewGroup answers = (ViewGroup) poll.findViewById(R.id.feedback_stars1);
		// Answers load asynchronously, so the three answer views exist only once the child count
		// reaches 3.
		waitUntil(() -> answers.getChildCount() == 3);
		assertEquals("Which platform do you ship first?",
				((TextView) poll.findViewById(R.id.event_info_sponsor_details_list)).getText().toString());
		TextView result = (TextView) poll.findViewById(R.id.mail_place);
		answers.getChildAt(2).performClick(); // Web
		// Percentages are of all votes including this one: 2 of 3 votes is 66.7%, shown rounded as
		// 67%.
		waitUntil(() -> result.getText().toString().contains("Web 2 (67%)"));
		answers.getChildAt(0).performClick(); // Anna changes her vote to Android
		// Changing the vote moves it rather than adding one: the total stays 3, so Android has 2
		// of 3 (67%) and Web 1 of 3 (33%).
		waitUntil(() -> result.getText().toString().contains("Android 2 (67%), iOS 0 (0%), Web 1 (33%)"));

		// session 102 has no poll: the error dialog offers another try
		polls.adapter.getView(2, null, null).performClick();
		// Only setup is needed here, because the dialog is what gets checked, not the activity.
		Robolectric.buildActivity(SessionPollActivity.class, nextStarted(main)).setup();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletTheFirstSessionsPollOpensBesideTheList() throws Exception {
		signIn("ben@example.com", "ben123");
		MainActivity main = launchMainFromEventList(0);
		openMenuRow(main, "Polls");
		SessionPollFragment poll = (SessionPollFragment) main.getSupportFragmentManager().findFragmentById(R.id.SRC);
		poll.getView().findViewById(R.id.event_info_sponsor_details_info).performClick(); // the second answer
		TextView result = (TextView) poll.getView().findViewById(R.id.mail_place);
		// The new vote makes two in all, so each answer holding one vote shows 1 of 2, which is
		// 50%.
		waitUntil(() -> result.getText().toString().contains("Android 0 (0%), iOS 1 (50%), Web 1 (50%)"));
	}
}
