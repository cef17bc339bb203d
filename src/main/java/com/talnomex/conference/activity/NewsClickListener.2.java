package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

/**
 * Hides the notification button, then opens NewsActivity without any intent flags.
 */
class NewsClickListener implements OnClickListener {

    final MainActivity$3 parent;
    final Context context;
    final LinearLayout notificationBtn;

    NewsClickListener(MainActivity$3 parent, final Context context, final LinearLayout notificationBtn) {
        this.parent = parent;
        this.context = context;
        this.notificationBtn = notificationBtn;
    }

    @Override
    public void onClick(final View arg0) {
        Intent notificationIntent = new Intent(context,
                NewsActivity.class);
        notificationBtn.setVisibility(View.GONE);
        parent.activity.startActivity(notificationIntent);
    }
}
