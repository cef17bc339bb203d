/*
 * Checks the news screen opened from the main menu. A NEWS_EXCLAMATION preference of 1 shows a
 * badge on the menu; opening the news lists three items with the latest first and resets the
 * preference to 0. Clicking the view element_sponsor_details_row_title opens a fresh NewsFragment
 * and hides the badge. The second test removes the network and expects the three news to be shown
 * again with no dialog showing; content returns whatever fragment fills main_content.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NewsFragmentTest extends AppTestCase {

	@Test
	public void menuRowAndHeaderButtonShowTheNewsAndClearTheBadge() throws Exception {
		signIn("anna@example.com", "anna123");
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 1); // as a news push leaves it
		final MainActivity main = launchMain();
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		View badge = menu.root.findViewById(R.id.element_sponsor_details_row_btn);
		assertEquals(View.VISIBLE, badge.getVisibility());

		openMenuRow(main, R.string.min);
		// The type check comes first, so the && stops before the cast while another fragment still
		// fills main_content.
		waitUntil(() -> content(main) instanceof NewsFragment && ((NewsFragment) content(main)).newsViews.getChildCount() == 3);
		final Fragment fromRow = content(main);
		// the latest news first
		assertEquals("Workshops fill up fast: save your seat in the app.",
				((TextView) ((NewsFragment) fromRow).newsViews.getChildAt(0).findViewById(R.id.element_user_panelists_bg)).getText().toString());
		assertEquals(0, PreferencesUtil.getInt("NEWS_EXCLAMATION"));

		// The preference is set back to 1 and checkBadges is called so the badge shows again;
		// otherwise the GONE check below would pass from the first open alone.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
		menu.checkBadges();
		menu.root.findViewById(R.id.element_sponsor_details_row_title).performClick();
		// Requiring a fragment other than fromRow proves the header view replaced the news
		// fragment rather than leaving the first one.
		waitUntil(() -> content(main) instanceof NewsFragment && content(main) != fromRow);
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void withoutConnectionTheNewsLastReadAreShown() throws Exception {
		signIn("anna@example.com", "anna123");
		final MainActivity main = launchMain();
		openMenuRow(main, R.string.min);
		waitUntil(() -> ((NewsFragment) content(main)).newsViews.getChildCount() == 3);

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Kept so the wait below can tell the reopened fragment from this one.
		final Fragment online = content(main);
		((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame)).root
				.findViewById(R.id.element_sponsor_details_row_title).performClick();
		// Three views with no network means the news shown come from the earlier load, and no
		// dialog may be showing over them.
		waitUntil(() -> content(main) != online && ((NewsFragment) content(main)).newsViews.getChildCount() == 3);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
