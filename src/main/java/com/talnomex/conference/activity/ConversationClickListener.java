/*
 * Handles a tap on a private-message notification. On extra-large screens it routes to the main
 * screen with the sender's id and notification type 1; otherwise it opens the conversation with
 * that person directly.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.jalvito.util.Util;

class ConversationClickListener implements OnClickListener {

    final MainNotificationReceiver parent;
    final Context context;
    final int personId;
    final String personName;
    final int imageTimestamp;
    final LinearLayout notificationBtn;

    ConversationClickListener(MainNotificationReceiver parent,final Context context, final int personId, final String personName, final int imageTimestamp, final LinearLayout notificationBtn) {
        this.parent = parent;
        this.context = context;
        this.personId = personId;
        this.personName = personName;
        this.imageTimestamp = imageTimestamp;
        this.notificationBtn = notificationBtn;
    }

    @Override
    public void onClick(final View arg0) {
        // Large layouts go back to MainActivity, and CLEAR_TOP clears any activities above an
        // existing instance in the task. Other screens get a standalone conversation screen that
        // carries the sender's name and image timestamp as well as the id.
        if(Util.isIfXlarge()){
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("id_notification", personId);
            intent.putExtra("type_notification", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parent.activity.startActivity(intent);
        }else{
            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
            notificationIntent.putExtra("id", personId);                                 //id person send message
            notificationIntent.putExtra("name", personName);
            notificationIntent.putExtra("image_timestamp", imageTimestamp);
            // The notification button is hidden only on this branch, before the conversation
            // opens; the large-screen branch leaves it visible.
            notificationBtn.setVisibility(View.GONE);
            parent.activity.startActivity(notificationIntent);
        }
    }
}
