/*
 * Robolectric tests of the session detail screen, reached the way a user reaches it: a tap on a
 * single-session schedule row of the main screen, then a SessionActivity built from the intent
 * that tap started. tapSession and openSession are public and static so they can be called from
 * outside this class. Both depend on the schedule pager having been filled, so they poll with
 * waitUntil first. Each test checks the screen and, where the action changes data, reads the
 * backend back through WebServiceClient GETs to confirm the change reached it.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.vr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

public class SessionActivityTest extends AppTestCase {

	/** Taps the row of the session with this title on the schedule's day pages. */
	public static void tapSession(MainActivity main, String title) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById("VP".hashCode());
		// The pager is filled after the main screen starts, so the search polls until at least one
		// day page exists; without this the loop below would see no children and throw at once.
		waitUntil(() -> pager != null && pager.getChildCount() > 0);
		// Only day pages the pager has already created as children are searched, so a session on a
		// page not yet created is not found.
		for (int p = 0; p < pager.getChildCount(); p++) {
			ExpandableListView list = (ExpandableListView) pager.getChildAt(p).findViewById(R.id.underline);
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
				SessionCategory group = (SessionCategory) list.getExpandableListAdapter().getGroup(g);
				// Only groups holding exactly one session can match, so a row that groups several
				// sessions is never tapped even if one of them has the title.
				if (group.getSessions().size() == 1 && group.getSessions().get(0).getTitle().equals(title)) {
					// The flat list position is derived from the packed group position, which is
					// what performItemClick expects; the view argument is null because only the
					// click listener's reaction is checked.
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
					return;
				}
			}
		}
		// Reached only when no searched page had a single-session group with that title.
		throw new AssertionError("no schedule row " + title);
	}

	/** Taps the session's schedule row and builds the screen it starts. */
	public static SessionActivity openSession(MainActivity main, String title) throws Exception {
		tapSession(main, title);
		// Building from the recorded intent gives the session screen exactly the extras the tap
		// put there.
		return Robolectric.buildActivity(SessionActivity.class, nextStarted(main)).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the view and the views around it are visible (list footers are not attached until drawn). */
	private static boolean visible(View v) {
		// Walks up the parent chain recursively and stops at the first parent that is not a View,
		// so a view counts as visible only if it and each View ancestor are VISIBLE; a view with
		// no View parent is judged by its own flag alone.
		return v.getVisibility() == View.VISIBLE && (!(v.getParent() instanceof View) || visible((View) v.getParent()));
	}

	/** data of the backend's answer to a GET of the given service, as the signed-in user. */
	private static JSONObject get(String url) throws Exception {
		// The body is decoded as UTF-8 and only its data object is returned, so a reply without
		// data throws JSONException and fails the test.
		return new JSONObject(new String(WebServiceClient.doGet(url, true), "UTF-8")).getJSONObject("data");
	}

	@Test
	public void showsTheSessionWithItsSpeakersAndAddsItToTheCalendar() throws Exception {
		signIn("anna@example.com", "anna123");
		SessionActivity session = openSession(launchMain(), "Panel: Privacy by design");
		assertEquals("Panel: Privacy by design", text(session, R.id.feedback_question_open_et_ll));
		assertEquals("Main Hall", text(session, R.id.feedback_rate_ratingbar));
		assertEquals("How much data does an app really need?", text(session, R.id.feedback_rates_list));

		// speakers 3, 5 and 9 below the header row; the first opens Clara's profile
		ListView list = (ListView) session.findViewById(R.id.SRC_OUT);
		list.performItemClick(null, 1, 1);
		Intent profile = shadowOf(session).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The default of -1 makes a missing ID extra fail rather than pass by accident.
		assertEquals(3, profile.getIntExtra("ID", -1));

		// without a calendar app a toast says so; with one the new-event screen opens
		session.findViewById(R.id.feedback_rate_ratingbar_ll).performClick();
		// The shadow package manager has no activity for the edit-event intent yet, so the first
		// click may only show the toast.
		assertEquals(session.getString(R.string.new_password), ShadowToast.getTextOfLatestToast());
		ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.EditEventActivity");
		// Registering the activity is not enough on its own; the filter below with the EDIT
		// action, DEFAULT category and event MIME type is what lets the second click's intent
		// resolve.
		shadowOf(session.getPackageManager()).addActivityIfNotPresent(calendar);
		IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("vnd.android.cursor.item/event");
		shadowOf(session.getPackageManager()).addIntentFilterForActivity(calendar, filter);
		session.findViewById(R.id.feedback_rate_ratingbar_ll).performClick();
		Intent event = shadowOf(session).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("Panel: Privacy by design", event.getStringExtra("title"));
		// The expected begin time is parsed in the default time zone and compared in epoch
		// milliseconds, so the app must build beginTime in the same zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-06-10 13:00").getTime(), event.getLongExtra("beginTime", 0));
	}

	@Test
	public void favouriteIsToggledAtTheBackend() throws Exception {
		signIn("anna@example.com", "anna123");
		SessionActivity session = openSession(launchMain(), "Panel: Privacy by design");
		View star = session.findViewById(R.id.feedback_questions_list);
		// The star starts INVISIBLE, so the session must not already be a favourite.
		assertEquals(View.INVISIBLE, star.getVisibility());
		session.findViewById(R.id.feedback_rate_text2).performClick();
		// The toggle goes through the backend, and the star is only shown after that, hence the
		// polling.
		waitUntil(() -> star.getVisibility() == View.VISIBLE);
		assertEquals(session.getString(R.string.artist_title), text(session, R.id.feedback_rate_text2));
		JSONArray sessions = get(NetworkUtils.SCHEDULE_SERVICE).getJSONArray("session");
		for (int i = 0; i < sessions.length(); i++) {
			// Every session in the backend schedule is checked: 103 must be the only favourite, so
			// the toggle must not mark any other session.
			assertEquals(sessions.getJSONObject(i).getInt("session_id") == 103 ? 1 : 0,
					sessions.getJSONObject(i).getInt("session_is_favourite"));
		}
	}

	@Test
	public void favouriteAsGuestAsksToLogIn() throws Exception {
		// event 3 lets guests in without a PIN
		PreferencesUtil.putString(PreferencesUtil.EVENT_TOKEN, "NW-PARTNER-DAY");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// No signIn call precedes this path; the splash screen routes to the welcome screen, and
		// the tapped view there starts the main screen without a user.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(splash)).setup().get();
		welcome.findViewById(R.id.fragment_container).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(welcome)).setup().get();
		SessionActivity session = openSession(main, "Selling cloud to banks");
		session.findViewById(R.id.feedback_rate_text2).performClick();
		// The dialog must already be open right after the click, since nothing waits here; any
		// other dialog type fails the cast.
		WarningDialog dialog = (WarningDialog) ShadowDialog.getLatestDialog();
		assertEquals(session.getString(R.string.less), ((TextView) dialog.findViewById(R.id.webView)).getText().toString());
		View login = dialog.findViewById(R.id.pin1);
		assertTrue(login.isShown());
		login.performClick();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ratesASessionThatTakesFeedback() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		SessionActivity session = openSession(main, "Opening keynote: Building for the next billion");
		RatingBar rating = (RatingBar) session.findViewById(R.id.footer_check);
		// Checks the bar and each of its View ancestors rather than the bar's own flag.
		assertTrue(visible(rating));
		rating.setRating(4);
		// The rating is sent to the backend asynchronously; polling stops once the first rate
		// panel holds session 101 with rate 4.
		waitUntil(() -> {
			JSONArray panels = get(NetworkUtils.FEEDBACK_SERVICE).getJSONArray("rate_panels");
			return panels.getJSONObject(0).getInt("session_id") == 101 && panels.getJSONObject(0).getInt("question_rate") == 4;
		});

		// the reception takes no feedback: no rating
		session = openSession(main, "Networking reception");
		assertFalse(visible(session.findViewById(R.id.footer_check)));
	}
}
