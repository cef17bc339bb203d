/*
 * Shows a web page in a WebView and, while it is open, shows a short-lived in-app notification bar
 * for message broadcasts sent within the app. onCreate reads the "url" and "title" extras,
 * registers the broadcast receiver, sets up the action bar, shows a progress dialog and then calls
 * initGui, which loads the URL; the WebViewClient dismisses the dialog when a page finishes. Back
 * presses, and the two action bar items handled here, first step back through the WebView history
 * and close the activity only when there is nothing to go back to. Each handled broadcast type
 * fills and fades in the same notification bar, sets where a tap leads, and hides the bar 5000 ms
 * later through NotificationHandler. The shared hideHandler field keeps only the newest hide timer
 * pending, and onDestroy unregisters the receiver and dismisses the dialog.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.vr.R;

/**
 * Shows the web page given by the "url" extra, with the "title" extra as the
 * action bar title; can be started from anywhere in the app.
 */

public class WebPageActivity extends SherlockActivity {


    /**
     * Created and shown in onCreate before initGui starts loading, so it covers the first page;
     * onPageFinished dismisses it, and onDestroy dismisses it if it is still up.
     */
    private ProgressDialog progressDialog;
    private TextView noDataText;
    private LinearLayout noDataLL;
    private View noDataImg;
    /**
     * Assigned in initGui; goBack uses it with no null check, so back handling depends on initGui
     * having run.
     */
    WebView webView;
    /**
     * Set by the first initGui call, so the client setup and loadUrl run at most once for each
     * instance.
     */
    boolean loading = false;
    /**
     * Both default to "" when the extra is absent; getExtras() itself must return a non-null
     * Bundle or onCreate throws.
     */
    String url, title;

    /**
     * Looks up the views of the "no data" layout.
     */
    private void initNoData() {
        // Must run after setContentView so the lookups find the inflated views; showNoData and
        // hideNoData use these fields directly, so initNoData has to be called first.
        noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
        noDataImg = findViewById(R.id.mail_layout);
        noDataText = (TextView) findViewById(R.id.mail_place);

    }

    /**
     * @param text    TEXT
     * @param showImg SHOW IMAGE
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        // GONE, unlike INVISIBLE, also removes the image's space, so the text moves up when
        // showImg is false.
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    /**
     * Hides the "no data" layout.
     */
    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_copy);

        url = getIntent().getExtras().getString("url", "");
        title = getIntent().getExtras().getString("title", "");

        // From API 33 the receiver is registered as not exported, so other apps' broadcasts are
        // not delivered to it. On older versions the sender must instead hold this package's
        // ".permission.C2D_MESSAGE" permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.jalvito_menu));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.initActionBar(getSupportActionBar());

        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp); // set icon an arrow
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp); // set logo to arrow

        // The "no data" views are looked up and the dialog is shown before initGui calls loadUrl,
        // so the dialog is already showing when onPageFinished checks it.
        initNoData();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
        progressDialog.show();

        initGui();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button and the action_menu_divider item both go through onBackPressed, so they
        // step back through web history before they leave the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's up button
                onBackPressed();
                break;
            case R.id.action_menu_divider:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Example: after the start page and two followed links, the first two back presses go back
        // in the WebView and the third finishes the activity.
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    private void initGui() {
        webView = (WebView) findViewById(R.id.event_info_about_text);

        if (!loading) {
            loading = true;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The isShowing check means later page loads, such as redirects or followed
                    // links, leave the already dismissed dialog alone.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The parameter url shadows the field, hence WebPageActivity.this.url.
                    // Clearing history when the start page finishes leaves that page as the first
                    // entry, so goBack on it returns false and back closes the activity.
                    if (url.equals(WebPageActivity.this.url)) {
                        webView.clearHistory();
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            // JavaScript is enabled before loadUrl, so scripts on the first page run as well.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            Log.d("URL", url);

        }
    }

    /**
     * @return true if the web view went back to a previous page
     */
    public boolean goBack() {
        boolean result = false;

        WebBackForwardList mWebBackForwardList = webView
                .copyBackForwardList();

        // copyBackForwardList returns a snapshot of the history. Index 0 is the first entry and
        // has nothing behind it. At index 2, goBack moves the view to entry 1 and the method
        // returns true.
        if (mWebBackForwardList.getCurrentIndex() > 0) {
            webView.goBack();
            result = true;
        }

        return result;
    }

    /**
     * @return is on line
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // offline; a connection that is still being set up counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows an in-app notification bar for incoming message broadcasts.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // getInt returns 0 when "type" is missing, and 0 matches no branch, so such broadcasts
            // change nothing; types 2 and above 6 are ignored the same way.
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                final String newMessage = intent.getExtras().getString(
                        "message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras()
                        .getString("name");
                final int imageTimestamp = intent.getExtras().getInt(
                        "image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                // Every branch reuses these three views, so each broadcast replaces the texts and
                // the click listener, and only the newest message decides where a tap leads.
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When Util.isIfXlarge() is true, MainActivity gets the sender id with
                        // notification type 1 and CLEAR_TOP; otherwise the conversation screen
                        // opens directly and the bar is hidden first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context,
                                    MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent notificationIntent = new Intent(context,
                                    PrivateConversationActivity.class);

                            notificationIntent
                                    .putExtra("id", personId);
                            notificationIntent.putExtra("name",
                                    personName);
                            notificationIntent.putExtra(
                                    "image_timestamp",
                                    imageTimestamp);

                            notificationBtn.setVisibility(View.GONE);

                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn
                        .startAnimation(AnimationUtils
                                .loadAnimation(context,
                                        R.anim.abc_fade_in));

                // Creating the handler cancels the previous pending hide. Example: a message at 0
                // s and another at 3 s keep the bar visible until 8 s, not 5 s.
                Handler handler = new NotificationHandler(
                        notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 3) {
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);


                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notificationIntent = new Intent(context,
                                NewsActivity.class);

                        notificationBtn.setVisibility(View.GONE);

                        startActivity(notificationIntent);
                    }
                });

                // Unlike type 1, the title comes from a fixed string resource and the broadcast's
                // "message" goes into the body.
                notifTitle.setText(context.getResources().getString(
                        R.string.minutes_ago));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn
                        .startAnimation(AnimationUtils
                                .loadAnimation(context,
                                        R.anim.abc_fade_in));

                Handler handler = new NotificationHandler(
                        notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 4) {
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intentAppointment = new Intent(
                                        context,
                                        CalendarAppointmentDetailsActivity.class);
                                // "invId" is read from the captured broadcast intent when the bar
                                // is tapped, not when the broadcast arrives; this branch leaves
                                // the bar visible until the timer hides it.
                                intentAppointment.putExtra(
                                        "appointment_id",
                                        intent.getExtras().getInt(
                                                "invId"));
                                intentAppointment
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentAppointment);

                            }
                        });

                notifTitle.setText(context.getResources().getString(
                        R.string.add_meeting));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn
                        .startAnimation(AnimationUtils
                                .loadAnimation(context,
                                        R.anim.abc_fade_in));

                Handler handler = new NotificationHandler(
                        notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 5 || type == 6) {
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent notificationIntent = new Intent(context,
                                CalendarViewPagerActivity.class);

                        notificationIntent
                                .putExtra("title",
                                        context.getString(R.string.add_meeting));

                        notificationIntent
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(notificationIntent);
                    }
                });

                notifTitle.setText(context.getResources().getString(
                        R.string.add_meeting));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn
                        .startAnimation(AnimationUtils
                                .loadAnimation(context,
                                        R.anim.abc_fade_in));

                Handler handler = new NotificationHandler(
                        notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Any exception from unregistering is caught and dropped, so the dialog cleanup and
            // super.onDestroy still run.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        // The dialog is dismissed before super.onDestroy, so it is not left attached to the window
        // of the finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Holds the most recent NotificationHandler and is shared by all broadcasts, so at most one
     * hide is pending at a time.
     */
    private NotificationHandler hideHandler;

    /**
     * Hides the given view when a message arrives.
     */
    public class NotificationHandler extends Handler {
        /**
         * The notification bar that handleMessage hides; fixed when the handler is created.
         */
        View v;

        public NotificationHandler(View v) {
            this.v = v;
            // removeCallbacksAndMessages(null) drops every pending message of the older handler
            // before this one replaces it in hideHandler.
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message hides the view; its content is never read, so the empty Message sent
            // after 5000 ms is enough.
            v.setVisibility(View.GONE);
        }
    }

}
