package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnomex.vr.R;

/**
 * MainActivity's receiver of the DISPLAY_MESSAGE broadcast: shows the banner for a private
 * message (type 1), news (3), an appointment (4) or an appointment answer (5, 6), whose tap opens
 * the matching screen, and refreshes the menu badges. Other types leave the screen unchanged.
 */
class MainNotificationReceiver extends BroadcastReceiver {
    final MainActivity activity;
    private Runnable hideBanner;

    MainNotificationReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        int type = intent.getExtras().getInt("type");
        final LinearLayout notificationBtn = (LinearLayout) activity.findViewById(R.id.button_notification_ll);
        TextView notifTitle = (TextView) activity.findViewById(R.id.button_notification_title);
        TextView notifBody = (TextView) activity.findViewById(R.id.button_notification_body);
        String newMessage = intent.getExtras().getString("message");
        if (type == 1) {
            notificationBtn.setOnClickListener(new ConversationClickListener(this, context,
                    intent.getExtras().getInt("id"), intent.getExtras().getString("name"),
                    intent.getExtras().getInt("image_timestamp"), notificationBtn));
            notifTitle.setText(newMessage);
            notifBody.setText(intent.getExtras().getString("body"));
        } else if (type == 3) {
            notificationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationBtn.setVisibility(View.GONE);
                    activity.startActivity(new Intent(context, NewsActivity.class));
                }
            });
            notifTitle.setText(context.getString(R.string.news_notif_header));
            notifBody.setText(newMessage);
        } else if (type == 4) {
            notificationBtn.setOnClickListener(new AppointmentClickListener(this, context, intent));
            notifTitle.setText(context.getString(R.string.add_meeting));
            notifBody.setText(newMessage);
        } else if (type == 5 || type == 6) {
            notificationBtn.setOnClickListener(new TypeNotificationClickListener(this, context, type));
            notifTitle.setText(context.getString(R.string.add_meeting));
            notifBody.setText(newMessage);
        } else {
            return;
        }
        activity.menu.checkBadges();
        notificationBtn.setVisibility(View.VISIBLE);
        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
        // The banner hides 5000 ms after the latest broadcast shows it.
        if (hideBanner != null) {
            notificationBtn.removeCallbacks(hideBanner);
        }
        hideBanner = new Runnable() {
            @Override
            public void run() {
                notificationBtn.setVisibility(View.GONE);
            }
        };
        notificationBtn.postDelayed(hideBanner, 5000);
    }
}
