/*
 * Drives the event's categories screen end to end through Robolectric. A signed-in user picks the
 * Categories row of the main menu, and the list of colour categories appears in the content pane.
 * Tapping one starts the category screen, whose buttons in turn start the about and speakers
 * screens. Each next screen is built by hand from the intent the previous one started, because
 * Robolectric records started activities instead of launching them. The second test follows the
 * same path to the speakers screen, then checks that destroying it leaves none of its own
 * broadcast receivers registered.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoCategoryActivity;
import com.talnomex.conference.activity.EventInfoSpeakersActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EventCategoriesFragmentTest extends AppTestCase {

	@Test
	public void theCategoriesRowListsTheCategoriesAndOpensOne() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		int row = 0;
		// The menu is searched by tag, not by a fixed position. The test assumes a row tagged
		// "Categories" exists, since the scan has no upper bound and would otherwise run past the
		// adapter's end.
		while (!menu.adapter.getItem(row).tag.equals("Categories")) {
			row++;
		}
		menu.selectListItem(row);
		// idle lets the fragment transaction queued by selectListItem run before the content pane
		// is inspected.
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof EventCategoriesFragment);
		ListView list = (ListView) main.findViewById(R.id.main_content).findViewById(R.id.underline);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Workshop", ((ColorCategory) list.getAdapter().getItem(1)).getName());

		// Position 1 and id 1 pick the second entry, the one asserted to be "Workshop" above. The
		// view argument may be null because only the list's item-click listener is exercised.
		list.performItemClick(null, 1, 1);
		Intent intent = nextStarted(main);
		assertEquals(12, intent.getIntExtra("categoryId", -1));
		EventInfoCategoryActivity category = Robolectric.buildActivity(EventInfoCategoryActivity.class, intent).setup().get();
		Button about = (Button) category.findViewById(R.id.element_private_conversation_time);
		// The tap waits until the screen reports the button clickable, so it reaches the screen
		// after the screen has enabled its buttons.
		waitUntil(() -> about.isClickable());
		about.performClick();
		EventInfoAboutActivity aboutScreen = Robolectric.buildActivity(EventInfoAboutActivity.class, nextStarted(category)).setup().get();
		assertEquals("Workshop", ((TextView) aboutScreen.findViewById(R.id.edit_profile_chat_enabled)).getText().toString());
		assertEquals("Hands-on sessions; bring a laptop.", ((TextView) aboutScreen.findViewById(R.id.edit_profile_old_password)).getText().toString());

		// the speakers button lists the speakers of the category's sessions
		category.findViewById(R.id.element_question_avatar_and_text).performClick();
		EventInfoSpeakersActivity speakers = Robolectric.buildActivity(EventInfoSpeakersActivity.class, nextStarted(category)).setup().get();
		ListView speakerList = (ListView) speakers.findViewById(R.id.SRC_OUT);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < speakerList.getCount(); i++) {
			Object item = speakerList.getItemAtPosition(i);
			// Entries that are not a Person, or are a Person flagged as a category, are skipped so
			// that only speakers count. The set drops a speaker met in several sessions, so the
			// check below holds for exactly the two surnames, whatever their order or repetition.
			if (item instanceof Person && !((Person) item).isCategory()) {
				names.add(((Person) item).getLastName());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("Evans", "Fischer")), names);
	}

	@Test
	public void theSpeakersScreenUnregistersItsBannerReceiverWhenDestroyed() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		ListView list = (ListView) openMenuRow(main, "Categories").getView().findViewById(R.id.underline);
		list.performItemClick(null, 1, 1);
		EventInfoCategoryActivity category = Robolectric.buildActivity(EventInfoCategoryActivity.class, nextStarted(main)).setup().get();
		View speakersButton = category.findViewById(R.id.element_question_avatar_and_text);
		waitUntil(speakersButton::isClickable);
		speakersButton.performClick();
		ActivityController<EventInfoSpeakersActivity> speakers = Robolectric.buildActivity(EventInfoSpeakersActivity.class, nextStarted(category)).setup();
		speakers.pause().stop().destroy();
		// the banner receiver registered in onCreate is gone with it
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.talnomex.conference.DISPLAY_MESSAGE"))) {
			// A receiver counts as the screen's own when its class is declared inside
			// EventInfoSpeakersActivity, and the failure message names that class. Receivers of
			// top-level classes are not caught by this check.
			assertFalse(receiver.getClass().getName(), receiver.getClass().getEnclosingClass() == EventInfoSpeakersActivity.class);
		}
	}
}
