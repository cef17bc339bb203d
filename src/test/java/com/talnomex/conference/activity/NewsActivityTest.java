/*
 * Sends a news push through the messaging service while the main screen is open. The test checks
 * that the news badge counter becomes 1 and the header badge view turns visible. Tapping the
 * banner opens the news screen, which lists three items and sets the counter back to 0.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvito.fcm.MyFirebaseMessagingService;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class NewsActivityTest extends AppTestCase {

	@Test
	public void aNewsPushShowsTheBadgeAndItsBannerOpensTheNews() throws Exception {
		signIn("ben@example.com", "ben123");
		MainActivity main = launchMain();
		// The data map carries the push as JSON under the "message" key. Type 3 is the news push.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(
				Collections.singletonMap("message", "{\"type\": 3, \"news_id\": 303, \"body\": \"Workshops fill up fast\"}")));
		idle();
		assertEquals(1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
		assertEquals(View.VISIBLE, main.menu.root.findViewById(R.id.element_sponsor_details_row_btn).getVisibility());

		main.findViewById(R.id.button_notification_ll).performClick();
		final NewsActivity news = Robolectric.buildActivity(NewsActivity.class, nextStarted(main)).setup().get();
		// The news list fills in only after loading, so the test waits for its three child views.
		waitUntil(() -> news.newsViews.getChildCount() == 3);
		assertEquals("2026-12-10 15:00:00",
				((TextView) news.newsViews.getChildAt(0).findViewById(R.id.element_user_desc_text_2)).getText().toString());
		// Opening the news screen clears the badge counter that the push set to 1.
		assertEquals(0, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
	}
}
