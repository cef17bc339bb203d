/*
 * Registers the device's Firebase messaging token with the server and turns a parsed Notification
 * into an in-app broadcast. sendRegistrationToServer hands a token to ServerUtilities.register on
 * an AsyncTask worker thread. displayMessage builds one DISPLAY_MESSAGE_ACTION intent, fills its
 * extras according to the notification type, and broadcasts it within the app's own package. A
 * receiver filtering on that action can then show the text while the app is open.
 */
package com.jalvito.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.PreferencesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talnomex.conference.model.Notification;
import com.talnomex.vr.R;

public class FcmNotificationUtil {

    /**
     * Action of every intent that displayMessage broadcasts; a receiver must filter on this exact
     * string to get them.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.talnomex.conference.DISPLAY_MESSAGE";
    public static final String DISPLAY_QUESTION_ACTION =
            "com.talnomex.conference.DISPLAY_QUESTION";
    /**
     * Extra key for the display text; the other extras are put under literal keys inside
     * displayMessage.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Returns at once, because registration runs later on the AsyncTask worker, so the caller gets
     * no result or error back.
     */
    public static void sendRegistrationToServer(final Context context) {
        FirebaseInstanceId.getInstance().getToken();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Prefer the stored token, fall back to the current one from Firebase.
                ServerUtilities.register(context, TextUtils.isEmpty(PreferencesUtil.getString("FCM_TOKEN")) ? FirebaseInstanceId.getInstance().getToken() :
                        PreferencesUtil.getString("FCM_TOKEN"));
                return null;
            }
        }.execute();


    }


    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param notif   the received notification.
     */
    public static void displayMessage(Context context, Notification notif) {

        // A null notification, or a type outside 1 to 6, sends no broadcast at all.
        if (null != notif) {
            if (notif.getType() == 1 || notif.getType() == 3
                    || notif.getType() == 2
                    || notif.getType() == 4
                    || notif.getType() == 5
                    || notif.getType() == 6) {
                Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(context.getPackageName());

                if (notif.getType() == 1) {
                    // The header string is joined directly to the person's name with no separator,
                    // unlike the system notification text built in the messaging service.
                    String msg = context.getString(R.string.msg_notif_header)
                            + notif.getPersonName();
                    intent.putExtra("type", notif.getType());
                    intent.putExtra(EXTRA_MESSAGE, msg);
                    intent.putExtra("body", notif.getMessageBody());
                    intent.putExtra("id", notif.getPersonId());
                    intent.putExtra("name", notif.getPersonName());
                    intent.putExtra("image_timestamp", notif.getImageTimestamp());
                }

                if (notif.getType() == 3) {
                    intent.putExtra("type", notif.getType());
                    String msg = notif.getBody();
                    intent.putExtra(EXTRA_MESSAGE, msg);
                }

                if (notif.getType() == 2) {
                    intent.putExtra("type", notif.getType());
                    String msg;
                    // Question type 1 selects the new-ranking text, and any other value selects
                    // the new-question text; the raw value also travels on as pushtype.
                    if (notif.getQuestionType() == 1) {
                        msg = context.getString(R.string.question_notif_new_rank);
                    } else {
                        msg = context.getString(R.string.question_notif_new_question);
                    }
                    intent.putExtra(EXTRA_MESSAGE, msg);
                    intent.putExtra("pushtype", notif.getQuestionType());
                }

                if (notif.getType() == 4) {
                    intent.putExtra("type", notif.getType());
                    String msg;
                    intent.putExtra("invId", notif.getInvitationId());
                    msg = context.getString(R.string.push_inv) + " " + notif.getPersonName();
                    intent.putExtra(EXTRA_MESSAGE, msg);
                }

                if (notif.getType() == 5) {
                    intent.putExtra("type", notif.getType());
                    String msg;
                    intent.putExtra("invId", notif.getInvitationId());
                    intent.putExtra("status", notif.getStatus());
                    // Status 1 picks the accepted text and any other status picks the rejected
                    // text, followed by a space and the person's name; the raw status is sent as
                    // well.
                    msg = (notif.getStatus() == 1 ? context.getString(R.string.push_invs_acc) : context.getString(R.string.push_invs_rej)) + " " + notif.getPersonName();
                    intent.putExtra(EXTRA_MESSAGE, msg);
                }

                if (notif.getType() == 6) {
                    intent.putExtra("type", notif.getType());
                    String msg = context.getString(R.string.push_invp);
                    intent.putExtra(EXTRA_MESSAGE, msg);

                }
                // Sent once per call, after exactly one type branch has filled the extras.
                context.sendBroadcast(intent);
            }
        }
    }
}
