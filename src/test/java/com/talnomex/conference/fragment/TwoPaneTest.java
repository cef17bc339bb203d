package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** On an xlarge screen the people and messages lists open their details in the pane beside them. */
@Config(qualifiers = "xlarge-land")
public class TwoPaneTest extends AppTestCase {

	static Fragment pane(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.SRC);
	}

	static MainActivity openMenuRow(int row) throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(row);
		idle();
		return main;
	}

	@Test
	public void anAttendeesProfileOpensBesideTheListAndItsTagSearchesTheList() throws Exception {
		MainActivity main = openMenuRow(2);
		final ListView list = (ListView) main.findViewById(R.id.SRC_OUT);
		list.getAdapter().getView(1, null, list).performClick();
		idle();
		ViewGroup profile = (ViewGroup) pane(main).getView();
		assertEquals("Ben Carter", ((TextView) profile.findViewById(R.id.news_cancel)).getText().toString());

		ArrayList<View> tag = new ArrayList<View>();
		profile.findViewsWithText(tag, "Security", View.FIND_VIEWS_WITH_TEXT);
		tag.get(0).performClick();
		waitUntil(() -> PeopleFragmentTest.names((LoadMoreListView) list).size() == 1);
		assertEquals("[Ben Carter]", PeopleFragmentTest.names((LoadMoreListView) list).toString());
	}

	@Test
	public void aMessageToARecipientChosenBesideTheListIsListedFirstAfterwards() throws Exception {
		MainActivity main = openMenuRow(3);
		// the latest conversation opens beside the list
		ViewGroup shown = (ViewGroup) pane(main).getView().findViewById(R.id.feedback_stars3);
		assertEquals("Drop by the Acme Cloud booth for a demo.", MessagesFragmentTest.text(shown, 0));
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.private_conversation_recipient_clear_button, 0);
		idle();
		final ListView people = (ListView) pane(main).getView().findViewById(R.id.SRC_OUT);
		((EditText) pane(main).getView().findViewById(com.facebook.R.id.unknown)).setText("kira");
		waitUntil(() -> people.getCount() == 1 + 1);
		people.getAdapter().getView(0, null, people).performClick();
		idle();
		ViewGroup chat = (ViewGroup) pane(main).getView();
		((EditText) chat.findViewById(R.id.ratingBarLayout4)).setText("Hello Kira");
		chat.findViewById(R.id.feedback_stars4).performClick();
		idle();
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertEquals("Kira: Hello Kira", MessagesFragmentTest.rows(messages).get(0));
	}
}
