/*
 * Click listener that starts MainActivity from the given EventInfoMapActivity with the stored
 * notification type under "type_notification", clearing activities above it; the context is used
 * only to build the intent.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class MainActivityClickListener implements View.OnClickListener {
    final EventInfoMapActivity activity;
    final Context context;
    final int type;

    MainActivityClickListener(EventInfoMapActivity activity, Context context, int type) {
        this.activity = activity;
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type_notification", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
