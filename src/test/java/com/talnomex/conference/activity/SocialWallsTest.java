/*
 * Robolectric tests of the social walls reached from the main menu: two walls open in
 * SocialWebViewActivity, the twitter wall in TwitterActivity, and on an xlarge screen all three
 * load in web views of the main screen's detail pane. Every expected wall URL is derived from the
 * test backend's URL by wall. Sending a tweet is checked without network: holdTasks swaps the
 * AsyncTask executor for a list, so each attempted background task is only counted, never run.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.fragment.SocialsFragment;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.scribe.model.Token;

import java.util.ArrayList;
import java.util.List;

public class SocialWallsTest extends AppTestCase {

	/** Anna signed in; the event list's first event (event 2, whose config names three walls); its Social row. */
	static MainActivity socialScreen() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		// Position 4 of the menu list is clicked, and idle lets the resulting fragment change run
		// before the check below.
		main.menu.getListView().performItemClick(null, 4, 4);
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SocialsFragment);
		return main;
	}

	static String wall(String name) {
		// Replaces /api in the backend URL with /social/2/ and appends the name, so a backend URL
		// ending in /api gives one ending in /social/2/twitter for "twitter".
		return backend.url().replace("/api", "/social/2/") + name;
	}

	/** Runs the next AsyncTasks into a list instead of starting them (no call reaches Twitter). */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask executed after this call is added to the returned list instead of
		// running, so a test reads how many sends were attempted from its size.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	@Test
	public void facebookAndStarpinOpenTheirWalls() throws Exception {
		MainActivity main = socialScreen();
		main.findViewById(R.id.event_info_floorplan_btn_layout).performClick();
		SocialWebViewActivity facebook = Robolectric.buildActivity(SocialWebViewActivity.class, nextStarted(main)).setup().get();
		assertEquals(wall("facebook"), shadowOf(facebook.mWebView).getLastLoadedUrl());
		assertEquals("Edit profile", facebook.getSupportActionBar().getTitle());
		// The wall page is also fetched directly, to check the backend serves the expected post
		// text at that URL.
		assertTrue(new String(WebServiceClient.doGet(wall("facebook")), "UTF-8").contains("Early-bird tickets are on sale now."));

		main.findViewById(R.id.event_info_exhibitors_btn_layout).performClick();
		SocialWebViewActivity starpin = Robolectric.buildActivity(SocialWebViewActivity.class, nextStarted(main)).setup().get();
		assertEquals(wall("starpin"), shadowOf(starpin.mWebView).getLastLoadedUrl());
		assertEquals("Signed in", starpin.getSupportActionBar().getTitle());
	}

	@Test
	public void twitterWallSignsInToTwitterBeforeTweeting() throws Exception {
		MainActivity main = socialScreen();
		main.findViewById(R.id.menu_bg_blur_layout).performClick();
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, nextStarted(main)).setup().get();
		WebView web = twitter.mWebView;
		assertEquals(wall("twitter"), shadowOf(web).getLastLoadedUrl());
		// An ordinary page link is not intercepted: the WebViewClient returns false and leaves
		// loading to the web view.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://twitter.com/northwind"));

		twitter.tweetsEditText.setText("See you there");
		List<Runnable> held = holdTasks();
		twitter.tweetsSend.performClick();
		// Without stored tokens the send queues exactly one background task and changes the action
		// bar title instead of tweeting.
		assertEquals(1, held.size());
		assertEquals("Shopping centers", twitter.getSupportActionBar().getTitle());
		// The authorization URL is built from the request token's value alone; the empty secret
		// plays no part in it.
		assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=rt", twitter.mService.getAuthorizationUrl(new Token("rt", "")));

		// Twitter's sign-in page answers on the callback URL; a refusal goes back to the wall.
		web.loadUrl("about:blank");
		// about:blank was loaded first so that the wall URL checked next can only have been loaded
		// by the callback handling, not left over from start-up.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterActivity.CALLBACK + "?denied=rt");
		assertEquals(wall("twitter"), shadowOf(web).getLastLoadedUrl());

		// A stored token tweets at once; an empty text is refused.
		PreferencesUtil.putString(TwitterActivity.TWITTER_TOKEN, "at");
		PreferencesUtil.putString(TwitterActivity.TWITTER_SECRET, "as");
		// A new activity is built so it reads the stored tokens at creation; held is still the
		// same list, so its count carries on from 1.
		twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		twitter.tweetsSend.performClick();
		// An empty text gives a toast and queues nothing, which the count of 2 below also
		// confirms.
		assertEquals("Sponsors", ShadowToast.getTextOfLatestToast());
		twitter.tweetsEditText.setText("See you there");
		twitter.tweetsSend.performClick();
		// Only the click with text queues a task, taking the count from 1 to 2.
		assertEquals(2, held.size());
	}

	private static String shown(MainActivity main, int webView) throws Exception {
		idle();
		// idle first lets pending fragment and page loads finish; the web view is looked up inside
		// the pane view with id SRC.
		return shadowOf((WebView) main.findViewById(R.id.SRC).findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletShowsTheWallsInTheDetailPane() throws Exception {
		MainActivity main = socialScreen();
		// On xlarge the pane shows this wall before any click.
		assertEquals(wall("starpin"), shown(main, R.id.event_info_contact_btn));
		assertEquals(View.VISIBLE, main.findViewById(R.id.event_info_exhibitors_btn).getVisibility());
		main.findViewById(R.id.event_info_floorplan_btn_layout).performClick();
		assertEquals(wall("facebook"), shown(main, R.id.event_info_contact_btn));
		main.findViewById(R.id.menu_bg_blur_layout).performClick();
		// The twitter wall loads in a different web view of the pane from the other two.
		assertEquals(wall("twitter"), shown(main, R.id.top_line));
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_bg_blur).getVisibility());

		((EditText) main.findViewById(R.id.menu_frame)).setText("See you there");
		List<Runnable> held = holdTasks();
		main.findViewById(R.id.load_more_text).performClick();
		// The pane's send button, with no stored tokens, queues one background task just as
		// TwitterActivity's does.
		assertEquals(1, held.size());
	}
}
