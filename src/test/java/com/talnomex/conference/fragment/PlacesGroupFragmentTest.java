/*
 * Follows the places rows of the menu. A group with several categories opens a category list, a
 * category lists its places, a place opens its details, and the details open a map whose marker
 * and button lead to a maps directions URI. A group with one category instead shows list and map
 * tabs straight away. On xlarge, a room picked in the SRC pane opens the place details activity;
 * openRow, which picks menu rows by tag, is also used by the page test.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.activity.PlaceMapActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class PlacesGroupFragmentTest extends AppTestCase {

	/**
	 * Selects every row whose tag equals the label, since the loop does not stop at the first
	 * match, and idles once afterwards; with no match nothing is selected.
	 */
	static void openRow(MainActivity main, String label) throws Exception {
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		for (int i = 0; i < menu.adapter.getCount(); i++) {
			if (menu.adapter.getItem(i).tag.equals(label)) {
				menu.selectListItem(i);
			}
		}
		idle();
	}

	@Test
	public void placeGroupRowsListCategoriesWhosePlacesShowAsListMapAndDetails() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		openRow(main, "City guide");
		ListView groups = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView()
				.findViewById(R.id.SRC_OUT);
		// The list has header views, so the categories adapter is unwrapped; its positions skip
		// the headers, and item 1 is the second category.
		ListAdapter categories = ((HeaderViewListAdapter) groups.getAdapter()).getWrappedAdapter();
		assertEquals(3, categories.getCount());
		assertEquals("Hotels", ((PlacesCategory) categories.getItem(1)).getName());
		categories.getView(1, null, groups).performClick();

		// Each screen is built from the intent its predecessor started, so the clicks must come in
		// this order.
		PlacesCategoryActivity hotels = Robolectric.buildActivity(PlacesCategoryActivity.class, nextStarted(main)).setup().get();
		idle();
		PlacesCategoryListFragment list = (PlacesCategoryListFragment) hotels.getSupportFragmentManager()
				.findFragmentById(R.id.event_info_about_layout);
		ListView places = (ListView) list.getView().findViewById(R.id.SRC_OUT);
		assertEquals(1, places.getAdapter().getCount());
		places.getAdapter().getView(0, null, places).performClick();

		PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, nextStarted(hotels)).setup().get();
		assertEquals("Hotel Riverside", ((TextView) place.findViewById(R.id.action_context_bar)).getText().toString());
		place.findViewById(R.id.search_bar).performClick();
		PlaceMapActivity onMap = Robolectric.buildActivity(PlaceMapActivity.class, nextStarted(place)).setup().get();
		idle();
		PlaceMapFragment map = (PlaceMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.event_info_about_layout);
		assertEquals("Hotel Riverside", map.getMap().getMarkers().get(0).getTitle());
		map.getView().findViewById(R.id.search_bar).performClick();
		// The expected URI sets the place's latitude and longitude as the directions destination.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=38.6970,-9.1990"), shadowOf(onMap).getNextStartedActivity().getData());

		// a group of one category shows its places at once, on list and map tabs
		openRow(main, "Venue");
		PlacesCategoryFragment rooms = (PlacesCategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		TabLayout tabs = (TabLayout) rooms.getView().findViewById(R.id.tablayout);
		assertEquals(2, tabs.getTabCount());
		assertEquals(main.getString(R.string.map), tabs.getTabAt(1).getText().toString());
		tabs.getTabAt(1).select();
		idle();
		ViewPager pager = (ViewPager) rooms.getView().findViewById(R.id.viewpager);
		// The map fragment is taken as item 1 of the pager adapter, matching the second tab
		// selected above.
		PlacesCategoryMapFragment roomsMap = (PlacesCategoryMapFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		GoogleMap googleMap = roomsMap.getMap();
		assertEquals(3, googleMap.getMarkers().size());
		// The info window of the third marker starts PlaceActivity from main, because the tabs
		// live inside main's content fragment.
		googleMap.clickInfoWindow(googleMap.getMarkers().get(2));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletAVenueRoomOpensItsDetailsWindow() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		openRow(main, "Venue");
		// On xlarge the room list sits in the SRC pane rather than in main_content, and its first
		// room opens the details window.
		ListView rooms = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.SRC).getView()
				.findViewById(R.id.SRC_OUT);
		rooms.getAdapter().getView(0, null, rooms).performClick();
		PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, nextStarted(main)).setup().get();
		assertEquals("Main Hall", ((TextView) place.findViewById(R.id.action_context_bar)).getText().toString());
	}
}
