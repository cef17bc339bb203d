/*
 * Points the app's feed at the test backend through the rss.url system property. The first case
 * checks the RSSFragment's item views and the ACTION_VIEW intent that tapping an item starts. The
 * second holds the feed request until another menu row has been opened and both the network and
 * the cached copy are gone, and then expects no WarningDialog.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class RSSFragmentTest extends AppTestCase {

	@Test
	public void readsTheFeedLatestFirstAndOpensAnItemsLink() throws Exception {
		// The backend URL loses a trailing "/api" and gains "/rss", so ".../api" becomes
		// ".../rss"; a URL without that suffix just has "/rss" appended.
		System.setProperty("rss.url", backend.url().replaceFirst("/api$", "") + "/rss");
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final RSSFragment rss = (RSSFragment) openMenuRow(main, R.string.rss);
		// The feed has three items, and the newest comes first.
		waitUntil(() -> rss.newsViews.getChildCount() == 3);
		assertEquals("Android 16 is out",
				((TextView) rss.newsViews.getChildAt(0).findViewById(R.id.feedback_overall)).getText().toString());

		rss.newsViews.getChildAt(0).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://northwind.example/news/android-16", link.getDataString());
	}

	@Test
	public void aFeedThatFailsAfterTheScreenWasLeftShowsNoError() throws Exception {
		System.setProperty("rss.url", backend.url().replaceFirst("/api$", "") + "/rss");
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		Runnable feedRequest = holdNextRequest();
		openMenuRow(main, R.string.rss);
		openMenuRow(main, R.string.slide_decks);
		// With no active network and no rss.json cache, the released request can only fail.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new File(SDCardUtil.getContentDir(main), "rss.json").delete();
		// The held request finishes only now, after the feed's fragment was replaced.
		feedRequest.run();
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}
}
