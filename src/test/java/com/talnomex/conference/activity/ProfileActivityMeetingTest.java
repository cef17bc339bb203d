/*
 * Opens profiles from the people lists in the main menu and checks what each profile offers.
 * openProfile selects a menu row, builds a row view of the resulting list and clicks it. It then
 * builds ProfileActivityMeeting from the intent that click started. The click helper taps a view
 * and returns the next started intent. Each assertion below reads the action, data or extras of
 * that intent.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileActivityMeetingTest extends AppTestCase {

	/** Opens the people row of the menu and the profile of the list's row at index. */
	private static ProfileActivityMeeting openProfile(MainActivity main, int menuRow, int index) throws Exception {
		// The menu fragment sits in its own frame. selectListItem switches the content the same
		// way a tap on that menu row would.
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		menu.selectListItem(menuRow);
		idle();
		ListView list = (ListView) main.findViewById(R.id.SRC_OUT);
		// getView with a null convertView builds a new row for index. Clicking it needs no
		// laid-out list.
		list.getAdapter().getView(index, null, list).performClick();
		return Robolectric.buildActivity(ProfileActivityMeeting.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static Intent click(ProfileActivityMeeting profile, int id) {
		profile.findViewById(id).performClick();
		// Returns null if the click started nothing.
		return shadowOf(profile).getNextStartedActivity();
	}

	@Test
	public void anAttendeesProfileOffersMailCallContactMessageAndMeeting() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		// Menu row 2 is the attendee list, and index 1 is the second person in it.
		ProfileActivityMeeting ben = openProfile(main, 2, 1);
		assertEquals("Ben Carter", ((TextView) ben.findViewById(R.id.news_cancel)).getText().toString());

		Intent mail = click(ben, R.id.cancel_action);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ben@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The call action carries the phone number as tel: data.
		assertEquals("tel:+351910000002", click(ben, R.id.action_divider).getDataString());
		Intent contact = click(ben, R.id.no_data_img);
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Ben Carter", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		Intent meeting = click(ben, R.id.text);
		assertEquals(CalendarViewPagerActivity.class.getName(), meeting.getComponent().getClassName());
		// Both the meeting intent and the message intent carry the same person id, 2, under
		// different keys.
		assertEquals(2, meeting.getIntExtra("user_id", -1));
		Intent message = click(ben, R.id.no_data_ll);
		assertEquals(PrivateConversationActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(2, message.getIntExtra("id", -1));

		// Grace shows neither her e-mail nor a way to message her
		ProfileActivityMeeting grace = openProfile(main, 2, 2);
		assertEquals("Grace Hall", ((TextView) grace.findViewById(R.id.news_cancel)).getText().toString());
		// GONE, not INVISIBLE: the mail and message controls take no space on this profile.
		assertEquals(View.GONE, grace.findViewById(R.id.cancel_action).getVisibility());
		assertEquals(View.GONE, grace.findViewById(R.id.no_data_ll).getVisibility());
	}

	@Test
	public void aSpeakersProfileListsHerSessionsAndOpensThem() throws Exception {
		signIn("anna@example.com", "anna123");
		// Menu row 1 is the speaker list. This profile hides the view checked next.
		ProfileActivityMeeting clara = openProfile(launchMain(), 1, 1);
		assertEquals("Clara Diaz", ((TextView) clara.findViewById(R.id.news_cancel)).getText().toString());
		assertEquals(View.GONE, clara.findViewById(R.id.feedback_rate_text).getVisibility());
		ViewGroup sessions = (ViewGroup) clara.findViewById(R.id.info);
		assertEquals(5, sessions.getChildCount()); // a heading and her four sessions
		assertEquals("Opening keynote: Building for the next billion",
				((TextView) sessions.getChildAt(1).findViewById(R.id.directions_info_description)).getText().toString());
		// Child 0 is the heading, so child 1 is the first session. Its click must open that
		// session's activity with ID 101.
		sessions.getChildAt(1).performClick();
		Intent session = shadowOf(clara).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
		assertEquals(101, session.getIntExtra("ID", -1));
	}
}
