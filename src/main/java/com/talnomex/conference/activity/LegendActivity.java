/*
 * Lists colour categories that are stored in preferences, inside a dialog-styled window. While
 * alive it also listens for DISPLAY_MESSAGE broadcasts and shows an in-app notification banner.
 * onCreate sets theme and window features before super.onCreate, fills the list through initGui,
 * then registers the receiver, which onDestroy unregisters. The receiver picks the banner text and
 * click target from the "type" extra and fades the banner in. A NotificationHandler hides the
 * banner 5 seconds later, and each new handler cancels the pending hide of the previous one
 * through the shared hideHandler field. A Flurry session spans onStart to onStop.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class LegendActivity extends SherlockActivity {

    /**
     * Created and filled in initGui.
     */
    CategoriesListAdapter adapter;

    /**
     * Broadcasts to a receiver registered this way arrive on the main thread, so onReceive can
     * touch views directly.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {


            // Type 1 opens a conversation, 3 opens news, 4 opens an appointment, and 5 and 6 open
            // the calendar; any other value leaves the banner untouched.
            int type = intent.getExtras().getInt("type");
            if (type ==1) {
                String new_message = intent.getExtras().getString("message");
                // Copied into finals so the click listener below can use them after onReceive
                // returns.
                final int id_of_person = intent.getExtras().getInt("id");
                final String person_name = intent.getExtras().getString("name");
                final int image_timestamp = intent.getExtras().getInt("image_timestamp");
                String msg_body = intent.getExtras().getString("body");
                // Every branch reuses these same three views, so a later broadcast replaces the
                // text and click listener of an earlier banner.
                final LinearLayout notification_btn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notification_text = (TextView) findViewById(R.id.scrollView1);
                final TextView notification_text_body = (TextView) findViewById(R.id.event_info_about_title);

                notification_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // On devices where Util.isIfXlarge is true, the click goes to MainActivity
                        // with the sender id and type 1; CLEAR_TOP closes activities above an
                        // existing MainActivity in the task. Otherwise the click hides the banner
                        // and opens the conversation screen directly.
                        if (Util.isIfXlarge()) {
                            Intent notification_intent = new Intent(context, MainActivity.class);
                            notification_intent.putExtra("id_notification", id_of_person);
                            notification_intent.putExtra("type_notification", 1);
                            notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(notification_intent);
                        } else {
                            Intent notification_intent = new Intent(context, PrivateConversationActivity.class);

                            notification_intent.putExtra("id", id_of_person);
                            notification_intent.putExtra("name", person_name);
                            notification_intent.putExtra("image_timestamp", image_timestamp);
                            notification_btn.setVisibility(View.GONE);
                            startActivity(notification_intent);
                        }
                    }
                });

                // The "message" extra becomes the banner title and "body" becomes its text.
                notification_text.setText(new_message);
                notification_text_body.setText(msg_body);
                notification_btn.setVisibility(View.VISIBLE);
                notification_btn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                // The constructor cancels the previous banner's pending hide. Example: a banner at
                // t=0 and another at t=4s drop the hide due at 5s, so the banner stays until 9s.
                NotificationHandler handler_not = new NotificationHandler(notification_btn);
                handler_not.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3) {
                String new_message = intent.getExtras().getString("message");
                final LinearLayout notification_btn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notification_text = (TextView) findViewById(R.id.scrollView1);
                TextView notification_text_body = (TextView) findViewById(R.id.event_info_about_title);

                notification_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent notification_intent = new Intent(context, NewsActivity.class);
                        notification_btn.setVisibility(View.GONE);
                        startActivity(notification_intent);
                    }
                });

                // Type 3 shows the fixed minutes_ago string as title and the message as body.
                notification_text.setText(context.getResources().getString(R.string.minutes_ago));
                notification_text_body.setText(new_message);
                notification_btn.setVisibility(View.VISIBLE);
                notification_btn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                NotificationHandler handler_not = new NotificationHandler(notification_btn);
                handler_not.sendMessageDelayed(new Message(), 5000);
            } else if (type == 4) {
                String new_message = intent.getExtras().getString("message");
                final LinearLayout notification_btn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notification_text = (TextView) findViewById(R.id.scrollView1);
                TextView notification_text_body = (TextView) findViewById(R.id.event_info_about_title);

                notification_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // The appointment id is read from the broadcast's "invId" extra only when
                        // the banner is clicked.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notification_text.setText(context.getResources().getString(R.string.add_meeting));
                notification_text_body.setText(new_message);
                notification_btn.setVisibility(View.VISIBLE);
                notification_btn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                NotificationHandler handler_not = new NotificationHandler(notification_btn);
                handler_not.sendMessageDelayed(new Message(), 5000);
            } else if (type == 5 || type == 6) {

                String new_message = intent.getExtras().getString("message");
                final LinearLayout notification_btn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notification_text = (TextView) findViewById(R.id.scrollView1);
                TextView notification_text_body = (TextView) findViewById(R.id.event_info_about_title);

                notification_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notification_intent = new Intent(context, CalendarViewPagerActivity.class);
                        notification_intent.putExtra("title", context.getString(R.string.add_meeting));
                        notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(notification_intent);

                    }
                });

                notification_text.setText(context.getResources().getString(R.string.add_meeting));
                notification_text_body.setText(new_message);
                notification_btn.setVisibility(View.VISIBLE);
                notification_btn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                NotificationHandler handler_not = new NotificationHandler(notification_btn);
                handler_not.sendMessageDelayed(new Message(), 5000);
            }


        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both the home button and action_menu_divider finish the activity; false is returned for
     * every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                finish();
                break;
            case R.id.action_menu_divider :
                finish();
                break;
        }
        return false;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both branches apply the same theme and no-title feature and differ only in orientation;
        // these calls precede super.onCreate and setContentView because window features must be
        // requested before content is added.
        if (Util.isIfXlarge()) {
            setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tags);
        ImageButton close_btn = (ImageButton) findViewById(R.id.always);
        // The close button and title view are looked up with null checks, so the layout may omit
        // them.
        if (close_btn != null) {
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView textView = (TextView) findViewById(R.id.XOR);
        if (textView != null)
            textView.setText(getResources().getString(R.string.info_place_title));
        initGui();


        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Earlier versions
        // instead require the sender to hold the package's C2D_MESSAGE permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }




        // Flurry start
        FlurryAgent.onPageView();
        // Flurry end
        // Flurry event start
        FlurryAgent.logEvent("Legend view");
        // Flurry event end

    }

    /**
     * The Flurry session is paired with the visible lifetime: started here and ended in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // start Flurry session
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // end Flurry session
        FlurryAgent.onEndSession(this);
    }


    /**
     * Preferences hold a count under COLOR_CAT_COUNT and ids under COLOR_CAT_ID_0 up to count-1,
     * while names and colours are keyed by id, not by index. For example, count 2 with
     * COLOR_CAT_ID_0 = 7 reads COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7 for the first row. A count
     * of 0 gives an empty list.
     */
    private void initGui() {
        ListView tags_list_view = (ListView) findViewById(R.id.underline);

        adapter = new CategoriesListAdapter(this);
        tags_list_view.setAdapter(adapter);

        List<ColorCategory> topics = new ArrayList<ColorCategory>();
        int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
        for (int i=0; i<count; i++) {
            int id = PreferencesUtil.getInt("COLOR_CAT_ID_"+i);
            ColorCategory cat = new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_"+id), PreferencesUtil.getInt("COLOR_CAT_COLOR_"+id));
            topics.add(cat);
        }
        // The items are set first and then notifyDataSetChanged makes the ListView redraw with
        // them.
        adapter.setItems(topics);
        adapter.notifyDataSetChanged();

    }


    @Override
    protected void onDestroy() {
        // The exception is caught so that super.onDestroy still runs when unregistering fails.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        super.onDestroy();
    }

    /**
     * The most recently created NotificationHandler, shared by all banners, so only the latest
     * pending hide survives.
     */
    private NotificationHandler hideHandler;

    /**
     * An inner class so its constructor can reach hideHandler. Its no-argument Handler constructor
     * binds to the looper of the creating thread, which is the main thread in onReceive.
     */
    public class NotificationHandler extends Handler {
        View v;
        public NotificationHandler(View v) {
            super();
            this.v = v;
            // Passing null removes every pending message and callback of the previous handler,
            // including its delayed hide.
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }
        /**
         * Any message hides the view; the message content is ignored.
         */
        public void handleMessage(Message msg){
            v.setVisibility(View.GONE);
        }
    }
}
