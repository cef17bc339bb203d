/*
 * Checks the schedule in MainActivity: a ViewPager with one page per day, an ExpandableListView on
 * each page grouping sessions under time slot headers, and a favourites tab in the action bar's
 * TabHost. The helpers read the pager's built page views rather than its adapter, so they see only
 * pages the pager has created as children. Other cases cover an offline launch, which shows the
 * cached schedule without a dialog until the network returns. They also cover the error dialog
 * when there is neither network nor cache, a request that fails after its tab was left, and the
 * category legend opened from under the pager.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SessionActivityTest;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.vr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScheduleTest extends AppTestCase {

	/** The schedule's day pager, once its pages are built. */
	private static ViewPager pager(MainActivity main) throws Exception {
		// The pager is looked up by the int id "VP".hashCode(), and the wait lasts until it exists
		// and has built at least one page.
		waitUntil(() -> main.findViewById("VP".hashCode()) != null && ((ViewPager) main.findViewById("VP".hashCode())).getChildCount() > 0);
		return (ViewPager) main.findViewById("VP".hashCode());
	}

	/** The titles of the sessions listed on the pager's pages. */
	private static List<String> sessionTitles(ViewPager pager) {
		List<String> titles = new ArrayList<String>();
		// ViewPager keeps only pages near the current one as children, so sessions on pages it has
		// not built are missing from the result.
		for (int p = 0; p < pager.getChildCount(); p++) {
			ExpandableListView list = (ExpandableListView) pager.getChildAt(p).findViewById(R.id.underline);
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
				for (Session s : ((SessionCategory) list.getExpandableListAdapter().getGroup(g)).getSessions()) {
					titles.add(s.getTitle());
				}
			}
		}
		return titles;
	}

	/** The start times of the time slot headers on the pager's pages. */
	private static List<String> slotStarts(ViewPager pager) {
		List<String> starts = new ArrayList<String>();
		for (int p = 0; p < pager.getChildCount(); p++) {
			ExpandableListView list = (ExpandableListView) pager.getChildAt(p).findViewById(R.id.underline);
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
				SessionCategory group = (SessionCategory) list.getExpandableListAdapter().getGroup(g);
				// Only groups that report isCategory count as slot headers. Each start is
				// formatted in the default time zone, so a 9 o'clock start on 12 June 2027 gives
				// "2027-06-12 09:00".
				if (group.isCategory()) {
					starts.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(group.getStartDate()));
				}
			}
		}
		return starts;
	}

	@Test
	public void showsTheDaysOfTheScheduleAndTheFavouritesTab() throws Exception {
		signIn("anna@example.com", "anna123");
		// a favourite marked earlier, e.g. on another device
		WebServiceClient.doPost(NetworkUtils.SESSION_SERVICE + "/103/favourite", new HashMap<String, String>());
		MainActivity main = launchMain();
		ViewPager pager = pager(main);
		// There are two pages, one per conference day.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Thursday, 10 June", pager.getAdapter().getPageTitle(0));
		assertEquals("Friday, 11 June", pager.getAdapter().getPageTitle(1));
		// The two days hold nine sessions in all.
		assertEquals(9, sessionTitles(pager).size());
		assertTrue(sessionTitles(pager).contains("Workshop: Offline-first mobile apps"));

		// the second tab lists the favourites
		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ScheduleFragment);
		ListView favourites = (ListView) main.findViewById(R.id.main_content).findViewById(R.id.underline);
		assertEquals(2, favourites.getAdapter().getCount());
		// The first favourites entry is a day header held as a Session whose title is the day's
		// name; session 103 follows it.
		assertEquals("Thursday, 10 June", ((Session) favourites.getAdapter().getItem(0)).getTitle());
		assertEquals(103, ((Session) favourites.getAdapter().getItem(1)).getId());
	}

	@Test
	public void anEveningSessionGetsItsOwnTimeSlotApartFromTheMorningOne() throws Exception {
		// The backend data is edited before launch, so the first fetch already contains the
		// additions.
		JSONArray sessions = backend.data().getJSONArray("events").getJSONObject(0).getJSONArray("sessions");
		// Each added session copies an existing one's JSON and changes only its id and times,
		// which places it on a third day, 12 June 2027.
		sessions.put(new JSONObject(sessions.getJSONObject(0).toString()).put("id", 110).put("start", "2027-06-12 09:00").put("end", "2027-06-12 10:00"));
		sessions.put(new JSONObject(sessions.getJSONObject(1).toString()).put("id", 111).put("start", "2027-06-12 21:00").put("end", "2027-06-12 22:00"));
		ViewPager pager = pager(launchMain());
		// The extra day makes three pages.
		assertEquals(3, pager.getAdapter().getCount());
		// Page 3 is selected and the looper idled so that the pager builds it as a child view.
		pager.setCurrentItem(2);
		idle();
		List<String> slots = slotStarts(pager);
		// Both 09:00 and 21:00 must appear as separate slot starts; the list is the failure
		// message, so a miss shows what was found.
		assertTrue(slots.toString(), slots.contains("2027-06-12 09:00"));
		assertTrue(slots.toString(), slots.contains("2027-06-12 21:00"));
	}

	@Test
	public void withoutAConnectionShowsTheCachedCopyUntilANewVersionReplacesIt() throws Exception {
		signIn("anna@example.com", "anna123");
		// This first launch fetches the schedule and leaves a cached copy.
		pager(launchMain());
		// a third question to the keynote changes the schedule's question counts and its version
		HashMap<String, String> question = new HashMap<String, String>();
		question.put("message", "Will the slides be shared?");
		WebServiceClient.doPost(NetworkUtils.SESSION_SERVICE + "/101/questions", question);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network is kept in network so it can be restored; setting null makes the
		// device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Clearing the dialogs lets assertNull below prove that the offline launch showed none.
		ShadowDialog.reset();
		MainActivity main = launchMain();
		assertEquals(9, sessionTitles(pager(main)).size());
		assertNull(ShadowDialog.getLatestDialog());
		// The cached copy still counts two questions for the keynote, because the third was posted
		// after it was saved.
		assertEquals("2", questionCount(main));

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, a fresh launch fetches the new version and shows 3.
		assertEquals("3", questionCount(launchMain()));
	}

	@Test
	public void theTodayButtonDoesNothingWhileNoScheduleHasLoaded() throws Exception {
		signIn("anna@example.com", "anna123");
		pager(launchMain());
		// Deleting session.json and going offline leaves the app no schedule at all, which brings
		// up the WarningDialog.
		new File(SDCardUtil.getContentDir(RuntimeEnvironment.getApplication()), "session.json").delete();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = launchMain();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		// Selecting this menu item while nothing has loaded must leave the dialog showing.
		selectMenuItem(main, R.id.private_conversation_message_list);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aScheduleThatFailsAfterItsTabWasLeftShowsNoError() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		pager(main);
		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		// The request held here is the one started by the next switch to tab 0.
		Runnable scheduleRequest = holdNextRequest();
		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(0);
		idle();
		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No network and no cache make the released request fail.
		shadowOf(cm).setActiveNetworkInfo(null);
		new File(SDCardUtil.getContentDir(main), "session.json").delete();
		scheduleRequest.run();
		idle();
		// assertNull is used rather than an instanceof check because no dialog of any kind may
		// appear.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The question count that the session screen of the opening keynote shows. */
	private static String questionCount(MainActivity main) throws Exception {
		// The session is opened by title through the schedule, so its screen reflects whatever
		// schedule data the launch got.
		SessionActivity session = SessionActivityTest.openSession(main, "Opening keynote: Building for the next billion");
		return ((TextView) session.findViewById(R.id.votes_layout)).getText().toString();
	}

	@Test
	public void legendListsTheEventsCategories() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		// the legend link under the pager (the day pages hold views with its id too)
		ViewGroup column = (ViewGroup) pager(main).getParent();
		// Taking the last child depends on the legend being placed after the pager in that parent.
		View legend = column.getChildAt(column.getChildCount() - 1);
		assertEquals(View.VISIBLE, legend.getVisibility());
		legend.performClick();
		LegendActivity legendScreen = Robolectric.buildActivity(LegendActivity.class, nextStarted(main)).setup().get();
		ListView categories = (ListView) legendScreen.findViewById(R.id.underline);
		// The legend lists three categories, with Keynote first and Panel third.
		assertEquals(3, categories.getAdapter().getCount());
		assertEquals("Keynote", ((ColorCategory) categories.getAdapter().getItem(0)).getName());
		assertEquals("Panel", ((ColorCategory) categories.getAdapter().getItem(2)).getName());
	}
}
