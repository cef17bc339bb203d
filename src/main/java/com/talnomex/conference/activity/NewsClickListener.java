/*
 * Click handler for the type 3 notification banner: it hides the banner and starts NewsActivity,
 * with no extras, through the receiver's activity.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

class NewsClickListener implements View.OnClickListener {
    final NotificationReceiver receiver;
    final Context context;
    final LinearLayout notificationBtn;

    NewsClickListener(NotificationReceiver receiver, Context context, LinearLayout notificationBtn) {
        this.receiver = receiver;
        this.context = context;
        this.notificationBtn = notificationBtn;
    }

    @Override
    public void onClick(View arg0) {
        Intent notificationIntent = new Intent(context,
                NewsActivity.class);
        // The banner is hidden before starting, so it is gone when the user comes back.
        notificationBtn.setVisibility(View.GONE);
        receiver.activity.startActivity(notificationIntent);
    }
}
