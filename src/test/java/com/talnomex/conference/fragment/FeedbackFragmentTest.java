/*
 * Checks the feedback screens: answering the event's overall questions, rating sessions, feedback
 * by category, and behaviour offline, on a refused sign-in, and when an answer comes back after
 * the screen was left. Answers are saved through an options-menu item, and several tests read the
 * backend's stored state through backend.data() to prove a second save was sent. The offline cases
 * rely on a feedback.json copy that a first, online load leaves in the content directory. Tests
 * that need a refusal delete that copy and replace the stored USER_TOKEN with an expired one, and
 * connectivity is switched off through the shadow ConnectivityManager.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.FeedbackActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class FeedbackFragmentTest extends AppTestCase {

	private static void save(android.app.Activity screen) throws Exception {
		// Fires the save item of the screen's options menu as a tap on it would. It then waits for
		// the screen to finish, which is how a completed save shows.
		screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_mode_bar, 0);
		waitUntil(screen::isFinishing);
	}

	/** Rates the first session of the rates screen that the given screen starts. */
	private static void rateFirstSession(android.app.Activity from, int stars) throws Exception {
		// The rates screen is built from the intent the given screen started, so the caller must
		// have tapped its rates button first.
		RatesActivity rates = Robolectric.buildActivity(RatesActivity.class, nextStarted(from)).setup().get();
		ViewGroup rows = (ViewGroup) rates.findViewById(R.id.element_private_message_avatar);
		((RatingBar) rows.getChildAt(2).findViewById(R.id.footer_check)).setRating(stars); // session 101
		// Saving before returning means the rating has reached the backend by the time the caller
		// checks it.
		save(rates);
	}

	@Test
	public void answersTheEventQuestionsAndRatesSessions() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackFragment feedback = (FeedbackFragment) openMenuRow(main, "Feedback");
		waitUntil(feedback.overall::isClickable);

		// The button is clicked only after the screen has made it clickable, as waited for above.
		feedback.overall.performClick();
		QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, nextStarted(main)).setup().get();
		ViewGroup rows = (ViewGroup) questions.findViewById(R.id.element_contacts_row_email);
		assertEquals(3, rows.getChildCount()); // two rated questions and an open one
		((RatingBar) rows.getChildAt(0).findViewById(R.id.element_conference_subtitle)).setRating(4);
		((EditText) rows.getChildAt(2).findViewById(R.id.element_contacts_row_position)).setText("More coffee");
		save(questions);
		feedback.ratepanels.performClick();
		rateFirstSession(main, 5);

		// the answers come back from the backend when the screen is opened again
		openMenuRow(main, "Event info");
		openMenuRow(main, "Feedback");
		feedback.overall.performClick();
		rows = (ViewGroup) Robolectric.buildActivity(QuestionsActivity.class, nextStarted(main)).setup().get()
				.findViewById(R.id.element_contacts_row_email);
		// A delta of 0 demands the exact star count, and the same holds for the five-star check
		// below.
		assertEquals(4, ((RatingBar) rows.getChildAt(0).findViewById(R.id.element_conference_subtitle)).getRating(), 0);
		assertEquals("More coffee", ((EditText) rows.getChildAt(2).findViewById(R.id.element_contacts_row_position)).getText().toString());
		feedback.ratepanels.performClick();
		RatesActivity rates = Robolectric.buildActivity(RatesActivity.class, nextStarted(main)).setup().get();
		ViewGroup rateRows = (ViewGroup) rates.findViewById(R.id.element_private_message_avatar);
		assertEquals(5, ((RatingBar) rateRows.getChildAt(2).findViewById(R.id.footer_check)).getRating(), 0);
	}

	@Test
	public void feedbackOfACategoryRatesItsSessions() throws Exception {
		signIn("ben@example.com", "ben123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackCategoriesFragment categories = (FeedbackCategoriesFragment) openMenuRow(main, "Feedback by category");
		ListView list = (ListView) categories.getView().findViewById(R.id.underline);
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1); // Workshop
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
		waitUntil(feedback.findViewById(R.id.element_conference_img_btn)::isClickable);
		feedback.findViewById(R.id.element_conference_img_btn).performClick();
		// The category screen started the rates screen, so it is the screen passed in to build it
		// from.
		rateFirstSession(feedback, 3);
	}

	@Test
	public void theCategoryFeedbackScreenUnregistersItsBannerReceiverWhenDestroyed() throws Exception {
		signIn("ben@example.com", "ben123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackCategoriesFragment categories = (FeedbackCategoriesFragment) openMenuRow(main, "Feedback by category");
		((ListView) categories.getView().findViewById(R.id.underline)).performItemClick(null, 1, 1);
		ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup();
		feedback.pause().stop().destroy();
		// the banner receiver registered in onCreate is gone with it
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.talnomex.conference.DISPLAY_MESSAGE"))) {
			// Only receivers whose classes are declared inside FeedbackActivity are flagged, and
			// the failure message names the class.
			assertFalse(receiver.getClass().getName(), receiver.getClass().getEnclosingClass() == FeedbackActivity.class);
		}
	}

	@Test
	public void theCategoryFeedbackIsShownFromTheCacheOfflineAndRefusedWithTheRetryDialog() throws Exception {
		signIn("ben@example.com", "ben123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackCategoriesFragment categories = (FeedbackCategoriesFragment) openMenuRow(main, "Feedback by category");
		ListView list = (ListView) categories.getView().findViewById(R.id.underline);
		list.performItemClick(null, 1, 1);
		FeedbackActivity online = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
		waitUntil(online.findViewById(R.id.element_conference_img_btn)::isClickable); // leaves feedback.json

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so the same object can be put back once the offline case is
		// done.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		list.performItemClick(null, 1, 1);
		FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
		waitUntil(offline.findViewById(R.id.element_conference_img_btn)::isClickable);
		// The screen still creates a progress dialog offline, but it must not be showing once the
		// cached copy has filled the screen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// online again, but the sign-in has expired: the refusal offers another try
		shadowOf(cm).setActiveNetworkInfo(network);
		// Without the cached copy and with an expired token, the screen has nothing to fall back
		// on, and only the refusal remains.
		new File(SDCardUtil.getContentDir(main), "feedback.json").delete();
		PreferencesUtil.putString("USER_TOKEN", "expired");
		list.performItemClick(null, 1, 1);
		Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletASecondRatingOfTheSameVisitIsSentToo() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackFragment feedback = (FeedbackFragment) openMenuRow(main, "Feedback");
		waitUntil(feedback.ratepanels::isClickable);
		feedback.ratepanels.performClick();
		idle();
		// On a tablet the rates open in the pane under R.id.SRC, not in a new activity, so the
		// rows are read from that fragment.
		ViewGroup rows = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView()
				.findViewById(R.id.element_private_message_avatar);
		RatingBar first = (RatingBar) rows.getChildAt(2).findViewById(R.id.footer_check); // session 101
		first.setRating(5);
		selectMenuItem(main, R.id.action_mode_bar);
		idle();
		// The second save of the same visit must reach the backend too. The stored rate of session
		// 101 is checked to be 3, not the 5 saved first.
		first.setRating(3);
		selectMenuItem(main, R.id.action_mode_bar);
		idle();
		assertEquals(3, backend.data().getJSONArray("events").getJSONObject(0).getJSONObject("state")
				.getJSONObject("rates").getJSONObject("1").getInt("101"));
	}

	@Test
	public void offlineTheCachedFeedbackIsShownWithoutTheProgressDialog() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackFragment feedback = (FeedbackFragment) openMenuRow(main, "Feedback");
		waitUntil(feedback.overall::isClickable); // leaves feedback.json
		// Leaving the row first makes the next open build a new feedback fragment instead of
		// keeping the loaded one.
		openMenuRow(main, "Event info");

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		FeedbackFragment offline = (FeedbackFragment) openMenuRow(main, "Feedback");
		waitUntil(offline.overall::isClickable);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedFeedbackRequestOffersAnotherTry() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		// Deleting the copy first keeps a cached answer from hiding the refusal.
		new File(SDCardUtil.getContentDir(main), "feedback.json").delete();
		PreferencesUtil.putString("USER_TOKEN", "expired");
		openMenuRow(main, "Feedback");
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	public void aFeedbackRequestThatFailsAfterTheScreenWasLeftIsIgnored() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		// The feedback screen's request is held and released only after the screen has been
		// replaced and the device set offline with no cached copy. Its failure therefore arrives
		// when nothing should react to it.
		Runnable feedbackRequest = holdNextRequest();
		openMenuRow(main, "Feedback");
		openMenuRow(main, "Event info");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new File(SDCardUtil.getContentDir(main), "feedback.json").delete();
		feedbackRequest.run();
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletASecondAnswerToTheOverallQuestionsIsSentToo() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		FeedbackFragment feedback = (FeedbackFragment) openMenuRow(main, "Feedback");
		waitUntil(feedback.overall::isClickable);
		idle(); // the overall questions open beside the buttons
		ViewGroup rows = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView()
				.findViewById(R.id.element_contacts_row_email);
		RatingBar first = (RatingBar) rows.getChildAt(0).findViewById(R.id.element_conference_subtitle); // question 801
		first.setRating(5);
		selectMenuItem(main, R.id.action_mode_bar);
		// Each save is awaited at the backend before the next rating is set, so the second value
		// is seen replacing the first.
		waitUntil(() -> "5".equals(overallAnswer()));
		first.setRating(2);
		selectMenuItem(main, R.id.action_mode_bar);
		waitUntil(() -> "2".equals(overallAnswer()));
	}

	/** Anna's stored answer to question 801 at the backend. */
	private static String overallAnswer() throws Exception {
		// optString yields an empty string while question 801 has no answer, so the waits above
		// keep failing instead of throwing on a missing key. The enclosing objects must already
		// exist, or getJSONObject throws.
		return backend.data().getJSONArray("events").getJSONObject(0).getJSONObject("state")
				.getJSONObject("feedback").getJSONObject("1").optString("801");
	}
}
