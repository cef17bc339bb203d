/*
 * Covers questions in three places: the session list in a QuestionsFragment, a session's question
 * rows in SessionQuestionsActivity with voting and a popular tab, and SendQuestionActivity for
 * posting. Menu commands are fired through the window's options panel by item id rather than by
 * touching a menu view. On phones each next screen is built from the intent the previous one
 * started, through openScreen, so that setup and the first looper idle happen together. The xlarge
 * cases read the SessionQuestionsFragment placed in MainActivity's R.id.SRC container instead,
 * including after the activity is recreated.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class QuestionsFragmentTest extends AppTestCase {

	/** Shows a screen whose answers arrive after its first frame and options menu, as on a device. */
	private static <T extends Activity> ActivityController<T> openScreen(Class<T> type, Intent intent) {
		// Holding the backend monitor for the whole setup and idle means any code that also
		// synchronizes on backend waits until the screen has drawn and built its options menu.
		synchronized (backend) {
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			// The main looper is paused under Robolectric, so idling it for 100 ms of clock time
			// runs the tasks posted during setup before the caller continues.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return controller;
		}
	}

	/**
	 * Reads the text of the view with the given id inside the row at the given position; if that
	 * row does not exist yet, getChildAt returns null and the call throws.
	 */
	private static String text(ViewGroup rows, int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void listsVotesAndAsksQuestions() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		QuestionsFragment sessions = (QuestionsFragment) openMenuRow(main, R.string.push_beacon_nearby1);
		assertEquals(8, sessions.adapter.getCount()); // a header and the 7 sessions open for questions
		sessions.adapter.getView(1, null, null).performClick(); // session 101

		ActivityController<SessionQuestionsActivity> controller = openScreen(SessionQuestionsActivity.class, nextStarted(main));
		SessionQuestionsActivity screen = controller.get();
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.save_layout);
		// Session 101 has two questions, so the list counts as loaded once both rows are there.
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals("Will the slides be shared?", text(rows, 0, R.id.text_input_password_toggle));
		assertEquals(screen.getString(R.string.title), text(rows, 1, R.id.directions_info_title)); // Anna's vote

		// Voting on the first row flips its label to the voted string and makes its count start
		// with 1; waitUntil covers the round trip.
		rows.getChildAt(0).findViewById(R.id.directions_info_title).performClick();
		waitUntil(() -> text(rows, 0, R.id.directions_info_title).equals(screen.getString(R.string.title)));
		assertTrue(text(rows, 0, R.id.mapview).startsWith("1"));
		// The popular tab reorders the rows, so a different question comes first.
		screen.getSupportActionBar().selectTab(screen.tabPopular);
		waitUntil(() -> text(rows, 0, R.id.text_input_password_toggle).equals("How do you handle flaky networks?"));

		screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_layout, 0);
		SendQuestionActivity send = openScreen(SendQuestionActivity.class, nextStarted(screen)).get();
		// Sending with an empty text field is refused with a toast, and the activity stays open.
		send.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_title_text, 0);
		assertEquals(send.getString(R.string.terms_of_service_title), ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.feedback_rate_layout)).setText("What about tablets?");
		send.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_title_text, 0);
		// Once the text is filled in, the same command posts the question and finishes the
		// activity.
		waitUntil(send::isFinishing);

		controller.pause().resume(); // back on the questions: the popular tab reloads
		// The reload lists the new question third, after the two that were already there.
		waitUntil(() -> rows.getChildCount() == 3);
		assertEquals("What about tablets?", text(rows, 2, R.id.text_input_password_toggle));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletTheQuestionsOpenBesideTheSessions() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		openMenuRow(main, R.string.push_beacon_nearby1);
		// On xlarge the question list opens in the R.id.SRC container of MainActivity itself,
		// without a new activity.
		SessionQuestionsFragment questions = (SessionQuestionsFragment) main.getSupportFragmentManager().findFragmentById(R.id.SRC);
		ViewGroup rows = (ViewGroup) questions.getView().findViewById(R.id.save_layout);
		waitUntil(() -> rows.getChildCount() == 2); // session 101, newest first
		rows.getChildAt(0).findViewById(R.id.directions_info_title).performClick();
		waitUntil(() -> text(rows, 0, R.id.directions_info_title).equals(main.getString(R.string.title)));
		rows.getChildAt(0).findViewById(R.id.directions_info_title).performClick(); // the vote taken back
		// A second click toggles the label back to its unvoted string.
		waitUntil(() -> text(rows, 0, R.id.directions_info_title).equals(main.getString(R.string.thank_you_for_attending_2)));

		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_layout, 0);
		SendQuestionActivity send = Robolectric.buildActivity(SendQuestionActivity.class, nextStarted(main)).setup().get();
		((EditText) send.findViewById(R.id.feedback_rate_layout)).setText("Is there a recording?");
		// Here the question is sent by clicking the view with this id rather than through the
		// options panel.
		send.findViewById(R.id.collapseActionView).performClick();
		waitUntil(send::isFinishing);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletTheQuestionsBesideTheSessionsOpenAgainAfterARotation() throws Exception {
		signIn("anna@example.com", "anna123");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A controller is kept for MainActivity so the activity can later be recreated, as on a
		// rotation.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
		idle();
		openMenuRow(controller.get(), R.string.push_beacon_nearby1);
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof SessionQuestionsFragment);
		// recreate destroys the activity and builds a new one, so controller.get() must be read
		// again; the old reference would point at the destroyed instance.
		controller.recreate();
		idle();
		MainActivity main = controller.get();
		// The menu row is opened again on the new instance, and its pane must still load both
		// rows.
		openMenuRow(main, R.string.push_beacon_nearby1);
		ViewGroup rows = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView().findViewById(R.id.save_layout);
		waitUntil(() -> rows.getChildCount() == 2);
	}
}
