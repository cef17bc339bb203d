/*
 * Covers the people lists opened from menu rows 1 and 2: the speakers, a featured-speakers header,
 * attendee paging on scroll, search through PeopleFragment.staticPeople, closing search with the
 * up arrow, and a profile tag that starts a new search. openPeople and names are shared with other
 * tests; names skips items that are not Person or are category rows, so headers and the load-more
 * footer never count. Profiles are built from the intent main started, and main is paused while
 * they are in front.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PeopleFragmentTest extends AppTestCase {

	/** Opens the menu row at the position and returns the list of the people screen it shows. */
	static LoadMoreListView openPeople(MainActivity main, int row) throws Exception {
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		menu.selectListItem(row);
		// The list is looked up only after idle, so it belongs to the fragment the selection put
		// into main_content.
		idle();
		return (LoadMoreListView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView()
				.findViewById(R.id.SRC_OUT);
	}

	static List<String> names(LoadMoreListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Category rows are Person items too, so isCategory keeps headers out; each name is
			// first and last name joined by a space.
			if (a.getItem(i) instanceof Person && !((Person) a.getItem(i)).isCategory()) {
				names.add(((Person) a.getItem(i)).getFirstName() + " " + ((Person) a.getItem(i)).getLastName());
			}
		}
		return names;
	}

	@Test
	public void speakersRowListsTheSpeakersOfTheScheduleAndTheUpArrowClosesTheirSearch() throws Exception {
		signIn("anna@example.com", "anna123");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class,
				nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
		MainActivity main = mc.get();
		idle();
		// made while a dialog-styled screen is in front: the list is drawn before the fragment resumes
		mc.pause();
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).selectListItem(1);
		// Pending transactions are run directly so the list exists while main stays paused.
		main.getSupportFragmentManager().executePendingTransactions();
		LoadMoreListView list = (LoadMoreListView) main.findViewById(R.id.main_content).findViewById(R.id.SRC_OUT);
		assertEquals("[Clara Diaz, David Evans, Eva Fischer, Iris Jones]", names(list).toString());
		// each speaker's own flags (the schedule lists is_privatemsg_public 1 for all four)
		assertTrue(((Person) list.getAdapter().getItem(1)).isPrivateMsgPublic());

		mc.resume();
		idle();
		selectMenuItem(main, R.id.private_messages_list);
		idle();
		PeopleFragment.staticPeople.search.setText("fisch");
		assertEquals("[Eva Fischer]", names(list).toString());
		// Sending android.R.id.home as an options-panel item is how the up arrow is pressed here.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		idle();
		// the action bar is back to its tabs (here, with separate rows, the title) without the up arrow, and the full list
		assertSame(PeopleFragment.staticPeople.tabsLayout, main.getSupportActionBar().getCustomView());
		assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Four names again means the search is gone along with the up arrow.
		assertEquals(4, names(list).size());
		// Switching to row 2 and back checks that row 1 rebuilds the same four speakers from
		// scratch.
		openPeople(main, 2);
		assertEquals("[Clara Diaz, David Evans, Eva Fischer, Iris Jones]", names(openPeople(main, 1)).toString());
	}

	@Test
	public void featuredSpeakersGetTheirOwnHeaderAboveTheOtherSpeakers() throws Exception {
		// The user at index 4 becomes featured before sign-in, so the list loads with two headers.
		backend.data().getJSONArray("users").getJSONObject(4).put("type", "featured"); // Eva Fischer
		signIn("anna@example.com", "anna123");
		LoadMoreListView list = openPeople(launchMain(), 1);
		// [Featured speakers, Eva Fischer, Speakers, Clara Diaz, David Evans, Iris Jones]
		assertEquals("[Eva Fischer, Clara Diaz, David Evans, Iris Jones]", names(list).toString());
		// Position 0 is the featured header and position 2 the regular one, since the single
		// featured speaker sits between them; the second header's text must equal a string
		// resource.
		assertEquals("Featured speakers", header(list, 0));
		assertEquals(list.getContext().getString(R.string.sign_in_with_linkedin_title), header(list, 2));
	}

	/**
	 * Builds the row view at the position and reads the text of its directions_info_open_in_maps
	 * view, which is where header rows carry their title.
	 */
	static String header(LoadMoreListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.directions_info_open_in_maps))
				.getText().toString();
	}

	@Test
	public void attendeesArePagedSearchedAndATagOnAProfileSearchesForIt() throws Exception {
		signIn("anna@example.com", "anna123");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class,
				nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
		MainActivity main = mc.get();
		final LoadMoreListView list = openPeople(main, 2);
		assertEquals(10, names(list).size());

		// scrolling to the end asks for page 2, which holds the 11th attendee
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 5 plus 6 visible is 11, equal to getCount (10 names plus the footer), so
		// the list counts as scrolled to its end.
		list.onScroll(list, 5, 6, list.getCount());
		waitUntil(() -> names(list).size() == 11);
		assertEquals("Rosa Silva", names(list).get(10));
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		selectMenuItem(main, R.id.private_messages_list);
		idle();
		// The search text matches three attendees, and the count is waited for because it changes
		// only after the typing.
		PeopleFragment.staticPeople.search.setText("Fjordline");
		waitUntil(() -> names(list).size() == 3);
		assertEquals("[Anna Berg, Henry Ito, Mia Novak]", names(list).toString());

		// the profile of a result: its tag closes it and the list searches for the tag
		list.getAdapter().getView(1, null, list).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		ActivityController<ProfileActivityMeeting> pc = Robolectric.buildActivity(ProfileActivityMeeting.class, profile).setup();
		assertEquals("Henry Ito", ((TextView) pc.get().findViewById(R.id.news_cancel)).getText().toString());
		// main is paused before the tag click so it can be resumed after the profile is destroyed,
		// as when the profile covered it.
		mc.pause();
		ViewGroup tags = (ViewGroup) pc.get().findViewById(R.id.button_notification_title);
		assertEquals("iOS", ((Button) tags.getChildAt(0)).getText().toString());
		tags.getChildAt(0).performClick();
		assertTrue(pc.get().isFinishing());
		pc.pause().stop().destroy();
		mc.resume();
		// After the resume the list holds the two attendees carrying the tag that was clicked.
		waitUntil(() -> names(list).size() == 2);
		assertEquals("[Henry Ito, Noah Olsen]", names(list).toString());
	}
}
