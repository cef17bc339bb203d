/*
 * Runs one user through a gallery photo on the slide screen. The user signs in and opens the
 * gallery from the menu. The second grid item is tapped, and the slide activity is built from the
 * intent that tap started. The test then checks that the vote count drops and comes back when the
 * like is toggled. Finally, the share and save controls must start a send intent and a view
 * intent, and the save must leave a non-empty file in Downloads.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.fragment.GalleryFragment;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class GallerySlideActivityTest extends AppTestCase {

	@Test
	public void aPhotoIsLikedOncePerUserSharedAndSavedToDownloads() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final GalleryFragment gallery = (GalleryFragment) openMenuRow(main, R.string.gallery);
		final GridView grid = (GridView) gallery.getView().findViewById(R.id.icon_time);
		// Clicking position 1 needs the grid adapter to hold both photos, so the test holds here
		// until the count reaches two.
		waitUntil(() -> grid.getCount() == 2);
		// photo 402 (liked by Clara) is listed first, 401 (liked by Anna and Ben) second
		grid.performItemClick(null, 1, 1);
		// The activity is built from the intent the grid click started on the main screen, so it
		// opens on the photo that was tapped.
		GallerySlideActivity slide = Robolectric.buildActivity(GallerySlideActivity.class, nextStarted(main)).setup().get();
		idle();
		// The pager adapter returns a page object for the current index. Its view holds the vote
		// count and the like, share and save controls used below.
		View photo = slide.adapter.getItem(slide.viewPager.getCurrentItem()).getView();
		TextView votes = (TextView) photo.findViewById(R.id.element_private_message_time);
		assertEquals("2", votes.getText().toString());

		// Anna takes her like back, then likes again: the server counts her once
		photo.findViewById(R.id.element_forum_topic_avatar).performClick();
		// The count changes only after the vote has been handled, so each toggle waits for the new
		// text (2 to 1, then 1 to 2) instead of asserting at once.
		waitUntil(() -> votes.getText().toString().equals("1"));
		photo.findViewById(R.id.element_forum_topic_avatar).performClick();
		waitUntil(() -> votes.getText().toString().equals("2"));
		assertEquals(slide.getString(R.string.internet_connection_error),
				((TextView) photo.findViewById(R.id.element_forum_topic_arrow)).getText().toString());

		photo.findViewById(R.id.element_forum_topic_author).performClick();
		// getNextStartedActivity removes the intent it returns, so the save check further down
		// sees only intents started after this point.
		Intent share = shadowOf(slide).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

		photo.findViewById(R.id.icon_users).performClick();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "401.jpg").length() > 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(slide).getNextStartedActivity().getAction());
	}
}
