/*
 * Delivers each of the six push types and checks how the app reacts in three cases. With the main
 * screen in front, a push shows an in-app banner whose tap opens the target screen. A push can
 * also arrive through the GCM broadcast receiver while the main screen or the news screen is in
 * front. With the process marked as backgrounded, each push posts a system notification whose tap
 * intent names the target. push and gcmPush are the two delivery routes, and MESSAGES is shared
 * with other tests. The arrays in each test run in parallel with MESSAGES, and null entries mark
 * type 2, which shows no banner and posts no notification.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvito.fcm.MyFirebaseMessagingService;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.fragment.CalendarViewPagerFragment;
import com.talnomex.vr.GcmIntentService;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

public class PushNotificationTest extends AppTestCase {

	/** A push of each type, 1 to 6, as the backend sends it: JSON under the "message" key. */
	static final String[] MESSAGES = {
			"{\"type\":1,\"person_id\":2,\"person_name\":\"Ben Carter\",\"message_body\":\"Lunch at noon?\",\"avatar_timestamp\":0}",
			"{\"type\":2,\"session_id\":101,\"push_type\":1}",
			"{\"type\":3,\"news_id\":301,\"body\":\"Keynote moves to hall A\"}",
			"{\"type\":4,\"invitation_id\":1301,\"person_name\":\"Ben Carter\"}",
			"{\"type\":5,\"invitation_id\":1302,\"person_name\":\"Frank Green\",\"status\":1}",
			"{\"type\":6}" };

	/** Firebase hands a data message to the app's messaging service. */
	public static void push(String message) {
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// The RemoteMessage is built from a sender and a data map, with the JSON under "message"
		// as MESSAGES describes.
		service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", message)));
	}

	/**
	 * Reads the text of a TextView found under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void eachPushShowsItsBannerOnTheMainScreenAndItsTapOpensTheTarget() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		View banner = main.findViewById(R.id.button_notification_ll);
		// Each pair is the expected banner title and body. The title is a fixed string followed
		// directly by the person's name, without a space.
		String[][] shown = { { "Msg notif headerBen Carter", "Lunch at noon?" }, null,
				{ "News notif header", "Keynote moves to hall A" }, { "Add meeting", "Push inv Ben Carter" },
				{ "Add meeting", "Push invs acc Frank Green" }, { "Add meeting", "Push invp" } };
		Class<?>[] targets = { PrivateConversationActivity.class, null, NewsActivity.class,
				CalendarAppointmentDetailsActivity.class, MainActivity.class, MainActivity.class };

		for (int i = 0; i < MESSAGES.length; i++) {
			// The banner is hidden before every push, so VISIBLE afterwards can only come from
			// this push.
			banner.setVisibility(View.GONE);
			push(MESSAGES[i]);
			// The main looper is drained so any banner update posted to it has run before
			// visibility is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (shown[i] == null) {
				assertEquals("type " + (i + 1), View.GONE, banner.getVisibility());
				continue;
			}
			assertEquals("type " + (i + 1), View.VISIBLE, banner.getVisibility());
			assertEquals(shown[i][0], text(banner, R.id.button_notification_title));
			assertEquals(shown[i][1], text(banner, R.id.button_notification_body));
			banner.performClick();
			Intent target = shadowOf(main).getNextStartedActivity();
			assertEquals(targets[i].getName(), target.getComponent().getClassName());
			if (i == 0) {
				assertEquals(2, target.getIntExtra("id", -1));
			} else if (i == 3) {
				assertEquals(1301, target.getIntExtra("appointment_id", -1));
			} else if (i >= 4) {
				MainActivity calendar = Robolectric.buildActivity(MainActivity.class, target).setup().get();
				Fragment content = calendar.getSupportFragmentManager().findFragmentById(R.id.main_content);
				assertTrue(content instanceof CalendarViewPagerFragment);
			}
		}

		// The unread badges: messages on the menu's messages row, news on the menu header.
		assertEquals(1, PreferencesUtil.getInt("MSG_EXCLAMATION"));
		assertEquals(1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
		assertEquals(View.VISIBLE, main.menu.root.findViewById(R.id.element_sponsor_details_row_btn).getVisibility());
		ListView rows = main.menu.getListView();
		// Row views exist only after populateItems. Row 3 is the messages row, which carries the
		// unread badge.
		shadowOf(rows).populateItems();
		assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.textView5).getVisibility());
		// The app is in front: no system notification.
		assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	/** GCM delivers to the app's broadcast receiver, which hands the push on to GcmIntentService. */
	static void gcmPush(String message) {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast uses the GCM receive action and passes the push JSON as the "message"
		// extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		// The looper is drained so the receiver runs and starts its service before the service
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The service is built from the intent the receiver started. startCommand (flags 0,
		// startId 1) handles the push.
		Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void gcmPushReachesTheMainScreenAndTheScreenItOpened() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final View banner = main.findViewById(R.id.button_notification_ll);
		gcmPush(MESSAGES[2]);
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("Keynote moves to hall A", text(banner, R.id.button_notification_body));
		banner.performClick();
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, nextStarted(main)).setup().get();

		// The news screen has its own banner. The second push must show up there while news is in
		// front.
		final View newsBanner = news.findViewById(R.id.sign_in_text);
		gcmPush(MESSAGES[0]);
		waitUntil(() -> newsBanner.getVisibility() == View.VISIBLE);
		// On this screen the title string and the person's name are also joined with no space.
		assertEquals("Make new pictureBen Carter", text(newsBanner, R.id.scrollView1));
		assertEquals("Lunch at noon?", text(newsBanner, R.id.event_info_about_title));
		newsBanner.performClick();
		Intent conversation = nextStarted(news);
		assertEquals(PrivateConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(2, conversation.getIntExtra("id", -1));
	}

	@Test
	public void withTheAppInTheBackgroundEachPushPostsASystemNotification() throws Exception {
		signIn("anna@example.com", "anna123");
		launchMain();
		// From Android 5 on, the app sees only its own tasks; its process is what goes to the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = android.os.Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// Here the fixed text and the name are joined with a space. Types 5 and 6 target
		// WebPageActivity, while the foreground banner opens MainActivity.
		String[] texts = { "Msg notif header Ben Carter", null, "News notif header Keynote moves to hall A",
				"Push inv Ben Carter", "Push invs acc Frank Green", "Push invp" };
		Class<?>[] targets = { PrivateConversationActivity.class, null, NewsActivity.class,
				CalendarViewPagerActivity.class, WebPageActivity.class, WebPageActivity.class };

		for (int i = 0; i < MESSAGES.length; i++) {
			// Clearing all notifications first means index 0 is the one this push posted, and a
			// size of 0 means it posted none.
			manager.cancelAll();
			push(MESSAGES[i]);
			if (texts[i] == null) {
				assertEquals(0, notifications.size());
				continue;
			}
			Notification posted = notifications.getNotification(0);
			assertEquals(texts[i], posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// The saved intent of the content PendingIntent shows which activity a tap would open.
			Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
			assertEquals("type " + (i + 1), targets[i].getName(), tapped.getComponent().getClassName());
		}
		manager.cancelAll();
		// The GCM route must also post exactly one notification while the app is in the
		// background.
		gcmPush(MESSAGES[2]);
		waitUntil(() -> notifications.size() == 1);
	}
}
