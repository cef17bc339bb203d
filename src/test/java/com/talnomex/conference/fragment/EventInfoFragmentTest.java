/*
 * Exercises the event info screen shown in the main activity's content pane. Its buttons start the
 * about, contacts, sponsors and floor-plan screens, and without a network answer it falls back on
 * a copy kept from an earlier answer. openEventInfo and tap are static helpers that the map and
 * tablet tests also call; openEventInfo has to run first, since tap needs the fragment it returns.
 * The offline test swaps the static NetworkUtils.EVENT_SERVICE address, which every test in the
 * same process sees, so it restores the old value in a finally block.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.ImagePinchActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EventInfoFragmentTest extends AppTestCase {

	/** Signs in, opens the event info row of the menu and returns its screen once loaded. */
	static Fragment openEventInfo(MainActivity main) throws Exception {
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		// Every row whose tag matches the download string is selected, because the loop does not
		// stop at the first match. With several matches the last one wins, and with none the
		// content pane is returned unchanged.
		for (int i = 0; i < menu.adapter.getCount(); i++) {
			if (menu.adapter.getItem(i).tag.equals(main.getString(R.string.download))) {
				menu.selectListItem(i);
			}
		}
		// The selection is queued as a fragment transaction, so the looper must idle before
		// findFragmentById sees the new fragment.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Taps the button of the event info screen and builds the screen it starts. */
	static <T extends Activity> T tap(MainActivity main, Fragment info, int button, Class<T> next) throws Exception {
		info.getView().findViewById(button).performClick();
		// The click goes through a fragment of main, so the started intent is recorded on main.
		// setup() runs the new activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(next, nextStarted(main)).setup().get();
	}

	@Test
	public void buttonsOpenAboutContactsSponsorsAndFloorPlan() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		Fragment info = openEventInfo(main);
		assertTrue(info.getView().findViewById(R.id.element_private_conversation_time).isClickable());
		assertTrue(info.getView().findViewById(R.id.element_private_conversation_arrow).isEnabled()); // the main sponsor's logo

		EventInfoAboutActivity about = tap(main, info, R.id.element_private_conversation_time, EventInfoAboutActivity.class);
		assertEquals("Northwind Mobile Conference 2027",
				((TextView) about.findViewById(R.id.edit_profile_chat_enabled)).getText().toString());

		EventInfoContactsActivity contacts = tap(main, info, R.id.ll_img_right, EventInfoContactsActivity.class);
		// Child 1 of the contacts container is the row expected to hold the press office entry.
		ViewGroup contact = (ViewGroup) ((ViewGroup) contacts.findViewById(R.id.edit_profile_save_password)).getChildAt(1);
		assertEquals("Press office", ((TextView) contact.findViewById(R.id.viewPager)).getText().toString());
		contact.findViewById(R.id.textView_title).performClick();
		// A tel: intent does not start one of the app's screens, so it is only read back from the
		// shadow, not built.
		assertEquals(Uri.parse("tel:+351210000102"), shadowOf(contacts).getNextStartedActivity().getData());

		EventInfoSponsorsActivity exhibitors = tap(main, info, R.id.element_question_avatar, EventInfoSponsorsActivity.class);
		ListView list = (ListView) exhibitors.findViewById(R.id.underline);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Exhibitors", ((Sponsor) list.getAdapter().getItem(0)).getGroupName());
		// The list holds three entries: entry 0 carries the group name, and entry 1 is expected to
		// be the sponsor with id 71.
		assertEquals(71, ((Sponsor) list.getAdapter().getItem(1)).getId());

		ImagePinchActivity floorplan = tap(main, info, R.id.element_question_name, ImagePinchActivity.class);
		assertNotNull(((ImageView) floorplan.findViewById(R.id.action_bar_root)).getDrawable());
	}

	/** Shows a new event info screen as its menu row does and returns it once it has its answer. */
	private static Fragment reopen(MainActivity main) throws Exception {
		main.switchContent(new EventInfoFragment());
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	@Test
	public void offlineItOffersARetryUntilAnAnswerLeftACopyThatItThenUses() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		String service = NetworkUtils.EVENT_SERVICE;
		// Port 1 on the loopback address is one the test expects nothing to answer on. The request
		// fails, so the screen must show the retry warning and leave its buttons unclickable.
		NetworkUtils.EVENT_SERVICE = "http://127.0.0.1:1/api/v2/event";
		try {
			Fragment info = openEventInfo(main);
			assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
			assertFalse(info.getView().findViewById(R.id.element_private_conversation_time).isClickable());

			NetworkUtils.EVENT_SERVICE = service;
			// With the real address back, this reopening gets an answer and, as the test name
			// says, leaves the copy used below.
			reopen(main);
			NetworkUtils.EVENT_SERVICE = "http://127.0.0.1:1/api/v2/event";
			// Clearing the recorded dialogs makes the check below see only dialogs from the next
			// reopening, not the warning from the first failure.
			ShadowDialog.reset();
			info = reopen(main);
			assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
			assertTrue(info.getView().findViewById(R.id.element_private_conversation_time).isClickable());
		} finally {
			NetworkUtils.EVENT_SERVICE = service;
		}
	}
}
