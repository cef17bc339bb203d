/*
 * On an extra-large landscape screen, the event info buttons open their content as fragments in
 * the main activity's detail pane, found under R.id.SRC, instead of starting new activities. The
 * local tap helper clicks a view, lets pending fragment transactions run and returns whatever the
 * pane holds, so each step reads the fragment its click put there. The test reuses openEventInfo,
 * then walks from the sponsors list to a sponsor's details and from the venue list to a venue's
 * route.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** On a tablet the event info screens open in the main screen's detail pane. */
@Config(qualifiers = "xlarge-land")
public class EventInfoTabletTest extends AppTestCase {

	private static Fragment tap(MainActivity main, View button) throws Exception {
		button.performClick();
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.SRC);
	}

	@Test
	public void sponsorsAndVenuesOpenInTheDetailPane() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		Fragment info = EventInfoFragmentTest.openEventInfo(main);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.SRC) instanceof EventInfoAboutFragment);

		ListView sponsors = (ListView) tap(main, info.getView().findViewById(R.id.element_question_avatar_and_text))
				.getView().findViewById(R.id.underline);
		// The row view is built afresh from the adapter, not taken from the list, so the click
		// reaches the listener the adapter attaches to the row.
		Fragment sponsor = tap(main, sponsors.getAdapter().getView(1, null, sponsors).findViewById(R.id.directions_info_phone));
		assertTrue(sponsor instanceof EventInfoSponsorDetailsFragment);

		ViewGroup venues = (ViewGroup) tap(main, info.getView().findViewById(R.id.element_private_conversation_message))
				.getView().findViewById(R.id.edit_profile_skills_tags);
		assertEquals(main.getString(R.string.map), main.getSupportActionBar().getTabAt(0).getText());
		assertEquals(main.getString(R.string.list), main.getSupportActionBar().getTabAt(1).getText());
		Fragment place = tap(main, venues.getChildAt(1).findViewById(R.id.textView));
		assertEquals("Lisbon Airport", ((TextView) place.getView().findViewById(R.id.action_context_bar)).getText().toString());
		place.getView().findViewById(R.id.search_bar).performClick();
		// The route intent is recorded on main, the activity hosting the place fragment.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=38.7742,-9.1342"), shadowOf(main).getNextStartedActivity().getData());
	}
}
