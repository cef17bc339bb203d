/*
 * Exercises the private-messages screen reached from the fourth menu row: the conversation list,
 * choosing a recipient, sending, paging older messages, a recipient who refuses messages, message
 * ages, push delivery, late replies and restoring state. On the default layout a conversation
 * opens as PrivateConversationActivity; the tests configured with xlarge-land read it from the
 * fragment at id SRC beside the list instead. Backend messages are added through backend.data()
 * before sign-in or before a push, so the screens load the changed data. The helpers rows, text
 * and date turn adapter items and message views into strings for the assertions.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.activity.PushNotificationTest;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.model.Conversation;
import com.talnomex.vr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesFragmentTest extends AppTestCase {

	/**
	 * Each conversation becomes the partner's first name, a colon and the message, in adapter
	 * order, so a whole list can be compared as one string; an empty adapter gives an empty list.
	 */
	static List<String> rows(MessagesFragment f) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < f.adapter.getCount(); i++) {
			Conversation c = (Conversation) f.adapter.getItem(i);
			rows.add(c.getWith().getFirstName() + ": " + c.getMessage());
		}
		return rows;
	}

	@Test
	public void aNewMessageToAChosenRecipientIsListedFirstAfterwards() throws Exception {
		signIn("anna@example.com", "anna123");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class,
				nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
		MainActivity main = mc.get();
		idle();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		// Menu position 3 is the fourth row, which puts a MessagesFragment into main_content; it
		// is kept final because the closing wait reads it.
		final MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		// These two conversations are the starting list; the new one is later expected above both.
		assertEquals("[Frank: Drop by the Acme Cloud booth for a demo., Ben: Sure, see you there!]", rows(messages).toString());

		// The menu item with this id starts the recipient picker, which is built from the intent
		// main started.
		selectMenuItem(main, R.id.private_conversation_recipient_clear_button);
		PrivateMessageRecipientActivity recipient = Robolectric.buildActivity(PrivateMessageRecipientActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		final ListView people = (ListView) recipient.findViewById(R.id.SRC_OUT);
		assertEquals(10 + 1, people.getCount()); // a page of attendees and the load-more footer
		// This menu item shows the search field typed into next; the wait for 1 + 1 rows is the
		// single match plus the load-more footer.
		selectMenuItem(recipient, R.id.element_user_avatar_img_btn);
		((EditText) recipient.findViewById(com.facebook.R.id.display_always)).setText("kira");
		waitUntil(() -> people.getCount() == 1 + 1);
		// Picking the match finishes the picker and starts the conversation, whose intent carries
		// the picked person's full name as the name extra.
		people.getAdapter().getView(0, null, people).performClick();
		assertTrue(recipient.isFinishing());
		Intent chat = shadowOf(recipient).getNextStartedActivity();
		assertEquals("Kira Lee", chat.getStringExtra("name"));
		ActivityController<PrivateConversationActivity> cc = Robolectric.buildActivity(PrivateConversationActivity.class, chat).setup();
		PrivateConversationActivity conversation = cc.get();
		idle();
		ViewGroup shown = (ViewGroup) conversation.findViewById(R.id.feedback_stars3);
		// A new conversation starts with no message views, so the last child checked later can
		// only be the sent message.
		assertEquals(0, shown.getChildCount());

		// an empty message is refused; a written one is sent and shown
		conversation.findViewById(R.id.feedback_stars4).performClick();
		assertEquals(conversation.getString(R.string.sponsors), ShadowToast.getTextOfLatestToast());
		EditText text = (EditText) conversation.findViewById(R.id.ratingBarLayout4);
		text.setText("Hello Kira");
		conversation.findViewById(R.id.feedback_stars4).performClick();
		// The field is emptied once the message is sent, so the last child is read only after
		// that.
		waitUntil(() -> text.getText().length() == 0);
		assertEquals("Hello Kira", text(shown, shown.getChildCount() - 1));

		// back on the list, which loads again and shows the new conversation first
		cc.pause().stop().destroy();
		mc.pause().resume();
		// Three rows are the two starting conversations plus the new one; waiting for that count
		// keeps the check at index 0 from reading the list as it was before the reload.
		waitUntil(() -> rows(messages).size() == 3);
		assertEquals("Kira: Hello Kira", rows(messages).get(0));
	}

	@Test
	public void aConversationShowsTheLatestMessagesAndOlderOnesWhenScrolledToTheTop() throws Exception {
		// Eleven notes are posted as the second user to MESSAGES_SERVICE with 1 appended, before
		// switching to the first user; with the two earlier messages of that conversation this
		// gives 13 in all.
		signIn("ben@example.com", "ben123");
		for (int i = 1; i <= 11; i++) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", "Note " + i);
			WebServiceClient.doPost(NetworkUtils.MESSAGES_SERVICE + 1, params);
		}
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertEquals("Ben: Note 11", rows(messages).get(0));
		ListView list = (ListView) messages.getView().findViewById(R.id.ratingBarLayout2);
		list.getAdapter().getView(0, null, list).performClick();
		PrivateConversationActivity conversation = Robolectric.buildActivity(PrivateConversationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		final ViewGroup shown = (ViewGroup) conversation.findViewById(R.id.feedback_stars3);
		// Only the latest ten are shown at first, so the top one is Note 2 and Note 1 and the two
		// earlier messages are held back.
		assertEquals(10, shown.getChildCount());
		assertEquals("Note 2", text(shown, 0));

		ScrollView scroll = (ScrollView) conversation.findViewById(R.id.ratingBar2);
		// Scrolling down and then back to 0 gives a real change of position; a scrollTo(0, 0) from
		// 0 alone would not move the view.
		scroll.scrollTo(0, 100);
		scroll.scrollTo(0, 0);
		// 13 is the 10 shown plus the 3 held back, which puts the oldest message at index 0 and
		// Note 11 at index 12.
		waitUntil(() -> shown.getChildCount() == 13);
		assertEquals("Hi Anna, shall we meet at the reception?", text(shown, 0));
		assertEquals("Note 11", text(shown, 12));
	}

	@Test
	public void someoneWhoRefusesPrivateMessagesGetsNoMessageField() throws Exception {
		// The search below finds a person who refuses private messages, so the conversation must
		// hide the view with id send_question_send_btn.
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		selectMenuItem(main, R.id.private_conversation_recipient_clear_button);
		PrivateMessageRecipientActivity recipient = Robolectric.buildActivity(PrivateMessageRecipientActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		selectMenuItem(recipient, R.id.element_user_avatar_img_btn);
		((EditText) recipient.findViewById(com.facebook.R.id.display_always)).setText("grace");
		final ListView people = (ListView) recipient.findViewById(R.id.SRC_OUT);
		// One match plus the load-more footer, as in the first test.
		waitUntil(() -> people.getCount() == 1 + 1);
		people.getAdapter().getView(0, null, people).performClick();
		PrivateConversationActivity conversation = Robolectric.buildActivity(PrivateConversationActivity.class,
				shadowOf(recipient).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, conversation.findViewById(R.id.send_question_send_btn).getVisibility());
	}

	@Test
	public void aMonthOldMessageShowsItsAgeInMonths() throws Exception {
		// The fixture message is 43200 minutes old, which is 30 × 24 × 60 minutes, so its age
		// label must match changeSecondsToDate for 30 × 24 × 60 × 60 seconds.
		addMonthOldMessageFromFrankToAnna();
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ListView list = (ListView) messages.getView().findViewById(R.id.ratingBarLayout2);
		list.getAdapter().getView(0, null, list).performClick();
		PrivateConversationActivity conversation = Robolectric.buildActivity(PrivateConversationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		ViewGroup shown = (ViewGroup) conversation.findViewById(R.id.feedback_stars3);
		assertEquals("Welcome to Northwind!", text(shown, 0));
		assertEquals(Calculation.changeSecondsToDate(30 * 24 * 60 * 60, conversation), date(shown, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the dates are refreshed every minute
		// The same label is expected after the minute's refresh, so the refresh must not change a
		// month-old age.
		assertEquals(Calculation.changeSecondsToDate(30 * 24 * 60 * 60, conversation), date(shown, 0));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aMonthOldMessageShowsItsAgeInMonthsBesideTheList() throws Exception {
		addMonthOldMessageFromFrankToAnna();
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		// On xlarge-land the conversation fragment at id SRC sits beside the list and shows a
		// conversation without any row being clicked.
		ViewGroup shown = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView().findViewById(R.id.feedback_stars3);
		assertEquals("Welcome to Northwind!", text(shown, 0));
		// The label is formatted with main as the context, since no separate conversation activity
		// exists on this layout.
		assertEquals(Calculation.changeSecondsToDate(30 * 24 * 60 * 60, main), date(shown, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the dates are refreshed every minute
		assertEquals(Calculation.changeSecondsToDate(30 * 24 * 60 * 60, main), date(shown, 0));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aConversationBesideTheListShowsANewMessageOfItsPartner() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		final ViewGroup shown = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView().findViewById(R.id.feedback_stars3);
		final int before = shown.getChildCount();
		// The message is put into the backend before the push, so it is already there when the
		// conversation reacts to the push.
		backend.data().getJSONArray("events").getJSONObject(0).getJSONArray("messages").put(new JSONObject(
				"{\"id\": 1201, \"from\": 6, \"to\": 1, \"message\": \"Still at the booth?\", \"read\": false, \"minutes_ago\": 0}"));
		PushNotificationTest.push("{\"type\":1,\"person_id\":6,\"person_name\":\"Frank Green\",\"message_body\":\"Still at the booth?\",\"avatar_timestamp\":0}");
		// before is counted ahead of the push, so the new message is expected at exactly that
		// index, right after the ones already shown.
		waitUntil(() -> shown.getChildCount() == before + 1);
		assertEquals("Still at the booth?", text(shown, before));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aConversationThatFailsAfterAnotherWasChosenIsIgnored() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ListView list = (ListView) messages.getView().findViewById(R.id.ratingBarLayout2);
		// Both row views are made before the executor is replaced; position 1 and position 0 are
		// the two conversations of the starting list.
		View ben = list.getAdapter().getView(1, null, list);
		View frank = list.getAdapter().getView(0, null, list);
		List<Runnable> requests = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add); // the requests answer only once other conversations were chosen
		ViewGroup chat = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView();
		((EditText) chat.findViewById(R.id.ratingBarLayout4)).setText("Hello Frank");
		// The send is queued rather than run, and the two clicks then switch conversations twice,
		// so the queued request belongs to a conversation that is no longer the chosen one.
		chat.findViewById(R.id.feedback_stars4).performClick();
		ben.performClick();
		idle();
		frank.performClick();
		idle();
		// The network is dropped before the queued requests run so that they fail; the assertion
		// is that this failure shows no WarningDialog.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Runnable request : requests) {
			request.run();
		}
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aConversationBesideTheListIsRestoredAfterTheProcessWasKilled() throws Exception {
		signIn("anna@example.com", "anna123");
		Intent start = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, start).setup();
		((MenuListFragment) mc.get().getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		assertTrue(mc.get().getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof PrivateConversationFragment);
		// Saving state, stopping, and building a new MainActivity from the same intent and that
		// bundle mimics a killed process; the restored screen must rebuild the conversation pane
		// instead of finishing.
		Bundle state = new Bundle();
		mc.pause().saveInstanceState(state).stop();
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, start).setup(state).get();
		idle();
		assertFalse(restored.isFinishing());
	}

	/**
	 * Appends a read message from user 6 to user 1, 43200 minutes old, to the first event's
	 * messages; callers run it before signIn so the screens load it.
	 */
	static void addMonthOldMessageFromFrankToAnna() throws Exception {
		backend.data().getJSONArray("events").getJSONObject(0).getJSONArray("messages").put(new JSONObject(
				"{\"id\": 1200, \"from\": 6, \"to\": 1, \"message\": \"Welcome to Northwind!\", \"read\": true, \"minutes_ago\": 43200}"));
	}

	/**
	 * Reads the age label, the view with id com_facebook_body_frame inside the i-th message view;
	 * the tests compare it with the formatted month.
	 */
	static String date(ViewGroup shown, int i) {
		return ((TextView) shown.getChildAt(i).findViewById(com.facebook.R.id.com_facebook_body_frame)).getText().toString();
	}

	/**
	 * Reads the message body the same way, from the view with id cancel_button.
	 */
	static String text(ViewGroup shown, int i) {
		return ((TextView) shown.getChildAt(i).findViewById(com.facebook.R.id.cancel_button)).getText().toString();
	}
}
