package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;

public class RSSFragmentTest extends AppTestCase {

	@Test
	public void readsTheFeedLatestFirstAndOpensAnItemsLink() throws Exception {
		System.setProperty("rss.url", backend.url().replaceFirst("/api$", "") + "/rss");
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final RSSFragment rss = (RSSFragment) openMenuRow(main, R.string.rss);
		waitUntil(() -> rss.newsViews.getChildCount() == 3);
		assertEquals("Android 16 is out",
				((TextView) rss.newsViews.getChildAt(0).findViewById(R.id.feedback_overall)).getText().toString());

		rss.newsViews.getChildAt(0).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://northwind.example/news/android-16", link.getDataString());
	}
}
