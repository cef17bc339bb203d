/*
 * Drives the main screen and its entry paths. The paths are splash to PIN to welcome, entering as
 * a guest or after sign-in, and logging out to the event list. Small static helpers chain these
 * steps, each building the next activity from the intent the previous one started. The tests check
 * which fragment each menu row puts in the main content frame, and which rows first ask a guest to
 * sign in. They also check the user header and settings dialog, and how choosing an event writes
 * its token and id to preferences. The last test confirms that an event's menu configuration
 * decides the menu rows and their screens.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.fragment.CalendarViewPagerFragment;
import com.talnomex.conference.fragment.EventCategoriesFragment;
import com.talnomex.conference.fragment.EventInfoFragment;
import com.talnomex.conference.fragment.FeedbackFragment;
import com.talnomex.conference.fragment.FeedbackCategoriesFragment;
import com.talnomex.conference.fragment.ForumFragment;
import com.talnomex.conference.fragment.SurveyFragment;
import com.talnomex.conference.fragment.PollsFragment;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.conference.fragment.PageFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.PlacesGroupFragment;
import com.talnomex.conference.fragment.QuestionsFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.SocialsFragment;
import com.talnomex.conference.fragment.SponsorsFragment;
import com.talnomex.util.SettingsDialog;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

	/**
	 * With no intent extras, the splash's next started activity is the PIN screen, which
	 * welcomeAfterPin builds from it.
	 */
	private static SplashActivity splash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/** From the splash screen through the PIN 6666 to the welcome screen. */
	private static WelcomeActivity welcomeAfterPin(SplashActivity splash) throws Exception {
		PinActivity pin = Robolectric.buildActivity(PinActivity.class, nextStarted(splash)).setup().get();
		// Each of the four fields gets one digit, so together they form the PIN 6666.
		for (int id : new int[] { R.id.viewpager, R.id.pager_title_strip, R.id.places_info_container, R.id.event_info_directions_text }) {
			((EditText) pin.findViewById(id)).setText("6");
		}
		return Robolectric.buildActivity(WelcomeActivity.class, nextStarted(pin)).setup().get();
	}

	/** The welcome screen's enter button: the main screen as a guest. */
	private static MainActivity enterAsGuest(SplashActivity splash) throws Exception {
		WelcomeActivity welcome = welcomeAfterPin(splash);
		// The started intent is the one that creates MainActivity. idle() then lets its initial
		// loading finish before the caller inspects it.
		welcome.findViewById(R.id.fragment_container).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(welcome)).setup().get();
		idle();
		return main;
	}

	/**
	 * The fragment currently in the main content frame, which is the screen a menu row switched
	 * to.
	 */
	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	@Test
	public void guestEntersFromWelcomeScreen() throws Exception {
		MainActivity main = enterAsGuest(splash());

		assertTrue(content(main) instanceof ScheduleViewPagerFragment);
		// the ten rows of the static menu, then RSS, gallery, slide decks, general slide decks and web calendar
		assertEquals(15, ((ListView) main.findViewById(android.R.id.list)).getCount());
		// Selecting the home item through the options panel must open the sliding menu.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(main.slidingMenu.isMenuShowing());
	}

	@Test
	public void eachMenuRowOpensItsScreenOrAsksToSignIn() throws Exception {
		Class<?>[] screens = { ScheduleViewPagerFragment.class, PeopleFragment.class, PeopleFragment.class,
				MessagesFragment.class, SponsorsFragment.class, SponsorsFragment.class, EventInfoFragment.class,
				CalendarViewPagerFragment.class, QuestionsFragment.class, NewsFragment.class };
		// This array runs in parallel with screens: index i says whether row i needs a signed-in
		// user.
		boolean[] needsLogin = { false, true, true, true, false, false, false, false, true, false };

		MainActivity main = enterAsGuest(splash());
		ListView rows = (ListView) main.findViewById(android.R.id.list);
		// As a guest, only the rows marked true are clicked. Each one must show a warning dialog
		// and leave the schedule in place. Rows that need no login are not clicked in this pass.
		for (int i = 0; i < screens.length; i++) {
			if (needsLogin[i]) {
				rows.performItemClick(null, i, i);
				assertTrue("row " + i, ShadowDialog.getLatestDialog() instanceof WarningDialog);
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
				ShadowDialog.getLatestDialog().dismiss();
				assertTrue(content(main) instanceof ScheduleViewPagerFragment);
			}
		}

		signIn("anna@example.com", "anna123");
		main = launchMain();
		rows = (ListView) main.findViewById(android.R.id.list);
		// Rows are clicked from last to first, so the schedule row, which is shown at launch, is
		// clicked last, after other screens have replaced it.
		for (int i = screens.length - 1; i >= 0; i--) {
			rows.performItemClick(null, i, i);
			idle();
			assertEquals("row " + i, screens[i], content(main).getClass());
		}
	}

	@Test
	public void menuHeaderShowsUserAndOpensNewsAndSettings() throws Exception {
		WelcomeActivity welcome = welcomeAfterPin(splash());
		welcome.findViewById(R.id.directions_info_image).performClick();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(welcome)).setup().get();
		((EditText) signIn.findViewById(R.id.action_b)).setText("anna@example.com");
		((EditText) signIn.findViewById(R.id.event_info_sponsor_avatar)).setText("anna123");
		// Sign-in is submitted through an options menu item, not a button. The main screen is
		// built from the intent this starts.
		signIn.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.private_conversation_title_edit_text));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(signIn)).setup().get();
		idle();

		MenuListFragment menu = main.menu;
		assertEquals("Anna Berg", menu.userName.getText().toString());
		assertNotNull(menu.userImg.getDrawable());
		menu.root.findViewById(R.id.element_sponsor_details_row_title).performClick();
		idle();
		assertTrue(content(main) instanceof NewsFragment);

		menu.root.findViewById(R.id.element_sponsors_row_image_layout).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
		ShadowDialog.getLatestDialog().dismiss();
		menu.userSettings.performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings instanceof SettingsDialog && settings.isShowing());
		settings.findViewById(R.id.action_a).performClick();
		// Settings opens the profile editor for a result, not as a plain start.
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The stored timestamp is read before the result arrives. A RESULT_OK from the editor must
		// raise it by exactly one, for example 5 to 6.
		int timestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
		assertEquals(timestamp + 1, PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"));
	}

	/** Signs in, opens the main screen and logs out from the menu's settings: the event list. */
	private static StartActivity logOutToEventList() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		main.menu.userSettings.performClick();
		// This view in the settings dialog logs the user out. The next started activity is the
		// event list.
		ShadowDialog.getLatestDialog().findViewById(R.id.FAM).performClick();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, nextStarted(main)).setup().get();
		idle();
		return start;
	}

	private static void chooseEvent(StartActivity start, int row) {
		ListView events = (ListView) start.findViewById(R.id.start_events);
		// populateItems lays out the rows, so getChildAt returns a real row view to click.
		shadowOf(events).populateItems();
		events.getChildAt(row).performClick();
	}

	@Test
	public void eventListStartsTheChosenEvent() throws Exception {
		StartActivity start = logOutToEventList();
		// After logout, the stored user id is -1.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		ListView events = (ListView) start.findViewById(R.id.start_events);
		assertEquals(2, events.getCount());

		chooseEvent(start, 1);
		assertEquals("Northwind Partner Day 2027", ((TextView) events.getChildAt(1).findViewById(R.id.indicator)).getText().toString());
		Intent splashIntent = nextStarted(start);
		// Tapping an event row writes that event's token and id to preferences before the splash
		// intent is used.
		assertEquals("NW-PARTNER-DAY", PreferencesUtil.getString("EVENT_TOKEN"));
		assertEquals(3, PreferencesUtil.getInt("EVENT_ID"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// The fresh splash in splash() moves on to the PIN screen. After an event has been chosen,
		// this splash moves straight to the welcome screen.
		assertEquals(WelcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void aReusedEventRowStartsTheEventItNowShows() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView events = (ListView) start.findViewById(R.id.start_events);
		// The event list loads without waiting on the caller, so the test holds until both events
		// are in the adapter.
		waitUntil(() -> events.getCount() == 2);
		// The row built for position 0 is passed back as the convertView for position 1. The click
		// must act on event 3, whose data that reused view now shows, not on the event it first
		// showed.
		View firstRow = events.getAdapter().getView(0, null, events);
		events.getAdapter().getView(1, firstRow, events).performClick();
		nextStarted(start);
		assertEquals(3, PreferencesUtil.getInt("EVENT_ID"));
		assertEquals("NW-PARTNER-DAY", PreferencesUtil.getString("EVENT_TOKEN"));
	}

	@Test
	public void configMenuElementsBuildTheMenu() throws Exception {
		StartActivity start = logOutToEventList();
		// Event row 0 is chosen here, and its configured menu is the one checked below.
		chooseEvent(start, 0);
		MainActivity main = enterAsGuest(Robolectric.buildActivity(SplashActivity.class, nextStarted(start)).setup().get());

		String[] labels = { "Schedule", "Speakers", "Attendees", "Messages", "Social", "Event info", "Feedback",
				"Ask the speaker", "Categories", "Polls", "Survey", "Forum", "Feedback by category", "Venue", "City guide", "Code of conduct", "Wi-Fi and practical info", "Floor plan" };
		Class<?>[] screens = { ScheduleViewPagerFragment.class, MeetingFragment.class, MeetingFragment.class,
				MessagesFragment.class, SocialsFragment.class, EventInfoFragment.class, FeedbackFragment.class,
				QuestionsFragment.class, EventCategoriesFragment.class, PollsFragment.class, SurveyFragment.class,
				ForumFragment.class, FeedbackCategoriesFragment.class, PlacesGroupFragment.class, PlacesGroupFragment.class, PageFragment.class,
				PageFragment.class, PageFragment.class };
		MenuListFragment.MenuAdapter rows = main.menu.adapter;
		// labels, screens and the adapter run in parallel: row i must carry labels[i] as its tag
		// and hold a fragment of class screens[i].
		assertEquals(labels.length, rows.getCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], rows.getItem(i).tag);
			assertEquals(screens[i], rows.getItem(i).fragment.getClass());
		}
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 15, 15);
		idle();
		assertTrue(content(main) instanceof PageFragment);
	}
}
