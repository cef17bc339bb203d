/*
 * Click handler for the type 1 notification banner that NotificationReceiver builds; it holds the
 * id, name and image timestamp taken from the broadcast. On large screens it reopens MainActivity
 * with the id under "id_notification" and FLAG_ACTIVITY_CLEAR_TOP. Otherwise it hides the banner
 * and opens PrivateConversationActivity with the id, name and image timestamp. Activities are
 * started through the receiver's activity rather than the stored context.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvito.util.Util;

class MainClickListener implements View.OnClickListener {
    final NotificationReceiver receiver;
    final Context context;
    final int personId;
    final String personName;
    final int imageTimestamp;
    final LinearLayout notificationBtn;

    MainClickListener(NotificationReceiver receiver, Context context, int personId, String personName, int imageTimestamp, LinearLayout notificationBtn) {
        this.receiver = receiver;
        this.context = context;
        this.personId = personId;
        this.personName = personName;
        this.imageTimestamp = imageTimestamp;
        this.notificationBtn = notificationBtn;
    }

    @Override
    public void onClick(View arg0) {
        if (Util.isIfXlarge()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("id_notification", personId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TOP brings back an existing MainActivity in the task and finishes the
            // activities above it.
            receiver.activity.startActivity(intent);
        } else {
            Intent notificationIntent = new Intent(context,
                    PrivateConversationActivity.class);
            notificationIntent.putExtra("id", personId);
            notificationIntent.putExtra("name", personName);
            notificationIntent.putExtra("image_timestamp",
                    imageTimestamp);
            notificationBtn.setVisibility(View.GONE);
            receiver.activity.startActivity(notificationIntent);
        }

    }
};
