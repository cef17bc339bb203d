/*
 * Opens the appointment details screen for the notification intent it was built with, passing that
 * intent's "invId" number on as "appointment_id" and starting the screen through the receiver's
 * activity.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class AppointmentClickListener implements OnClickListener {

    final MainNotificationReceiver   parent;
    final Context   context;
    final Intent  intent;

    AppointmentClickListener(MainNotificationReceiver parent, final Context context, final Intent intent) {
        this.parent = parent;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(final View arg0) {
        Intent intentAppointment = new Intent(context,
                CalendarAppointmentDetailsActivity.class);
        // The stored intent must carry extras, since getExtras is used directly; a missing "invId"
        // key reads as 0.
        intentAppointment.putExtra("appointment_id",
                intent.getExtras().getInt("invId"));
        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.activity.startActivity(intentAppointment);
    }
}
