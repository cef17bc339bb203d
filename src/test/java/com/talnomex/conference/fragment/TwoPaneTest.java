/*
 * Tests the landscape xlarge layout, where a list stays shown and the item chosen from it opens in
 * the fragment held in R.id.SRC. Each test signs in, drives the menu fragment, list rows and pane
 * views, and runs idle() after each click before reading the pane again. The cases are a speaker's
 * profile opened from the session beside the schedule and left again, and a profile tag that
 * filters the people list. The others are a message sent from the pane, a rotation, and profiles
 * whose views are rebuilt.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** On an xlarge screen the people and messages lists open their details in the pane beside them. */
@Config(qualifiers = "xlarge-land")
public class TwoPaneTest extends AppTestCase {

	/**
	 * Looks the fragment up anew on each call, because clicks put a different fragment in
	 * R.id.SRC, so callers must not keep an earlier result.
	 */
	static Fragment pane(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.SRC);
	}

	private static Fragment openSecondPerson(MainActivity main) throws Exception {
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(2);
		idle();
		ListView list = (ListView) main.findViewById(R.id.SRC_OUT);
		// Item 1 is the second person. The row is a fresh view built by the adapter, so
		// performClick reaches only a listener set on the row itself, not the list's item-click
		// handler.
		list.getAdapter().getView(1, null, list).performClick();
		idle();
		return pane(main);
	}

	/**
	 * Detaching and attaching the same fragment with commitNow destroys and rebuilds its view
	 * while keeping the instance, so the search runs over the rebuilt view. findViewsWithText
	 * matches views whose text contains the tag, ignoring case, and callers expect exactly one
	 * match.
	 */
	private static ArrayList<View> tagsAfterTheViewIsRebuilt(MainActivity main, String tag) throws Exception {
		Fragment profile = pane(main);
		main.getSupportFragmentManager().beginTransaction().detach(profile).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(profile).commitNow();
		idle();
		ArrayList<View> shown = new ArrayList<View>();
		profile.getView().findViewsWithText(shown, tag, View.FIND_VIEWS_WITH_TEXT);
		return shown;
	}

	@Test
	public void profilesOpenBesideTheirListsAndAnAttendeesTagSearchesTheList() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// the schedule shows a session beside it; its speaker's row opens her profile there
		ListView speakers = (ListView) pane(main).getView().findViewById(R.id.SRC_OUT);
		speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.edit_profile_company_layout).performClick();
		idle();
		assertEquals(ProfileFragmentMeeting2.class, pane(main).getClass());
		assertEquals("Clara Diaz", ((TextView) pane(main).getView().findViewById(R.id.news_cancel)).getText().toString());
		// The count read from the session list before the profile opened is compared with the list
		// rebuilt after Back, so an empty or doubled list fails.
		main.onBackPressed(); // back to the session, whose speakers are listed once again
		idle();
		assertEquals(speakers.getCount(), ((ListView) pane(main).getView().findViewById(R.id.SRC_OUT)).getCount());

		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(2);
		idle();
		final ListView list = (ListView) main.findViewById(R.id.SRC_OUT);
		list.getAdapter().getView(1, null, list).performClick();
		idle();
		ViewGroup profile = (ViewGroup) pane(main).getView();
		assertEquals("Ben Carter", ((TextView) profile.findViewById(R.id.news_cancel)).getText().toString());

		ArrayList<View> tag = new ArrayList<View>();
		profile.findViewsWithText(tag, "Security", View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws if the profile shows no "Security" tag; the people list is then expected
		// to narrow to the one person holding it.
		tag.get(0).performClick();
		waitUntil(() -> PeopleFragmentTest.names((LoadMoreListView) list).size() == 1);
		assertEquals("[Ben Carter]", PeopleFragmentTest.names((LoadMoreListView) list).toString());
	}

	@Test
	public void aMessageToARecipientChosenBesideTheListOpensBesideItAfterwards() throws Exception {
		signIn("grace@example.com", "grace123");
		MainActivity main = launchMain();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(3);
		idle();
		assertEquals(NextFragment.class, pane(main).getClass()); // Grace has no conversation yet
		selectMenuItem(main, R.id.private_conversation_recipient_clear_button);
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
		// the list loads again and opens its first conversation beside it
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertEquals("[Kira: Hello Kira]", MessagesFragmentTest.rows(messages).toString());
		ViewGroup shown = (ViewGroup) pane(main).getView().findViewById(R.id.feedback_stars3);
		assertEquals("Hello Kira", MessagesFragmentTest.text(shown, 0));
	}

	@Test
	public void theSessionBesideTheScheduleIsShownAgainAfterARotation() throws Exception {
		signIn("anna@example.com", "anna123");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// MainActivity gets the intent SplashActivity passed on, as on a real start. After
		// recreate, controller.get() gives the new activity, so the pane is read through it rather
		// than through an earlier reference.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
		waitUntil(() -> pane(controller.get()) instanceof SessionFragment);
		controller.recreate();
		idle();
		TextView title = (TextView) pane(controller.get()).getView().findViewById(R.id.feedback_question_open_et_ll);
		assertEquals("Opening keynote: Building for the next billion", title.getText().toString());
	}

	@Test
	public void profilesBesideThePeopleListsShowTheirTagsAgainWhenTheirViewsAreRebuilt() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// launchMain and launchMainFromEventList(0) lead to different profile fragment classes,
		// and the tag must survive a rebuilt view in both.
		assertEquals(ProfileFragmentMeeting.class, openSecondPerson(main).getClass());
		assertEquals(1, tagsAfterTheViewIsRebuilt(main, "Security").size());

		MainActivity event = launchMainFromEventList(0);
		assertEquals(ProfileFragment.class, openSecondPerson(event).getClass());
		assertEquals(1, tagsAfterTheViewIsRebuilt(event, "Security").size());
	}
}
