/*
 * Shows the conference sessions grouped by day, with a rating bar on each session marked for
 * feedback, and posts the ratings together with the stored feedback answers to the feedback web
 * service. Sessions come from the app-wide list, or, when that list is null, from a schedule
 * request whose callback (or a cached session.json file on error) fills `sessions` and rebuilds
 * the list. Rating changes go into the activity's own `rates` copy, and the app-wide rate panels
 * are replaced with it only after the server accepts the post. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows an in-screen banner for incoming notifications,
 * which a NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for rating panel sessions; every network reply is handled by one of the two inner
 * callback classes, which update the fields below and rebuild or close the screen.
 */
public class RatesActivity extends SherlockActivity {


    /**
     * Shared by the schedule load and the save; it is created in onCreate only when a load starts
     * and again in saveData, and the callbacks dismiss it and show it again on retry.
     */
    private ProgressDialog progressDialog;

    LayoutInflater inflater;

    /**
     * Set by the rating listener when a bar moves away from the value it started with; while
     * false, saveData skips all comparison and just finishes.
     */
    boolean changed = false;
    ViewGroup questionsList;

    /**
     * Outer list holds one inner list per day, as returned by SessionFactory.getSortSession; it
     * stays null until the app list or a load supplies it, and initSessionGui treats null as no
     * days.
     */
    private List<List<Session>> sessions;
    /**
     * Working copy of the ratings, built from new Rate objects in onCreate, so edits do not reach
     * the app-wide feedback until WebServiceCallback copies them back after a valid server reply.
     */
    private List<Rate> rates = new ArrayList<Rate>();

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    /**
     * Must run before initSessionGui, because showNoData and hideNoData use these three views.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
        noDataImg = findViewById(R.id.mail_layout);
        noDataText = (TextView) findViewById(R.id.mail_place);
    }

    /**
     * Shows the empty-state block with the given text; the image is shown only when showImg is
     * true.
     */
    public  void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Large screens may rotate freely, while all others are locked to portrait.
        if (Util.isIfXlarge()) {
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is set before super.onCreate and setContentView so that it applies to the
        // window and the inflated layout.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.email_change);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.jalvito_menu));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(StringManager.getString(this, "rate_panels_sessions"));

        // From API 33 a runtime-registered receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app; on older versions the
        // senders are limited by the package's C2D_MESSAGE permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }

        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);


        // With no app-wide session list, a progress dialog is shown and the schedule is requested.
        // The first initGui below then sees null sessions and shows the no-data text until the
        // callback rebuilds the list.
        if(App.getSessionList() == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            progressDialog.setMessage( getString(R.string.fill_out_your_profile1));

            loadData();
        }
        else{
            sessions = SessionFactory.getSortSession(App.getSessionList());
        }
        // Fresh Rate objects built from id and value, so changes to `rates` leave the app-wide
        // rate panel entries unchanged.
        for(Rate r : App.getFeedback().getRatePanels()){
            rates.add(new Rate(r.getId(), r.getRate()));
        }


        // initNoData has to come first, because initGui ends in a call to showNoData or
        // hideNoData.
        initNoData();
        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Rates view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session is opened in onStart and closed in onStop, so it covers the time the
        // screen is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Looks up the container and inflater once; initSessionGui needs both and may be called again
     * later from the load callbacks.
     */
    private void initGui() {
        questionsList = (ViewGroup) findViewById(
                R.id.element_private_message_avatar);

        inflater = LayoutInflater.from(this);
        initSessionGui();
    }

    /**
     * Rebuilds the whole list from `sessions`: for each day a date header and a divider, then a
     * row with a rating bar and a divider for each feedback session. The bars start from a fresh
     * snapshot of the app-wide ratings (localRates), not from `rates`, and the row count decides
     * whether the no-data text is shown. It can run several times, since it first removes all
     * child views.
     */
    private void initSessionGui(){
        questionsList.removeAllViews();
        // Counts the rows added; it stays 0 when there are no days or no session is flagged for
        // feedback.
        int i = 0;
        List<Rate> localRates = new ArrayList<Rate>();
        for(Rate r : App.getFeedback().getRatePanels()){
            localRates.add(new Rate(r.getId(), r.getRate()));
        }

        // A null `sessions` (load still pending or failed) is treated as an empty list, so only
        // the no-data text appears.
        for(List<Session> daySessions : sessions != null ? sessions : new ArrayList<List<Session>>()){
            View separator = inflater.inflate(R.layout.element_conference_row, null);
            TextView tv = (TextView) separator.findViewById(R.id.directions_info_open_in_maps);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "EEE, d MMM");
            // Header text is the first session's start date in the pattern "EEE, d MMM", which
            // gives an abbreviated weekday, the day number and an abbreviated month in the device
            // locale.
            tv.setText(dateFormat.format(daySessions.get(0).getStartDate()));

            // The header is added only for days with sessions, while the divider below is added
            // for every day.
            if (!daySessions.isEmpty()) {
                questionsList.addView(separator);
            }

            // Divider one pixel high across the full width, drawn by the light gray background of
            // an empty layout.
            LinearLayout lline = new LinearLayout(this);
            lline.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,1));
            lline.setBackgroundColor(Color.LTGRAY);

            questionsList.addView(lline);
            for(final Session session : daySessions){
                // Only sessions flagged as part of the feedback get a row and a rating bar.
                if(session.isInFeedback())
                {
                    View view = inflater.inflate(R.layout.element_user_section_row, null);
                    TextView titleView = (TextView) view.findViewById(R.id.element_directions_row_btn);
                    TextView subtitleView = (TextView) view.findViewById(R.id.new_place_title);
                    RatingBar rating = (RatingBar) view.findViewById(R.id.footer_check);
                    Rate rate = null;
                    // Linear search by session id over the snapshot; if several entries share an
                    // id, the last one wins. The next lines expect a Rate for every feedback
                    // session.
                    for (Rate r : localRates) {
                        if (session.getId() == r.getId()) {
                            rate = r;
                        }
                    }
                    titleView.setText(session.getTitle());
                    subtitleView.setText(session.getSubtitle());
                    rating.setRating(rate.getRate());
                    // On each change the new value is compared with the snapshot value for this
                    // session; if they differ, `changed` is set and every entry in `rates` with
                    // the same id gets the new value.
                    rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            Rate rate = null;
                            for (Rate r : localRates) {
                                if (session.getId() == r.getId()) {
                                    rate = r;
                                }
                            }
                            if (rating != rate.getRate()) {
                                changed = true;
                                for (int i = 0; i < rates.size(); i++) {
                                    if (rates.get(i).getId() == rate.getId()) {
                                        // The float rating is truncated to an int, so a half-star
                                        // value of 3.5 is stored as 3.
                                        rates.get(i).setRate((int) rating);
                                    }
                                }
                            }
                        }
                    });

                    questionsList.addView(view);

                    LinearLayout line = new LinearLayout(this);
                    line.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,1));
                    line.setBackgroundColor(Color.LTGRAY);

                    questionsList.addView(line);
                    i++;
                }
            }

        }
        // Any feedback row hides the empty state, and zero rows show the no-data string without
        // the image.
        if(i > 0){
            hideNoData();
        }else
            showNoData(getString(R.string.no_data), false);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Items of feedback_menu are dispatched in onOptionsItemSelected below.
        getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home and action_menu_divider close the screen without saving, and action_mode_bar saves. It
     * returns false after handling any item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_menu_divider:
                this.finish();
                break;

            case R.id.action_mode_bar:
                saveData();
                break;
        }
        return false;
    }

    /**
     * Back closes the screen without saving; ratings stay only in this activity's `rates` copy.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }


    /**
     * Posts only when `changed` is set and at least one working rate differs from the app-wide
     * rate with the same id; every other path just finishes. The body carries the current local
     * time, all answers from the four app-wide question lists and one entry per working rate, and
     * the reply goes to WebServiceCallback, which finishes on success or offers a retry.
     */
    private void saveData() {
        if(changed){
            boolean reallyChanged = false;
            // Each working rate is checked against every app-wide entry; a matching id with a
            // different value is enough to post.
            for(Rate r : rates){
                for(Rate rapp : App.getFeedback().getRatePanels()) {
                    if (r.getId() == rapp.getId() && r.getRate() != rapp.getRate()) {
                        reallyChanged = true;
                    }
                }
            }
            if(reallyChanged) {
                progressDialog = new ProgressDialog(this);
                progressDialog.show();
                progressDialog.setMessage(getString(R.string.save_new_password));
                String url = NetworkUtils.FEEDBACK_SERVICE;

                JSONObject data = new JSONObject();

                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    // Local time formatted as "yyyy-MM-dd HH:mm:ss", taken when the payload is
                    // built.
                    data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
                    JSONArray answers = new JSONArray();
                    // The answers array joins four lists in this order: overall closed, overall
                    // open, additional closed, additional open. Closed answers are turned into
                    // strings with String.valueOf, and open answers are put as returned.
                    for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
                        JSONObject jQuestionClosed = new JSONObject();
                        jQuestionClosed.put("question_id", questionClosed.getId());
                        jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                        answers.put(jQuestionClosed);
                    }
                    for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                        JSONObject jQuestionOpen = new JSONObject();
                        jQuestionOpen.put("question_id", questionOpen.getId());
                        jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                        answers.put(jQuestionOpen);
                    }
                    for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
                        JSONObject jQuestionClosed = new JSONObject();
                        jQuestionClosed.put("question_id", questionClosed.getId());
                        jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                        answers.put(jQuestionClosed);
                    }
                    for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
                        JSONObject jQuestionOpen = new JSONObject();
                        jQuestionOpen.put("question_id", questionOpen.getId());
                        jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                        answers.put(jQuestionOpen);
                    }
                    data.put("answers", answers);
                    JSONArray ratepanels = new JSONArray();
                    // One object per working rate, including unchanged ones, so the server
                    // receives the full set of panel ratings.
                    for (Rate rate : rates) {
                        JSONObject jRate = new JSONObject();
                        jRate.put("session_id", rate.getId());
                        jRate.put("question_rate", rate.getRate());
                        ratepanels.put(jRate);
                    }
                    data.put("rate_panels", ratepanels);

                    // Asynchronous post; this method returns at once, and the progress dialog
                    // stays up until the callback dismisses it.
                    WebServiceClient.doPost(url, data, new WebServiceCallback(url));
                } catch (JSONException e) {
                    // A JSON building failure closes the screen without sending anything.
                    e.printStackTrace();
                    finish();
                }
            }
            else{
                finish();
            }
        }
        else{
            finish();
        }
    }

    /**
     * Starts the schedule download. `loading` is set before the request so that the retry button
     * in the error dialog does not start a second request while this one is pending.
     */
    private void loadData() {

        int sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
        if (sessionVer != PreferencesUtil.DEFAULT_INT) {
            sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
        }

        int peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
        if (peopleVer != PreferencesUtil.DEFAULT_INT) {
            peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
        }

        String url = NetworkUtils.SCHEDULE_SERVICE;
        loading = true;
        WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
    }

    /**
     * True while a schedule request is pending; the retry handler starts a new request only when
     * it is false.
     */
    private boolean loading = false;

    /**
     * Handles the schedule reply. On success it parses and sorts the sessions and rebuilds the
     * list; on error it falls back to the cached file, or else offers a retry.
     */
    private class ScheduleWebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public ScheduleWebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            sessions = SessionFactory.getSortSession(parser
                    .getSessionList(response));
            loading = false;
            progressDialog.dismiss();
            initSessionGui();
        }

        @Override
        public void onError(Exception exception) {

            loading = false;
            if(readOfflineState()) {
                progressDialog.dismiss();
                initSessionGui();
            } else {
                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    final WarningDialog dialog = new WarningDialog(
                            RatesActivity.this, "Error", true, true);

                    dialog.show();
                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));
                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(getString(R.string.attendee));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Ignores taps while a request is already pending, so repeated taps
                            // start at most one download.
                            if (!loading) {
                                loading = true;
                                progressDialog.show();

                                int sessionVer = 0;

                                int peopleVer = 0;

                                // Retry request with both list version parameters set to 0, sent
                                // through a new callback of this class so a second failure leads
                                // to the same fallback.
                                String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
                                loading = true;
                                WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }



    /**
     * Handles the reply to a feedback post: a valid reply commits the ratings and closes the
     * screen, and anything else shows a dialog whose OK button posts again.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // The reply counts as accepted only when JSonParser.isValid says so, whatever the
            // transport outcome.
            boolean isOk = parser.isValid(response);

            if (isOk ) {
                // Clears the app-wide rate panels and refills them with the entries of `rates`, so
                // other screens see the submitted values.
                App.getFeedback().getRatePanels().clear();
                App.getFeedback().getRatePanels().addAll(rates);
                progressDialog.dismiss();
                RatesActivity.this.finish();
            } else {
                // An invalid reply takes the same path as a transport error, which shows the retry
                // dialog.
                onError(new Exception());
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(
                        RatesActivity.this, "Error", true, true);

                dialog.show();
                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        String url = NetworkUtils.FEEDBACK_SERVICE;

                        JSONObject data = new JSONObject();

                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                            // Same payload layout as in saveData: date, answers from the four
                            // question lists, then rate_panels from `rates`.
                            data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
                            JSONArray answers = new JSONArray();
                            for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
                                JSONObject jQuestionClosed = new JSONObject();
                                jQuestionClosed.put("question_id", questionClosed.getId());
                                jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                                answers.put(jQuestionClosed);
                            }
                            for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                                JSONObject jQuestionOpen = new JSONObject();
                                jQuestionOpen.put("question_id", questionOpen.getId());
                                jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                                answers.put(jQuestionOpen);
                            }
                            for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
                                JSONObject jQuestionClosed = new JSONObject();
                                jQuestionClosed.put("question_id", questionClosed.getId());
                                jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                                answers.put(jQuestionClosed);
                            }
                            for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
                                JSONObject jQuestionOpen = new JSONObject();
                                jQuestionOpen.put("question_id", questionOpen.getId());
                                jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                                answers.put(jQuestionOpen);
                            }
                            data.put("answers", answers);
                            JSONArray ratepanels = new JSONArray();
                            for (Rate rate : rates) {
                                JSONObject jRate = new JSONObject();
                                jRate.put("session_id", rate.getId());
                                jRate.put("question_rate", rate.getRate());
                                ratepanels.put(jRate);
                            }
                            data.put("rate_panels", ratepanels);

                            WebServiceClient.doPost(url, data, new WebServiceCallback(url));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The dialog closes after each retry attempt, whether the payload could be
                        // built or not.
                        dialog.dismiss();
                    }
                });
            }
        }
    }


    /**
     * Reads session.json from the content directory into sessions and returns true once it has
     * been parsed. It returns false when the file does not exist or cannot be opened, and in that
     * case `sessions` is left unchanged.
     */
    private boolean readOfflineState() {
        boolean success = false;
        String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";
        File file = new File(filename);
        if(file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1024-byte chunks until read returns -1; an IOException
                    // ends the loop, and the bytes read up to then are parsed.
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                sessions = SessionFactory.getSortSession(parser
                        .getSessionList(bytes));
                success = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // caught so that super.onDestroy is still called.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Reacts to DISPLAY_MESSAGE broadcasts by the "type" extra: 1, 3, 4, and 5 or 6 each fill the
     * banner's title and body, set where a tap leads, fade the banner in and schedule it to hide
     * after 5000 ms; any other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int type = intent.getExtras().getInt("type");
            if(type == 1) {
                String newMessage = intent.getExtras().getString(
                        "message");
                // Kept final so the click listener can put them into the intent when the banner is
                // tapped later.
                final int personId =  intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp =  intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // On large screens a tap opens MainActivity with the id and type 1 as
                        // extras, and elsewhere it opens PrivateConversationActivity with the id,
                        // name and image timestamp.
                        if(Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else {
                            Intent notificationIntent = new Intent(context,
                                    PrivateConversationActivity.class);
                            notificationIntent
                                    .putExtra("id", personId);
                            notificationIntent.putExtra("name",
                                    personName);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                // Creating a handler cancels the previous one's pending hide, so the newest banner
                // stays visible for the full five seconds.
                NotificationHandler nHandler = new NotificationHandler(notificationBtn);
                nHandler.sendMessageDelayed(new Message(),5000);
            }
            else if(type == 3) {
                String newMessage = intent.getExtras().getString(
                        "message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                NotificationHandler nHandler = new NotificationHandler(notificationBtn);
                nHandler.sendMessageDelayed(new Message(),5000);
            }
            else if(type == 4) {
                String newMessage = intent.getExtras().getString(
                        "message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // invId is read from the broadcast intent when the banner is tapped, not
                        // when the broadcast arrives.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.add_meeting));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                NotificationHandler nHandler = new NotificationHandler(notificationBtn);
                nHandler.sendMessageDelayed(new Message(),5000);
            }  else if(type == 5 || type == 6){
                String newMessage = intent.getExtras().getString(
                        "message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
                        notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.add_meeting));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                NotificationHandler nHandler = new NotificationHandler(notificationBtn);
                nHandler.sendMessageDelayed(new Message(),5000);
            }
        }
    };


    /**
     * Most recently created NotificationHandler; the next one cancels its pending messages.
     */
    private NotificationHandler hideHandler;

    /**
     * Hides its view when any message arrives. The constructor drops all pending messages of the
     * previous handler and registers itself in hideHandler, so only the newest banner's timer
     * runs. The no-argument Handler constructor binds to the calling thread's looper.
     */
    public class NotificationHandler extends Handler{
        View v;
        public NotificationHandler(View v){
            super();
            this.v = v;
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }
        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }

    }
}
