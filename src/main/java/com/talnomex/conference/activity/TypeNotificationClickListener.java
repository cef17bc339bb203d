/*
 * Sends the user to the main screen with the tapped notification's type as the "type_notification"
 * extra, clearing any activities above an existing main screen in the task.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class TypeNotificationClickListener implements OnClickListener {

    final MainNotificationReceiver parent;
    final Context context;
    final int type;

    TypeNotificationClickListener(MainNotificationReceiver parent,final Context context, final int type) {
        this.parent = parent;
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(final View arg0) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type_notification", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The stored context only builds the intent; the receiver's activity starts it.
        parent.activity.startActivity(intent);
    }

}
