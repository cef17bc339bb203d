/*
 * Walks through the forum. The topic list loads from the backend, a topic's posts show in its own
 * screen, a reply is sent, and a new topic is started from the main menu. Sending is refused with
 * a toast when the text is empty, or, for a new topic, when the title is. Reopening the forum
 * afterwards checks the topic count and the reply counts the backend kept.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ForumTopicsListAdapter;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForumFragmentTest extends AppTestCase {

	private static String post(ViewGroup posts, int i) {
		return ((TextView) posts.getChildAt(i).findViewById(com.facebook.R.id.cancel_button)).getText().toString();
	}

	/** Types a post (and a title for a new topic), sends it and waits until it is listed. */
	private static void send(ForumTopicActivity topic, String title, String text) throws Exception {
		ViewGroup posts = (ViewGroup) topic.findViewById(R.id.feedback_stars3);
		// The count is taken before sending, so the wait ends once exactly one new post is listed.
		int count = posts.getChildCount();
		// A null title leaves the title field untouched, as for a reply to an existing topic.
		if (title != null) {
			((EditText) topic.findViewById(R.id.textView3)).setText(title);
		}
		((EditText) topic.findViewById(R.id.ratingBarLayout4)).setText(text);
		topic.findViewById(R.id.feedback_stars4).performClick();
		waitUntil(() -> posts.getChildCount() == count + 1);
	}

	@Test
	public void readsATopicRepliesAndStartsATopic() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		ForumTopicsListAdapter topics = ((ForumFragment) openMenuRow(main, "Forum")).adapter;
		waitUntil(() -> topics.getCount() == 2);
		assertEquals("Lunch spots near the venue", ((ForumTopic) topics.getItem(0)).getTitle());

		// The row view built by the adapter carries the click that starts the topic screen.
		topics.getView(0, null, null).performClick();
		ForumTopicActivity topic = Robolectric.buildActivity(ForumTopicActivity.class, nextStarted(main)).setup().get();
		ViewGroup posts = (ViewGroup) topic.findViewById(R.id.feedback_stars3);
		waitUntil(() -> posts.getChildCount() == 1);
		assertEquals("Café Central is five minutes away and has vegetarian options.", post(posts, 0));
		send(topic, null, "Thanks, see you there");

		// The new-topic item of the main activity's options menu is fired directly, and the screen
		// it starts has no topic yet.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_recipient_clear_button, 0);
		ForumTopicActivity newTopic = Robolectric.buildActivity(ForumTopicActivity.class, nextStarted(main)).setup().get();
		newTopic.findViewById(R.id.feedback_stars4).performClick();
		assertEquals(newTopic.getString(R.string.starpin_title), ShadowToast.getTextOfLatestToast()); // no text
		((EditText) newTopic.findViewById(R.id.ratingBarLayout4)).setText("Anyone up for a run at 7?");
		newTopic.findViewById(R.id.feedback_stars4).performClick();
		assertEquals(newTopic.getString(R.string.terms_text), ShadowToast.getTextOfLatestToast()); // no title
		send(newTopic, "Morning run", "Anyone up for a run at 7?");
		send(newTopic, null, "Meeting at the hotel entrance"); // goes to the topic just started

		// Going to another menu row and back builds a fresh forum list from the backend.
		openMenuRow(main, "Survey");
		ForumTopicsListAdapter again = ((ForumFragment) openMenuRow(main, "Forum")).adapter;
		waitUntil(() -> again.getCount() == 3);
		ForumTopic started = (ForumTopic) again.getItem(0);
		assertEquals("Morning run", started.getTitle());
		// The new topic got two posts but counts one reply, so its opening post is not counted as
		// a reply.
		assertEquals(1, started.getReplies());
		assertEquals(1, ((ForumTopic) again.getItem(1)).getReplies()); // Anna's reply in the lunch topic
	}
}
