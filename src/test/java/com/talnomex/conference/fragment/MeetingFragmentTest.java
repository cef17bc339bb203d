/*
 * Drives the app from sign-in through the event list, a picked event's splash and main screens,
 * the Attendees menu row and one attendee's profile. The test checks that the third menu row is
 * tagged Attendees and that its list first shows ten people. It then taps a tag on the second
 * attendee's profile while the main screen is paused, and expects the list to hold only that
 * attendee once the main screen resumes. Each activity is built from the intent the previous one
 * started, so the steps only work in this order.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** An event picked from the event list builds its menu from the event's modules: people rows are MeetingFragments. */
public class MeetingFragmentTest extends AppTestCase {

	@Test
	public void attendeesOfAPickedEventOpenProfileActivityWhoseTagSearchesTheList() throws Exception {
		signIn("anna@example.com", "anna123");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		final ListView events = (ListView) start.findViewById(R.id.start_events);
		// Row 0 is read only once the list has rows, because the adapter can still be empty right
		// after setup and getView(0) would then have no item.
		waitUntil(() -> events.getCount() > 0);
		events.getAdapter().getView(0, null, events).performClick();
		// The splash screen is built from the intent the start screen launched on the click, and
		// the main screen from the intent the splash launched, so skipping a step leaves nothing
		// to build from.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, nextStarted(start)).setup().get();
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
		MainActivity main = mc.get();
		idle();
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		assertEquals("Attendees", menu.adapter.getItem(2).tag);
		menu.selectListItem(2);
		idle();
		final LoadMoreListView list = (LoadMoreListView) main.findViewById(R.id.SRC_OUT);
		// Position 2 is the row whose tag was asserted above; ten names is the first page, since
		// the people test shows the 11th attendee arriving only with page 2.
		assertEquals(10, PeopleFragmentTest.names(list).size());

		list.getAdapter().getView(1, null, list).performClick();
		ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("Ben Carter", ((TextView) pc.get().findViewById(R.id.news_cancel)).getText().toString());
		// The main screen is paused before the tag click and resumed after the profile is
		// destroyed, as when the profile covered it; the filtered list is checked only after that
		// resume.
		mc.pause();
		ArrayList<View> tag = new ArrayList<View>();
		pc.get().getWindow().getDecorView().findViewsWithText(tag, "Security", View.FIND_VIEWS_WITH_TEXT);
		tag.get(0).performClick();
		pc.pause().stop().destroy();
		mc.resume();
		// The count is waited for instead of asserted at once, since the list narrows to the one
		// tagged attendee only after the resume.
		waitUntil(() -> PeopleFragmentTest.names(list).size() == 1);
		assertEquals("[Ben Carter]", PeopleFragmentTest.names(list).toString());
	}
}
