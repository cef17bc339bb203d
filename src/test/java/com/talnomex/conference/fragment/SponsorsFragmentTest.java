/*
 * Checks the SponsorsFragment lists opened from two menu rows, one for exhibitors and one for
 * sponsors. Each is a flat list in which group headers and sponsors are both Sponsor items, told
 * apart by isCategory. From a sponsor row, EventInfoSponsorDetailsActivity is built from the
 * started intent. Its link rows are tapped to check the web, mail and phone intents, and then a
 * person row must start ProfileActivityMeeting.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SponsorsFragmentTest extends AppTestCase {

	/** Opens the menu row with the given label and returns the list that its SponsorsFragment shows. */
	private static ListView openRow(MainActivity main, int label) throws Exception {
		// The menu fragment lives in R.id.main_menu_frame; rows are matched by their tag against
		// the label's string, not by position.
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		for (int i = 0; i < menu.adapter.getCount(); i++) {
			if (menu.adapter.getItem(i).tag.equals(main.getString(label))) {
				// Every matching row is selected in turn; if none matches, nothing changes and the
				// list of whatever fragment is already in main_content is returned.
				menu.selectListItem(i);
			}
		}
		idle();
		// idle lets the selection swap the fragment in main_content before its list is read.
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.underline);
	}

	/** Group headers in brackets, sponsors by id. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Sponsor s = (Sponsor) list.getAdapter().getItem(i);
			// A header becomes its group name in brackets and a sponsor becomes its id, giving for
			// example "[Exhibitors]", "71", "72".
			rows.add(s.isCategory() ? "[" + s.getGroupName() + "]" : "" + s.getId());
		}
		return rows;
	}

	@Test
	public void menuRowsListSponsorsAndExhibitorsWhoseDetailsLinkWebMailPhoneAndPeople() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		ListView exhibitors = openRow(main, R.string.downloading_file_);
		assertEquals(Arrays.asList("[Exhibitors]", "71", "72"), rows(exhibitors));
		ListView sponsors = openRow(main, R.string.sign_up);
		assertEquals("[Gold sponsors]", rows(sponsors).get(0));
		// The gold group lists 61 and 62 after its header.
		assertEquals(Arrays.asList("61", "62"), rows(sponsors).subList(1, 3));

		// Row 1 is sponsor 61; clicking this view inside it starts the details screen.
		sponsors.getAdapter().getView(1, null, sponsors).findViewById(R.id.directions_info_phone).performClick();
		EventInfoSponsorDetailsActivity details = Robolectric
				.buildActivity(EventInfoSponsorDetailsActivity.class, nextStarted(main)).setup().get();
		ViewGroup links = (ViewGroup) details.findViewById(R.id.clickable);
		links.getChildAt(0).findViewById(R.id.directions_info_phone_header).performClick();
		// Child 0 is the web link, opened as a URI.
		assertEquals(Uri.parse("http://acme.example"), shadowOf(details).getNextStartedActivity().getData());
		links.getChildAt(1).findViewById(R.id.directions_info_phone_header).performClick();
		// Child 1 builds a mail intent whose EXTRA_EMAIL array holds the address first.
		assertEquals("hello@acme.example",
				shadowOf(details).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		links.getChildAt(2).findViewById(R.id.directions_info_phone_header).performClick();
		// Child 2 dials through a tel: URI.
		assertEquals(Uri.parse("tel:+351210000400"), shadowOf(details).getNextStartedActivity().getData());

		ListView people = (ListView) details.findViewById(R.id.SRC_OUT);
		// Row 0 of the people list opens that person's meeting profile.
		people.getAdapter().getView(0, null, people).findViewById(R.id.edit_profile_company_layout).performClick();
		Intent profile = shadowOf(details).getNextStartedActivity();
		assertEquals(ProfileActivityMeeting.class.getName(), profile.getComponent().getClassName());
	}
}
