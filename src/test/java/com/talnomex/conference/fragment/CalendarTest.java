/*
 * Robolectric tests of the meetings calendar: the user's own calendar from the side menu, another
 * person's calendar reached through the speakers list and a profile, and the pickers used to ask
 * for a meeting. Helpers drive the UI as a user would: openRow selects a menu row by label, day
 * returns a filled day page, slot builds one slot's row, next builds the screen an activity just
 * started, and returnResult hands a picker's result back to its caller. Tests check rows, toasts
 * and dialogs, and how screens react to a reset backend or to failures that arrive after the
 * calendar was left.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.activity.CalendarInviteActivity;
import com.talnomex.conference.activity.CalendarPlaceActivity;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The meetings calendar; a day has a slot every half hour from 9:00 (slot 0), June 10 and 11 2027. */
public class CalendarTest extends AppTestCase {

	private static void openRow(MainActivity main, String label) throws Exception {
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		for (int i = 0; i < menu.adapter.getCount(); i++) {
			// Every row whose tag equals the label is selected, in list order; a label that
			// matches no row selects nothing and raises no error here.
			if (menu.adapter.getItem(i).tag.equals(label)) {
				menu.selectListItem(i);
			}
		}
		// idle runs the fragment change the selection starts before callers look it up.
		idle();
	}

	/** The slot list of a day page of the calendar pager in the given view. */
	private static ListView day(View root, int page) throws Exception {
		// The pager only appears after the days load, so its lookup is polled.
		waitUntil(() -> root.findViewById("VP".hashCode()) != null);
		ViewPager vp = (ViewPager) root.findViewById("VP".hashCode());
		// The calendar must have exactly two day pages.
		assertEquals(2, vp.getAdapter().getCount());
		vp.setCurrentItem(page);
		idle();
		// setCurrentItem and idle make the page exist, so instantiateItem hands back that page's
		// fragment whose view is searched.
		final ListView list = (ListView) ((CalendarDayFragment) vp.getAdapter().instantiateItem(vp, page)).getView()
				.findViewById(R.id.underline);
		// 16 rows are half-hour slots 0 to 15; slot 15 is 9:00 plus 15 half hours, which is 16:30.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 16);
		return list;
	}

	private static View slot(ListView day, int index) {
		// The row is built fresh without a convertView, so it need not be on screen; a click on it
		// calls whatever listener the adapter set.
		return day.getAdapter().getView(index, null, day);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView myCalendarDay(MainActivity main, int page) throws Exception {
		// The label is the app's string resource for the row, matched by openRow against each
		// row's tag.
		openRow(main, main.getString(R.string.add_photo));
		return day(main.findViewById(R.id.main_content), page);
	}

	/** Speakers row, Clara's profile, her meetings calendar. */
	private static ActivityController<CalendarViewPagerActivity> clarasCalendar(MainActivity main) throws Exception {
		openRow(main, StringManager.getString(main, "speakers"));
		ListView people = (ListView) main.findViewById(R.id.main_content).findViewById(R.id.SRC_OUT);
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			Object p = people.getAdapter().getItem(i);
			// The person is picked by id 3, skipping rows that are not Person objects.
			if (p instanceof Person && ((Person) p).getId() == 3) {
				people.getAdapter().getView(i, null, people).performClick();
			}
		}
		ProfileActivityMeeting profile = Robolectric.buildActivity(ProfileActivityMeeting.class, nextStarted(main)).setup().get();
		profile.findViewById(R.id.text).performClick();
		// The controller is returned rather than the activity so a test can pause and resume the
		// calendar later.
		return Robolectric.buildActivity(CalendarViewPagerActivity.class, nextStarted(profile)).setup();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The type check runs before the screen is built, so a wrong screen fails with a clear
		// message.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished picker back to the screen that started it. */
	private static void returnResult(Activity picker, Activity caller) {
		assertTrue(picker.isFinishing());
		// The caller receives the picker's result code and result intent as if it had started the
		// picker for a result with the picker's own intent.
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void menuItem(Activity activity, int id) {
		// Fires the options-menu item with this id as if it were chosen from the menu.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private static CalendarPlaceActivity placePicker(CalendarAddAppointmentActivity add) throws Exception {
		add.findViewById(R.id.mirror).performClick();
		final CalendarPlaceActivity places = next(add, CalendarPlaceActivity.class);
		final ListView list = (ListView) places.findViewById(R.id.SRC_OUT);
		// Waits until the place list holds more than two rows before the picker is used.
		waitUntil(() -> list.getAdapter().getCount() > 2);
		return places;
	}

	private static void invite(CalendarAddAppointmentActivity add, int personId) throws Exception {
		add.findViewById(R.id.toolbar_big).performClick();
		CalendarInviteActivity invite = next(add, CalendarInviteActivity.class);
		final ListView people = (ListView) invite.findViewById(R.id.SRC_OUT);
		waitUntil(() -> people.getAdapter().getCount() > 1);
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			Object p = people.getAdapter().getItem(i);
			if (p instanceof Person && ((Person) p).getId() == personId) {
				// Clicking the chosen person's row selects them; returnResult then passes the
				// choice to the add screen.
				people.getAdapter().getView(i, null, people).performClick();
			}
		}
		returnResult(invite, add);
	}

	@Test
	public void myCalendarFromTheMenuAndAnotherPersonsFromTheirProfile() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		ListView june10 = myCalendarDay(main, 0);
		// Slot 12 is 9:00 plus 12 half hours, which is 15:00.
		View frank = slot(june10, 12);
		assertEquals("Frank Green", text(frank, R.id.place_txt));
		assertEquals(main.getString(R.string.edit_skills), text(frank, R.id.place_arrow_bg));
		assertEquals(main.getString(R.string.enter), text(slot(june10, 4), R.id.place_arrow_bg));
		// A free slot shows no name.
		assertEquals("", text(slot(june10, 0), R.id.place_txt));

		// Clara's day: the slots that she or I have taken are busy, the others can be asked for
		ListView june11 = day(clarasCalendar(main).get().getWindow().getDecorView(), 1);
		for (int taken : new int[] { 2, 10 }) {
			assertEquals(main.getString(R.string.edit_description), text(slot(june11, taken), R.id.place_txt));
			// A busy slot must have no click listener whether built fresh or recycled from a free
			// slot's row; the recycled form checks that the adapter clears the listener on reuse.
			assertFalse(slot(june11, taken).hasOnClickListeners());
			assertFalse(june11.getAdapter().getView(taken, slot(june11, 0), june11).hasOnClickListeners());
		}
		assertEquals(main.getString(R.string._vote_), text(slot(june11, 0), R.id.place_txt));
	}

	@Test
	public void aFreeSlotAsksTheChosenPersonToMeetAtTheChosenPlace() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		CalendarViewPagerActivity calendar = clarasCalendar(main).get();
		slot(day(calendar.getWindow().getDecorView(), 1), 0).performClick();
		CalendarAddAppointmentActivity add = next(calendar, CalendarAddAppointmentActivity.class);
		// The add screen starts with the calendar's owner as the person asked.
		assertEquals("Clara Diaz", text(add, R.id.dark));

		invite(add, 2);
		// The invited person 2 replaces the owner as the person asked.
		assertEquals("Ben Carter", text(add, R.id.dark));
		// more places of my own than the screen holds: the last row on it is a place, not the typed-place row
		JSONArray mine = backend.data().getJSONArray("events").getJSONObject(0).getJSONArray("user_places");
		for (int i = 1; i <= 20; i++) {
			mine.put(new JSONObject().put("id", 1500 + i).put("user", 1).put("name", "Booth " + i));
		}
		CalendarPlaceActivity places = placePicker(add);
		ListView list = (ListView) places.findViewById(R.id.SRC_OUT);
		// getChildCount counts only rows laid out on screen, so the last child is the lowest
		// visible row, and with the extra places it must be a Place.
		Place last = (Place) list.getItemAtPosition(list.getChildCount() - 1);
		list.getChildAt(list.getChildCount() - 1).performClick();
		// The same menu id confirms both the place picker and the add screen.
		menuItem(places, R.id.button_no_opinion);
		returnResult(places, add);
		assertEquals(last.getName(), text(add, R.id.menu_item));
		((EditText) add.findViewById(R.id.bold_italic)).setText("Shall we talk about sync?");
		menuItem(add, R.id.button_no_opinion);
		// Sending goes through the backend; the add screen finishes only once it succeeds.
		waitUntil(add::isFinishing);

		// Slot 0 of page 1 in the user's own calendar now shows the invited person.
		View asked = slot(myCalendarDay(main, 1), 0);
		assertEquals("Ben Carter", text(asked, R.id.place_txt));
		assertEquals(main.getString(R.string.email), text(asked, R.id.place_arrow_bg));
	}

	@Test
	public void aRequestWithoutPlaceOrForATakenSlotIsRefused() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		CalendarViewPagerActivity calendar = clarasCalendar(main).get();
		// 11:00 on June 11 is free for Clara and me, but Ben meets Grace then
		slot(day(calendar.getWindow().getDecorView(), 1), 4).performClick();
		CalendarAddAppointmentActivity add = next(calendar, CalendarAddAppointmentActivity.class);
		// Confirming with no place chosen is refused with a toast.
		menuItem(add, R.id.button_no_opinion);
		assertEquals(add.getString(R.string.cant_open_pdf), ShadowToast.getTextOfLatestToast());

		invite(add, 2);
		CalendarPlaceActivity places = placePicker(add);
		ListView list = (ListView) places.findViewById(R.id.SRC_OUT);
		list.getChildAt(list.getChildCount() - 1).performClick();
		((EditText) places.findViewById(com.facebook.R.id.com_facebook_device_dialog_title)).setText("Terrace");
		menuItem(places, R.id.button_no_opinion);
		returnResult(places, add);
		assertEquals("Terrace", text(add, R.id.menu_item));
		menuItem(add, R.id.button_no_opinion);
		// The refusal text is matched literally rather than through a string resource, and the add
		// screen must stay open.
		waitUntil(() -> "This slot is already taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void aMeetingAskedOfMeIsAcceptedAndItsPlaceOpens() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// Slot 2 of page 1 is 10:00.
		slot(myCalendarDay(main, 1), 2).performClick();
		final CalendarAppointmentDetailsActivity details = next(main, CalendarAppointmentDetailsActivity.class);
		final View accept = details.findViewById(com.facebook.R.id.standard);
		// The details load asynchronously; accept only becomes visible once they are in.
		waitUntil(() -> accept.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, details.findViewById(R.id.scrollable).getVisibility());
		// For a meeting asked of the user, reject shows and cancel stays gone.
		assertEquals(View.GONE, details.findViewById(R.id.triangle).getVisibility());
		assertEquals("Quick chat about offline sync.", text(details, R.id.icon_only));

		// The place view opens PlaceActivity with the meeting's Place as a serializable extra.
		details.findViewById(R.id.mirror).performClick();
		Intent place = nextStarted(details);
		assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("Workshop Room A", ((Place) place.getSerializableExtra("place")).getName());

		details.findViewById(R.id.fixed).performClick();
		// After accepting, accept and reject both hide.
		waitUntil(() -> accept.getVisibility() == View.GONE);
		assertEquals(View.GONE, details.findViewById(R.id.scrollable).getVisibility());
		// Another row is opened first so that myCalendarDay opens the calendar anew rather than
		// reselecting the row already shown.
		openRow(main, main.getString(R.string.min));
		assertEquals(main.getString(R.string.edit_skills), text(slot(myCalendarDay(main, 1), 2), R.id.place_arrow_bg));
	}

	@Test
	public void rejectingOrCancellingAMeetingFreesItsSlot() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// Henry asked me for 11:00 on June 10; I asked Clara for 14:00 on June 11
		slot(myCalendarDay(main, 0), 4).performClick();
		CalendarAppointmentDetailsActivity details = next(main, CalendarAppointmentDetailsActivity.class);
		final View reject = details.findViewById(R.id.scrollable);
		waitUntil(() -> reject.getVisibility() == View.VISIBLE);
		reject.performClick();
		waitUntil(details::isFinishing);

		slot(myCalendarDay(main, 1), 10).performClick();
		details = next(main, CalendarAppointmentDetailsActivity.class);
		final View cancel = details.findViewById(R.id.triangle);
		waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
		// For a meeting the user asked for, cancel shows and accept stays gone.
		assertEquals(View.GONE, details.findViewById(com.facebook.R.id.standard).getVisibility());
		cancel.performClick();
		waitUntil(details::isFinishing);

		openRow(main, main.getString(R.string.min));
		// Both freed slots must show no name again.
		assertEquals("", text(slot(myCalendarDay(main, 0), 4), R.id.place_txt));
		assertEquals("", text(slot(myCalendarDay(main, 1), 10), R.id.place_txt));
	}

	@Test
	public void anExpiredSessionSendsTheCalendarBackToTheStart() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		ActivityController<CalendarViewPagerActivity> clara = clarasCalendar(main);
		day(clara.get().getWindow().getDecorView(), 0);
		// After the reset, opening the calendar row must end the session: the main screen starts
		// StartActivity and USER_ID reads -1.
		backend.reset();
		openRow(main, main.getString(R.string.add_photo));
		assertEquals(StartActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		// back on Clara's calendar, signed out now: the days and their slots are refused
		clara.pause().resume();
		idle();
		assertEquals(View.VISIBLE, clara.get().findViewById(R.id.element_user_company_text).getVisibility());
	}

	@Test
	public void aDaysFailureThatComesAfterTheCalendarWasLeftIsIgnored() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// requests wait until they are let through
		final List<Runnable> requests = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		openRow(main, main.getString(R.string.add_photo));
		letThrough(requests); // the days come, and the day pages ask for their slots
		// The days request let through produced one slots request per day page, two in all.
		assertEquals(2, requests.size());
		openRow(main, main.getString(R.string.slide_decks)); // left before the slots came
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the held slot requests fail when they run.
		shadowOf(cm).setActiveNetworkInfo(null); // and they fail
		letThrough(requests);
		// The late failures must leave the newly chosen fragment in place.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SlideDecsFragment);
	}

	/** Sends the waiting requests and lets the main looper take their answers. */
	private static void letThrough(List<Runnable> requests) throws Exception {
		// Runs requests in order, including any queued by the ones run, until none remain.
		while (!requests.isEmpty()) {
			requests.remove(0).run();
		}
		// idle then delivers their answers on the main looper.
		idle();
	}

	@Test
	public void theWebCalendarRowLoadsMyCalendarPageWithMyTokens() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		openRow(main, main.getString(R.string.appointment));
		Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(web instanceof WebCalendarFragment);
		// The page URL carries the event token setting, the stored user token, a client id and the
		// language; the user token is read back from preferences so it matches whatever sign-in
		// stored.
		assertEquals("https://calendar.example/calendar/#/myCalendar?eventToken=YOUR_EVENT_TOKEN&userToken="
				+ PreferencesUtil.getString("USER_TOKEN") + "&clientID=432&lang=en",
				shadowOf((WebView) web.getView().findViewById(R.id.event_info_about_text)).getLastLoadedUrl());
	}

	@Test
	public void aGuestIsAskedToSignInBeforeTheWebCalendar() throws Exception {
		PreferencesUtil.putString(PreferencesUtil.EVENT_TOKEN, "NW-PARTNER-DAY");
		// next asserts that the splash started WelcomeActivity before building it.
		WelcomeActivity welcome = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), WelcomeActivity.class);
		welcome.findViewById(R.id.fragment_container).performClick();
		MainActivity main = next(welcome, MainActivity.class);
		openRow(main, main.getString(R.string.appointment));
		// Without a user the web calendar fragment is not shown; a dialog appears instead.
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WebCalendarFragment);
		ShadowDialog.getLatestDialog().findViewById(R.id.pin1).performClick();
		Intent signIn = nextStarted(main);
		assertEquals(WelcomeActivity.class.getName(), signIn.getComponent().getClassName());
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		// The pos extra must be the menu index of the web calendar row.
		assertEquals(main.getString(R.string.appointment), menu.adapter.getItem(signIn.getIntExtra("pos", -1)).tag);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
