/*
 * Handles cloud messages passed on as wakeful intents: it logs send errors and deletion notices
 * and parses every other payload into a Notification. Each parsed message goes to
 * CommonUtilities.displayMessage. Types 1 and 3 to 6 also get a text line, a status-bar
 * notification built by generateNotification while the app is not in the foreground, and a
 * preference flag. Notifications are built with the older android.app.Notification constructor and
 * setLatestEventInfo. Each one is posted under id 0, so it replaces the last, and a static counter
 * keeps chat PendingIntents apart.
 */
package com.talnomex.wifinow;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;

import java.util.Locale;

/**
 * onHandleIntent runs on the IntentService worker thread, which takes queued intents one at a time
 * and stops the service when none are left.
 */
public class GcmIntentService extends IntentService {
	@SuppressWarnings("unused")
	private static final String TAG = "GCMIntentService";

	/**
	 * The name given to the superclass labels the worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received in your
		// BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Send errors and deletion notices are only logged; no notification or flag comes from
		// them.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			onError(App.getContext(), messageType);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			onDeletedMessages(App.getContext(), 0);
		} else {
			// Any other message type, a null type included, goes on to parsing.
			onMessage(App.getContext(), intent);
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Method called on device received message
	 * */
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// JSON payload is sent in the "message" extra
		String message = intent.getExtras().getString("message");
		LogUtil.logE("JEDEN: " + message);
		JSonParser jSonParser = new JSonParser();
		// A null result from the parser ends handling here, without displayMessage or any flag.
		Notification notif = jSonParser.getNotification(message);
		LogUtil.logE("DWA: " + notif);
		// Only types 1, 3, 4, 5 and 6 post a notification or set a flag; any other type stops
		// after displayMessage. A notification is posted only while the app is not in the
		// foreground, but the flag is always set for these types.
		if (notif != null) {
			/* notifying */
			// notifies user
			CommonUtilities.displayMessage(context, notif);
			/* generating notif */

			if (notif.getType() == 1) {
				if (isApplicationBroughtToBackground(context)) {

					// The text is the header string, one space and the sender name, for example
					// "<msg_notif_header> <person name>".
					String message2 = context
							.getString(R.string.msg_notif_header)
							+ " "
							+ notif.getPersonName();
					generateNotification(context, message2, notif);
				}

				// Chat messages set MSG_EXCLAMATION, while types 3 to 6 set NEWS_EXCLAMATION; the
				// value written is always 1.
				PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
			}
			if (notif.getType() == 3) {
				if (isApplicationBroughtToBackground(context)) {

					String message2 = context
							.getString(R.string.news_notif_header)
							+ " "
							+ notif.getBody();
					generateNotification(context, message2, notif);
				}

				PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
			}
			if (notif.getType() == 4) {
				if (isApplicationBroughtToBackground(context)) {

					String message2 = getString(R.string.push_inv)
							+ " "
							+ notif.getPersonName();
					generateNotification(context, message2, notif);

				}

				PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
			}
			if (notif.getType() == 5) {
				if (isApplicationBroughtToBackground(context)) {

					// Only status 1 gives the accepted text; any other value, for example 0, gives
					// the rejected one.
					String message2 = (notif.getStatus() == 1 ? getString(R.string.push_invs_acc)
							: getString(R.string.push_invs_rej))
							+ " "
							+ notif.getPersonName();

					generateNotification(context, message2, notif);

				}

				PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
			}
			if (notif.getType() == 6) {
				if (isApplicationBroughtToBackground(context)) {
					LogUtil.logE("BLA");
					// For type 6 the notification text is the fixed string with nothing appended.
					String message2 = getString(R.string.push_invp);
					generateNotification(context, message2, notif);
				}

				PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
			}

		}
	}

	/**
	 * Method called when pending messages were deleted
	 * */
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * True unless this app's process is in the foreground, so a notification is posted whenever
	 * the user can't see the app.
	 */
	private boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(process);
		// For example, an app that is visible but not in front has a different importance value,
		// so this returns true and a notification is posted.
		return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Method called on Error
	 * */
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message,
			Notification notif) {
		// Chat notifications use the message icon; types 3 to 6 use the news icon.
		int icon = R.drawable.notification_icon_msg;
		int iconNews = R.drawable.notification_icon_news;

		// One timestamp, taken before branching, becomes the notification's time.
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notif.getType() == 1) {
			// The old constructor takes icon, ticker text and time, so the message also scrolls
			// briefly in the status bar when it arrives.
			android.app.Notification notification = new android.app.Notification(
					icon, message, when);
			String title = context.getString(R.string.app_name);

			Intent notificationIntent = new Intent(context,
					PrivateConversationActivity.class);
			notificationIntent.putExtra("id", notif.getPersonId());
			notificationIntent.putExtra("name",
					notif.getPersonName());

			notificationIntent.putExtra("image_timestamp",
					notif.getImageTimestamp());
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// A new request code for each chat notification stops Android from matching an earlier
			// PendingIntent and handing back its stale id and name extras.
			PendingIntent intent = PendingIntent.getActivity(context, notifId,
					notificationIntent, 0);
			notifId++;
			// setLatestEventInfo sets the title, text and tap target; it must run before notify
			// for these to appear.
			notification.setLatestEventInfo(context, title, message, intent);
			// FLAG_AUTO_CANCEL removes the notification once it is tapped, and DEFAULT_SOUND plays
			// the default sound without adding vibration or lights.
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

			notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			// All types post under id 0, so each notification replaces whatever this service
			// showed before.
			notificationManager.notify(0, notification);
		}
		if (notif.getType() == 3) {
			android.app.Notification notification = new android.app.Notification(
					iconNews, message, when);

			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					NewsActivity.class);
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with flags 0 may return an earlier matching PendingIntent, which is
			// harmless because it carries only the NOTIFICATION extra.
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			notificationManager.notify(0, notification);
		}
		// The language code is computed here, but none of the branches below reads it.
		final Locale l = App.getContext().getResources().getConfiguration().locale;
		final String lang = l.getLanguage();

		if (notif.getType() == 4) {
			android.app.Notification notification = new android.app.Notification(
					iconNews, message, when);

			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					CalendarAppointmentDetailsActivity.class);

			// The invitation id from the payload is passed as appointment_id, so the details
			// screen opens that appointment.
			notificationIntent.putExtra("appointment_id",
					notif.getInvitationId());

			notificationIntent.putExtra("title",
					context.getString(R.string.appointment));
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// StartActivity sits below the target in the back stack, so leaving the opened screen
			// returns to StartActivity.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
			stackBuilder.addNextIntent(notificationIntent);

			// FLAG_UPDATE_CURRENT puts this intent's appointment_id into any matching
			// PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
			PendingIntent intent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			notificationManager.notify(0, notification);
		}
		if (notif.getType() == 5) {
			android.app.Notification notification = new android.app.Notification(
					iconNews, message, when);

			String title = context.getString(R.string.app_name);
			// Types 5 and 6 both open the calendar pager, with no appointment id passed.
			Intent notificationIntent = new Intent(context,
					CalendarViewPagerActivity.class);

			notificationIntent.putExtra("title",
					context.getString(R.string.appointment));
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
			stackBuilder.addNextIntent(notificationIntent);

			PendingIntent intent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_ONE_SHOT);

			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			notificationManager.notify(0, notification);
		}
		if (notif.getType() == 6) {
			android.app.Notification notification = new android.app.Notification(
					iconNews, message, when);

			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					CalendarViewPagerActivity.class);
			
			notificationIntent.putExtra("title",
					context.getString(R.string.appointment));
			notificationIntent.putExtra("NOTIFICATION", 1);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
			stackBuilder.addNextIntent(notificationIntent);

			PendingIntent intent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_ONE_SHOT);

			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Static, so the count is shared across service instances and lasts only as long as the
	 * process; type 1 alone increments it, and it wraps negative past Integer.MAX_VALUE.
	 */
	private static int notifId = 0;
}
