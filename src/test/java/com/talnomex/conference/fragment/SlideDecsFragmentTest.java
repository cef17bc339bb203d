/*
 * Exercises slide decks. SlideDecsFragment lists the sessions that have decks under headers. A
 * chosen session's decks appear in SessionSlideDecsActivity on phones, or in a
 * SessionSlideDecsFragment in R.id.SRC on xlarge-land, and tapping a deck starts an ACTION_VIEW
 * intent with its URL. SessionGeneralSlideDecsFragment shows decks tied to no session; after a
 * failed load it shows a no-data view and a WarningDialog whose retry view reloads. One case makes
 * the session request fail and expects the session.json cached by the schedule to fill the list.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SlideDecsFragmentTest extends AppTestCase {

	@Test
	public void listsTheSessionsWithDecksAndOpensADeck() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final SlideDecsFragment decks = (SlideDecsFragment) openMenuRow(main, R.string.slide_decks);
		// a header for the coming sessions, then sessions 101 and 102 with one deck each
		waitUntil(() -> decks.adapter.getCount() == 3);
		ListView sessions = (ListView) decks.getView().findViewById(R.id.underline);
		// Row 1 is the first session after the header.
		decks.adapter.getView(1, null, sessions).performClick();

		SessionSlideDecsActivity session = Robolectric.buildActivity(SessionSlideDecsActivity.class, nextStarted(main)).setup().get();
		ListView list = (ListView) session.findViewById(R.id.menu_logo);
		// Session 101 has one deck.
		assertEquals(1, list.getAdapter().getCount());
		View deck = list.getAdapter().getView(0, null, list);
		assertEquals("Opening keynote slides", ((TextView) deck.findViewById(R.id.slide_deck_name)).getText().toString());
		deck.performClick();
		Intent open = shadowOf(session).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://slides.example/northwind/opening.pdf", open.getDataString());
	}

	@Test
	public void whenTheSessionsCannotBeFetchedTheCachedOnesAreJoinedToTheDecks() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain(); // its schedule leaves session.json
		final ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// the connection drops once the deck list has come, so the session request fails
		ShadowPausedAsyncTask.overrideExecutor(request -> {
			request.run();
			shadowOf(cm).setActiveNetworkInfo(null);
		});
		SlideDecsFragment decks = (SlideDecsFragment) openMenuRow(main, R.string.slide_decks);
		// No waitUntil is needed because the overridden executor ran the tasks inside openMenuRow.
		// The three rows are the header and both sessions from the cache.
		assertEquals(3, decks.adapter.getCount());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletASessionsDecksShowBesideTheList() throws Exception {
		signIn("anna@example.com", "anna123");
		final MainActivity main = launchMain();
		final SlideDecsFragment decks = (SlideDecsFragment) openMenuRow(main, R.string.slide_decks);
		// On xlarge-land a pane with the first session's decks opens without a tap.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof SessionSlideDecsFragment);
		// Row 2 is the second session, whose first deck is the workshop one.
		decks.adapter.getView(2, null, (ListView) decks.getView().findViewById(R.id.underline)).performClick();
		idle();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView().findViewById(R.id.menu_logo);
		assertEquals("Offline-first workshop", ((SlideDeck) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void theGeneralDecksAreThoseOfNoSession() throws Exception {
		signIn("anna@example.com", "anna123");
		final SessionGeneralSlideDecsFragment general =
				(SessionGeneralSlideDecsFragment) openMenuRow(launchMain(), R.string.general_slide_decks);
		waitUntil(() -> general.adapter.getCount() == 1);
		assertEquals("Conference handbook", general.adapter.getItem(0).getName());
	}

	@Test
	public void generalDecksThatComeOnRetryReplaceTheNoDataView() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network info is kept so it can be restored before the retry.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final SessionGeneralSlideDecsFragment general =
				(SessionGeneralSlideDecsFragment) openMenuRow(main, R.string.general_slide_decks);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		View noData = general.getView().findViewById(R.id.element_user_company_text);
		// With no decks loaded, the no-data view is shown.
		assertEquals(View.VISIBLE, noData.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Clicking this view in the dialog retries the load now that the network is back.
		ShadowDialog.getLatestDialog().findViewById(R.id.pin1).performClick();
		waitUntil(() -> general.adapter.getCount() == 1);
		// Once decks arrive, the no-data view is hidden again.
		assertEquals(View.GONE, noData.getVisibility());
	}
}
