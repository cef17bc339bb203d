/*
 * Receives cloud messages handed over as wakeful intents, sorts them by message type, and turns
 * their payloads into in-app alerts and system notifications. onHandleIntent sends send errors and
 * deletion notices to handlers that only log, sends everything else to onMessage, and then
 * releases the wake lock. onMessage parses the JSON "message" extra into a Notification and passes
 * it to CommonUtilities.displayMessage. For types 1 and 3 to 6 it builds a text line, calls
 * generateNotification while the app is not in the foreground, and sets a preference flag.
 * generateNotification chooses the screen a tap opens, and every notification is posted under id
 * 0, so a new one replaces the one showing.
 */
package com.talnomex.vr;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;

import java.util.Locale;

/**
 * As an IntentService, each delivered intent is handled on a single worker thread, one after
 * another, and the service stops itself once its queue is empty.
 */
public class GcmIntentService extends IntentService {
	@SuppressWarnings("unused")
	private static final String TAG = "GCMIntentService";

	/**
	 * The name passed up is used to label the worker thread.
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

		// Only the exact type strings for send errors and deleted messages are diverted here; each
		// of these is only logged.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			onError(App.getContext(), messageType);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			onDeletedMessages(App.getContext(), 0);
		} else {
			// Regular data messages, and any type not matched above including a null type, reach
			// the parsing path.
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
		// When the parser yields null, nothing below runs and no flag is set.
		Notification notif = jSonParser.getNotification(message);
		LogUtil.logE("DWA: " + notif);
		// Only types 1, 3, 4, 5 and 6 post a notification or set a flag; any other type stops
		// after displayMessage. A system notification is posted only while the app is not in the
		// foreground, but the flag is set either way.
		if (notif != null) {
			/* notifying */
			// notifies user
			CommonUtilities.displayMessage(context, notif);
			/* generating notif */

			if (notif.getType() == 1) {
				if (isApplicationBroughtToBackground(context)) {

					// The header and the sender name are joined by one space, for example
					// "<msg_notif_header> <person name>".
					String message2 = context
							.getString(R.string.msg_notif_header)
							+ " "
							+ notif.getPersonName();
					generateNotification(context, message2, notif);
				}

				// Type 1 is the only type that sets MSG_EXCLAMATION; all the other handled types
				// share NEWS_EXCLAMATION, and this service only ever writes 1.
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

					// Any status other than exactly 1, for example 0 or 2, selects the
					// rejected-invitation text.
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
					// Type 6 uses the fixed string alone, with no name appended.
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
		// Only IMPORTANCE_FOREGROUND counts as in front; a process that is merely visible or
		// running a service still returns true, so a notification is posted.
		return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Method called on Error
	 * */
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	/**
	 * Covers the deprecated APIs used below, such as NotificationCompat.Builder(Context) and
	 * Configuration.locale.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message,
			Notification notif) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Type 1 opens the private conversation with the sender, passing id, name and image
		// timestamp so the screen can load it straight away.
		if (notif.getType() == 1) {
			String title = context.getString(R.string.app_name);

			Intent notificationIntent = new Intent(context,
					PrivateConversationActivity.class);
			notificationIntent.putExtra("id", notif.getPersonId());
			notificationIntent.putExtra("name",
					notif.getPersonName());

			notificationIntent.putExtra("image_timestamp",
					notif.getImageTimestamp());
			notificationIntent.putExtra("NOTIFICATION", 1);
			// CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already running,
			// delivering the intent to it instead of stacking a copy, and it finishes any
			// activities above it.
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// notifId is the request code, so each type 1 PendingIntent differs from the previous
			// one; with flags 0 a matching earlier PendingIntent would be handed back with its old
			// extras.
			PendingIntent intent = PendingIntent.getActivity(context, notifId,
					notificationIntent, 0);
			notifId++;
			// Id 0 is shared by all types, so a chat notification replaces any news or invitation
			// notification still showing; BigTextStyle shows the full text when expanded, and
			// DEFAULT_ALL adds the default sound, vibration and lights.
			notificationManager.notify(0, new NotificationCompat.Builder(
					App.getContext())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message).setAutoCancel(true)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(intent).build());
		}
		if (notif.getType() == 3) {
			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context, NewsActivity.class);
			notificationIntent.putExtra("NOTIFICATION", 1);

			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with flags 0 lets a later news notification reuse an earlier matching
			// PendingIntent, which does no harm because this intent carries only the NOTIFICATION
			// extra.
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notificationManager.notify(0, new NotificationCompat.Builder(
					App.getContext())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message).setAutoCancel(true)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(intent).build());
		}
		// The language code of the current configuration, for example "de" for German, is read
		// once, before the type checks, and only the type 5 URL uses it.
		final Locale l = App.getContext().getResources().getConfiguration().locale;
		final String lang = l.getLanguage();

		if (notif.getType() == 4) {
			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					CalendarViewPagerActivity.class);

			notificationIntent.putExtra("title",
					context.getString(R.string.appointment));

			notificationIntent.putExtra("NOTIFICATION", 1);

			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With StartActivity placed beneath the target, pressing back from the opened screen
			// leads to StartActivity instead of leaving the app.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
			stackBuilder.addNextIntent(notificationIntent);

			// FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap on the same
			// intent does nothing.
			PendingIntent intent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_ONE_SHOT);

			notificationManager.notify(0, new NotificationCompat.Builder(
					App.getContext())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message).setAutoCancel(true)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(intent).build());
		}
		if (notif.getType() == 5) {
			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					WebPageActivity.class);

			// The web page gets the event token, the USER_TOKEN stored in preferences, the client
			// id and the language code as query parameters.
			notificationIntent.putExtra("url",
					"https://www.calendar-host.example/calendar/#/myCalendar?eventToken="
							+ Customization.getEventToken() + "&userToken="
							+ PreferencesUtil.getString("USER_TOKEN")+"&clientID="+Customization.CLIENT_ID+"&lang="+lang);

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

			notificationManager.notify(0, new NotificationCompat.Builder(
					App.getContext())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message).setAutoCancel(true)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(intent).build());
		}
		if (notif.getType() == 6) {
			String title = context.getString(R.string.app_name);
			Intent notificationIntent = new Intent(context,
					WebPageActivity.class);

			// Unlike type 5, this URL carries only the event and user tokens.
			notificationIntent.putExtra(
					"url",
					"https://www.calendar-host.example/calendar/#/myCalendar?eventToken="
							+ Customization.getEventToken() + "&userToken="
							+ PreferencesUtil.getString("USER_TOKEN"));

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

			notificationManager.notify(0, new NotificationCompat.Builder(
					App.getContext())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message).setAutoCancel(true)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(intent).build());
		}
	}

	/**
	 * This counter is static, so it is shared by every instance of the service in the process and
	 * restarts at 0 in a new process; only type 1 advances it, and after Integer.MAX_VALUE it
	 * wraps to a negative value.
	 */
	private static int notifId = 0;
}
