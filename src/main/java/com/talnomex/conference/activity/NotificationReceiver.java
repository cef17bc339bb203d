/*
 * Broadcast receiver tied to one CalendarPlaceActivity that fills that activity's notification
 * banner from the broadcast extras. Type 1 shows the message as the title and the body as the
 * text, and wires a MainClickListener with the sender's details. Type 3 shows a fixed header over
 * the message and wires a NewsClickListener; other types do nothing. Both paths animate the banner
 * in and go through scheduleHide.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnomex.vr.R;

class NotificationReceiver extends BroadcastReceiver {
    final CalendarPlaceActivity activity;
    private Handler hideHandler;

    NotificationReceiver(CalendarPlaceActivity activity) {
        this.activity = activity;
    }

    /**
     * Clears this receiver's previous handler, then creates a NotificationHandler bound to the
     * activity. That constructor also clears the activity's own last handler, so a banner shown by
     * either receiver cancels the other's pending hide. Example: a second broadcast 3000 ms after
     * the first keeps the banner up for a full 5000 ms from the second.
     */
    private void scheduleHide(LinearLayout notificationBtn) {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler = activity.new NotificationHandler(notificationBtn);
        hideHandler.sendMessageDelayed(new Message(), 5000);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // getExtras is read without a check, so senders must attach extras; a missing type reads
        // as 0 and is ignored.
        int type = intent.getExtras().getInt("type");
        if (type == 1) {
            final String newMessage = intent.getExtras().getString("message");
            final int personId = intent.getExtras().getInt("id");
            final String personName = intent.getExtras().getString("name");
            final int imageTimestamp = intent.getExtras().getInt(
                    "image_timestamp");
            final String msgBody = intent.getExtras().getString("body");
            final LinearLayout notificationBtn = (LinearLayout) activity.findViewById(R.id.button_notification_ll);
            final TextView notifTitle = (TextView) activity.findViewById(R.id.button_notification_title);
            final TextView notifBody = (TextView) activity.findViewById(R.id.button_notification_body);
            notificationBtn.setOnClickListener(new MainClickListener(this, context, personId, personName, imageTimestamp, notificationBtn));
            notifTitle.setText(newMessage);
            notifBody.setText(msgBody);
            notificationBtn.setVisibility(View.VISIBLE);
            notificationBtn.startAnimation(AnimationUtils.loadAnimation(
                    context, R.anim.notification));
            // activity.new binds the handler to that activity instance. The banner is hidden 5000
            // ms after it is shown, and a new broadcast cancels the previous pending hide.
            scheduleHide(notificationBtn);
        } else if (type == 3) {
            final String newMessage = intent.getExtras().getString("message");
            final LinearLayout notificationBtn = (LinearLayout) activity.findViewById(R.id.button_notification_ll);
            TextView notifTitle = (TextView) activity.findViewById(R.id.button_notification_title);
            TextView notifBody = (TextView) activity.findViewById(R.id.button_notification_body);
            notificationBtn.setOnClickListener(new NewsClickListener(this, context, notificationBtn));
            notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
            notifBody.setText(newMessage);
            notificationBtn.setVisibility(View.VISIBLE);
            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
            scheduleHide(notificationBtn);
        }
    }
}
