/*
 * Handles incoming Firebase data messages by parsing the JSON in the "message" data entry into a
 * Notification and broadcasting it to the open UI through FcmNotificationUtil.displayMessage. For
 * types 1 and 3 to 6 it then also posts a system notification, but only when this process is not
 * in the foreground. Each of those types sets a preference flag, MSG_EXCLAMATION for type 1 and
 * NEWS_EXCLAMATION for the rest, whether or not a notification is posted. generateNotification
 * picks the target activity and back stack per type. The static notifId counter is the only state
 * kept between messages.
 */
package com.jalvito.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.util.Locale;

/**
 * Receives FCM data messages and broadcasts them to the UI. When the app is not in the
 * foreground, it also posts a system notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Request code for type 1 PendingIntents, increased after each use so that every conversation
     * notification gets its own PendingIntent carrying that sender's extras. Being static, it
     * starts again at 0 whenever the process is recreated.
     */
    private static int notifId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM From: " + remoteMessage.getFrom());
        Log.d(TAG, "FCM Notification Message Body message: " + remoteMessage.getData().get("message"));

        JSonParser jSonParser = new JSonParser();
        Notification notification = jSonParser.getNotification(remoteMessage.getData().get("message"));
        // The broadcast goes out before the type switch, so the in-app receiver sees every parsed
        // message. Type 2 has no case below and so never produces a system notification or a flag.
        FcmNotificationUtil.displayMessage(MyFirebaseMessagingService.this, notification);

        switch (notification.getType()) {
            case 1:

                // The foreground check is repeated in each case; when the app is visible, only the
                // broadcast and the flag remain.
                if (isApplicationBroughtToBackground(MyFirebaseMessagingService.this)) {
                    // Unlike the broadcast text, the header and the name are separated by a space
                    // here.
                    String msg = getString(R.string.msg_notif_header) + " " + notification.getPersonName();
                    generateNotification(MyFirebaseMessagingService.this, msg, notification);
                }
                // Set to 1 for every type 1 message, even when no system notification is shown.
                PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
                break;

            case 3:

                if (isApplicationBroughtToBackground(MyFirebaseMessagingService.this)) {
                    String msg = getString(R.string.news_notif_header) + " " + notification.getBody();
                    generateNotification(MyFirebaseMessagingService.this, msg, notification);
                }
                PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
                break;

            case 4:

                if (isApplicationBroughtToBackground(MyFirebaseMessagingService.this)) {
                    String msg = getString(R.string.push_inv) + " " + notification.getPersonName();
                    generateNotification(MyFirebaseMessagingService.this, msg, notification);
                }
                // Invitation types 4 to 6 share the NEWS_EXCLAMATION flag with news type 3.
                PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
                break;

            case 5:

                if (isApplicationBroughtToBackground(MyFirebaseMessagingService.this)) {
                    // Status 1 chooses the accepted text and any other value the rejected text,
                    // the same choice the broadcast in FcmNotificationUtil makes.
                    String msg = (notification.getStatus() == 1 ? getString(R.string.push_invs_acc) : getString(R.string.push_invs_rej)) + " " + notification.getPersonName();
                    generateNotification(MyFirebaseMessagingService.this, msg, notification);
                }
                PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
                break;

            case 6:

                if (isApplicationBroughtToBackground(MyFirebaseMessagingService.this)) {
                    String msg = getString(R.string.push_invp);
                    generateNotification(MyFirebaseMessagingService.this, msg, notification);
                }
                PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
                break;
        }
    }

    /**
     * Builds and posts one system notification for types 1 and 3 to 6, with the app name as title
     * and the caller's text as both the short and the expanded body; any other type posts nothing.
     * Every branch posts under id 0, so each new notification replaces the one currently shown.
     */
    private static void generateNotification(Context context, String message, Notification notif) {
        Intent notificationIntent;
        PendingIntent intent;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notif.getType() == 1) {
            String title = context.getString(R.string.app_name);
            notificationIntent = new Intent(context, PrivateConversationActivity.class);
            notificationIntent.putExtra("id", notif.getPersonId());
            notificationIntent.putExtra("name", notif.getPersonName());
            notificationIntent.putExtra("image_timestamp", notif.getImageTimestamp());
            notificationIntent.putExtra("NOTIFICATION", 1);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
            // activity and delivers the new intent to it instead of stacking a duplicate.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Uses the counter value before the increment; for example, the first conversation
            // notification gets request code 0 and the next one gets 1.
            intent = PendingIntent.getActivity(context, notifId, notificationIntent, 0);
            notifId++;
            android.app.Notification builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(intent).build();
            notificationManager.notify(0, builder);
        }

        if (notif.getType() == 3) {
            String title = context.getString(R.string.app_name);
            notificationIntent = new Intent(context, NewsActivity.class);
            notificationIntent.putExtra("NOTIFICATION", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with no flags lets Android hand back a matching PendingIntent that is
            // still alive. That works here because this intent's extras never change between
            // messages.
            intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            android.app.Notification builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(intent).build();
            notificationManager.notify(0, builder);
        }

        // Only the type 5 address uses this language code.
        Locale l = App.getContext().getResources().getConfiguration().locale;
        String lang = l.getLanguage();

        if (notif.getType() == 4) {

            String title = context.getString(R.string.app_name);
            notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
            notificationIntent.putExtra("title", context.getString(R.string.appointment));
            notificationIntent.putExtra("NOTIFICATION", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The built back stack puts StartActivity under the target screen, so pressing Back
            // from the opened screen lands inside the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            // FLAG_ONE_SHOT makes the PendingIntent usable only once; request code 0 is shared by
            // types 4, 5 and 6.
            intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            android.app.Notification builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(intent).build();
            notificationManager.notify(0, builder);
        }

        if (notif.getType() == 5) {
            String title = context.getString(R.string.app_name);
            notificationIntent = new Intent(context, WebPageActivity.class);
            // The page address carries the event token, the stored USER_TOKEN, the client id and
            // the device language as query parameters.
            notificationIntent.putExtra("url", "https://calendar.example/calendar/#/myCalendar?eventToken=" + Customization.getEventToken() + "&userToken=" + PreferencesUtil.getString("USER_TOKEN")
                    + "&clientID=" + Customization.CLIENT_ID + "&lang=" + lang);
            notificationIntent.putExtra("title", context.getString(R.string.appointment));
            notificationIntent.putExtra("NOTIFICATION", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            android.app.Notification builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(intent).build();
            notificationManager.notify(0, builder);
        }

        if (notif.getType() == 6) {
            String title = context.getString(R.string.app_name);
            notificationIntent = new Intent(context, WebPageActivity.class);
            // Same page as type 5, but only the event and user tokens are appended, without the
            // client id or the language.
            notificationIntent.putExtra("url", "https://calendar.example/calendar/#/myCalendar?eventToken=" + Customization.getEventToken() + "&userToken=" + PreferencesUtil.getString("USER_TOKEN")
            );
            notificationIntent.putExtra("title", context.getString(R.string.appointment));
            notificationIntent.putExtra("NOTIFICATION", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(new Intent(context, StartActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            android.app.Notification builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(intent).build();
            notificationManager.notify(0, builder);
        }
    }

    /**
     * Returns true unless this app's process is in the foreground, so a system notification is
     * posted whenever the user can't see the app.
     */
    private boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the object with the state of the calling process, so the check
        // covers the whole process rather than a single activity.
        ActivityManager.getMyMemoryState(process);
        return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
