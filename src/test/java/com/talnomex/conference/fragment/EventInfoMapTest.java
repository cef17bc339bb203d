/*
 * Follows the directions button of the event info screen into the venues screen, which swaps a
 * list fragment and a map fragment in one container through its action-bar tabs. It checks the
 * listed venues and the map's markers and camera bounds. It then checks that an info-window click
 * starts the place screen for the venue's id, and that the place screen's button starts a route
 * URL built from the venue's coordinates.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.EventInfoMapActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventInfoMapTest extends AppTestCase {

	@Test
	public void directionsListAndMapTheVenuesWhosePageGivesTheRoute() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		EventInfoMapActivity venues = EventInfoFragmentTest.tap(main, EventInfoFragmentTest.openEventInfo(main),
				R.id.element_private_conversation_message, EventInfoMapActivity.class);
		// The venues screen adds its first fragment through a transaction, so the looper idles
		// before the container is read.
		idle();
		EventPlacesListFragment list = (EventPlacesListFragment) venues.getSupportFragmentManager()
				.findFragmentById(R.id.edit_profile_skills_text);
		ViewGroup rows = (ViewGroup) list.getView().findViewById(R.id.edit_profile_skills_tags);
		assertEquals(2, rows.getChildCount());
		assertEquals("Lisbon Airport", ((TextView) rows.getChildAt(1).findViewById(R.id.accept_layout)).getText().toString());

		// Tab 0 shows the map, and idle lets the replacing transaction finish before the container
		// is read again.
		venues.getSupportActionBar().getTabAt(0).select();
		idle();
		EventPlacesMapFragment map = (EventPlacesMapFragment) venues.getSupportFragmentManager()
				.findFragmentById(R.id.edit_profile_skills_text);
		GoogleMap googleMap = map.getMap();
		assertEquals("Main Hall", googleMap.getMarkers().get(0).getTitle());
		// 38.7742 is the airport's latitude (the tablet test routes to 38.7742,-9.1342). It is the
		// more northern of the two venues, against 38.6996 for the main hall, so the map's visible
		// region must end exactly at it.
		assertEquals(38.7742, googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, 1e-9);
		googleMap.clickInfoWindow(googleMap.getMarkers().get(0));
		Intent next = shadowOf(venues).getNextStartedActivity();
		assertEquals(201, next.getIntExtra("place_id", 0));

		EventInfoPlaceActivity place = Robolectric.buildActivity(EventInfoPlaceActivity.class, next).setup().get();
		assertEquals("Main Hall", ((TextView) place.findViewById(R.id.action_context_bar)).getText().toString());
		place.findViewById(R.id.search_bar).performClick();
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=38.6996,-9.196"),
				shadowOf(place).getNextStartedActivity().getData());
	}
}
