/*
 * Displays a sponsor looked up by id from the event data and, while open, shows a short-lived
 * banner for in-app message broadcasts. onCreate registers the broadcast receiver, resolves the
 * sponsor, fills and sizes the people list, decodes the logo placeholder and then calls initGui,
 * which calls initSessionGui to build the logo, collapsible description and contact rows. The
 * receiver reuses the same banner views for each broadcast, and every NotificationHandler it
 * creates hides the banner five seconds later. The shared hideHandler field ensures that only the
 * newest hide timer is still pending. onDestroy unregisters the receiver that onCreate registered.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one sponsor chosen by the "sponsor_id" extra: logo, description, contact rows and people
 * list. While open, it also shows an in-app banner for "com.talnomex.conference.DISPLAY_MESSAGE"
 * broadcasts.
 */
public class EventInfoSponsorDetailsActivity extends SherlockActivity {

    /**
     * People list for the sponsor; onCreate sizes its height so that every row is shown rather
     * than scrolled.
     */
    LoadMoreListView list;
    UsersListAdapter adapter;
    ViewGroup infoList;
    LayoutInflater inflater;
    /**
     * Resolved in onCreate from sponsorId; initSessionGui and the contact click listeners read it
     * later without checking it again.
     */
    Sponsor sponsor;
    int sponsorId;
    /**
     * Set in onCreate just before initGui; only used to decode the placeholder.
     */
    private Resources res;
    /**
     * Shown by ImageManager in the logo view until the sponsor image is available.
     */
    private Bitmap placeholder;
    TextView text ;
    /**
     * Handles only "type" 1 (a conversation message, with sender id, name and image timestamp) and
     * "type" 3 (a news item); any other type leaves the banner untouched.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {

                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");

                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");

                        String msgBody = intent.getExtras().getString("body");
                        // The banner views are looked up again on each broadcast, and each time
                        // the click listener is replaced, so a tap acts on the latest message
                        // only.
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
                        notificationBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // On extra-large screens the tap clears the stack back to
                                // MainActivity with the person id as "id_notification"; otherwise
                                // it hides the banner and opens the private conversation with id,
                                // name and image timestamp.
                                if (Util.isIfXlarge()) {

                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("id_notification", personId);

                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                } else {

                                    Intent notificationIntent = new Intent(context,
                                            PrivateConversationActivity.class);
                                    notificationIntent.putExtra("id", personId);
                                    notificationIntent.putExtra("name", personName);
                                    notificationIntent.putExtra("image_timestamp", imageTimestamp);

                                    notificationBtn.setVisibility(View.GONE);

                                    startActivity(notificationIntent);
                                }
                            }
                        });
                        notifTitle.setText(newMessage);
                        notifBody.setText(msgBody);
                        notificationBtn.setVisibility(View.VISIBLE);

                        Animation fadeInAnimation = AnimationUtils.loadAnimation(context,
                                R.anim.abc_fade_in);

                        notificationBtn.startAnimation(fadeInAnimation);
                        // Creating the handler cancels the hide timer still pending from the
                        // previous banner. For example, broadcasts arriving 3 s apart hide the
                        // banner 5 s after the second, 8 s after the first.
                        Handler handler = new NotificationHandler(notificationBtn);
                        handler.sendMessageDelayed(new Message(), 5000);

                    } else if (type == 3) {
                        String newMessage = intent.getExtras().getString("message");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
                        notificationBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                Intent notificationIntent = new Intent(context, NewsActivity.class);

                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);

                            }
                        });
                        notifBody.setText(newMessage);
                        // For news the title is the fixed minutes_ago string and the body holds
                        // the message text.
                        notifTitle.setText(context.getResources().getString(
                                R.string.minutes_ago));
                        notificationBtn.setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(context,
                                R.anim.abc_fade_in);
                        notificationBtn.startAnimation(fadeInAnimation);

                        Handler handler = new NotificationHandler(notificationBtn);
                        handler.sendMessageDelayed(new Message(), 5000);

                    }

                }
            };

    /**
     * The most recently created NotificationHandler, written only by that class's constructor.
     */
    private NotificationHandler hideHandler;

    /**
     * The no-argument Handler constructor binds to the creating thread's looper; onReceive runs on
     * the main thread here, so handleMessage may change view visibility.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
            // Passing a null token removes every pending message of the previous handler, so an
            // earlier timer cannot hide a newer banner.
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extra-large screens follow the sensor; all other screens are locked to portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.element_sponsors_row);

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.jalvito_menu));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.getting_questions_);

        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
        IntentFilter displayMessageFilter = new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. Before that, a sender must hold the package's C2D_MESSAGE permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, displayMessageFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, displayMessageFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
        }
        // A missing extra yields id 0.
        sponsorId = getIntent().getIntExtra("sponsor_id", 0);

        // The groups are searched in order: lead sponsors, exhibitors, getShoppingc, then
        // getShoppingn, and a group is searched only if no earlier group matched. Inside a group
        // the loops do not stop at a match, so with duplicate ids the last match wins.
        for (List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()) {
            for (Sponsor s : listSponsor) {
                if (s.getId() == sponsorId) {
                    sponsor = s;
                }
            }
        }
        if (sponsor == null) {
            for (List<Sponsor> listSponsor : App.getEventInfo().getExhibitors()) {
                for (Sponsor s : listSponsor) {
                    if (s.getId() == sponsorId) {
                        sponsor = s;
                    }
                }
            }
            if (sponsor == null) {
                for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingc()) {
                    for (Sponsor s : listSponsor) {
                        if (s.getId() == sponsorId) {
                            sponsor = s;
                        }
                    }
                }
                if (sponsor == null) {
                    for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingn()) {
                        for (Sponsor s : listSponsor) {
                            if (s.getId() == sponsorId) {
                                sponsor = s;
                            }
                        }
                    }
                }

            }
        }
        list = (LoadMoreListView) findViewById(R.id.SRC_OUT);
        List<Person> persons = new ArrayList<>();

        // When the sponsor has no people groups, the list gets no adapter and
        // setListViewHeightBasedOnChildren is not called.
        if (sponsor.getPeopleGroups() != null) {
            persons = sponsor.getPeopleGroups();
            LogUtil.logE("SPONSOR PEOPLE: " + sponsor.getPeopleGroups().toString());

            adapter = new UsersListAdapter(this, persons);

            list.setAdapter(adapter);

            setListViewHeightBasedOnChildren(list);
        }

        // The placeholder must be decoded before initGui, because initSessionGui passes it to
        // ImageManager.
        res = getResources();
        placeholder = BitmapFactory.decodeResource(res,
                R.drawable.common_plus_signin_btn_text_dark_focused);

        initGui();

        FlurryAgent.onPageView();

        FlurryAgent.logEvent("Event info sponsor details view");

    }

    /**
     * Sums the measured height of every adapter row, plus 10 px per row above API 21, plus one
     * divider between each pair of rows, and sets that as the list height. For example, 3 rows of
     * 100 px with a 2 px divider on API 23 give 3 × 110 + 2 × 2 = 334.
     */
    public static void setListViewHeightBasedOnChildren(LoadMoreListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the list keeps its current height.
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth1 = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        View listItem = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {

            // Passing the previous row back as convertView lets the adapter reuse one view for all
            // the measurements.
            listItem = listAdapter.getView(i, listItem, listView);

            // Only the first row is given layout params; later iterations measure a recycled view
            // that already has them.
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth1,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth1, View.MeasureSpec.UNSPECIFIED);
            if (Build.VERSION.SDK_INT > 21) {
                totalHeight += listItem.getMeasuredHeight() + 10;
            } else {
                totalHeight += listItem.getMeasuredHeight();
            }

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

    @Override
    protected void onStart() {
        super.onStart(); // Call the super method first.
        // Flurry sessions are started and ended in onStart and onStop, so a session spans the time
        // the screen is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop(); // Call the super method first.
        FlurryAgent.onEndSession(this);
    }

    /**
     * The inflater is assigned here before initSessionGui, which uses it to inflate each contact
     * row.
     */
    private void initGui() {
        infoList = (ViewGroup) findViewById(R.id.clickable);

        inflater = LayoutInflater.from(this);

        initSessionGui();
    }

    private void initSessionGui() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ImageView avatar = (ImageView) findViewById(R.id.element_add_tag_edit_text_l);
        // The logo URL is STATIC_SPONSOR followed by the id and "/500.jpg", so id 42 yields the
        // prefix plus "42/500.jpg". The sponsor timestamp is passed along with it.
        String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/500" + ".jpg";
        ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder,
                false);

        final TextView description = (TextView) findViewById(R.id.element_add_tag_save_btn);
        final TextView description2 = (TextView) findViewById(R.id.element_add_tag_edit_text);
        description2.setVisibility(View.GONE);

        // Set off by default
        final Boolean[] expanded = {
                false
        };

        // The expanded flag is a one-element array because the anonymous listener can only capture
        // effectively final locals, yet it must flip the state on each tap.
        String temp = sponsor.getDescription();

        LogUtil.logE("TEMP LENGTH: "+temp.length());
        // A description longer than 80 characters is cut to its first 80 characters plus "..." and
        // the toggle view is shown. For a 120-character text, a tap shows all 120 characters and a
        // second tap restores the short form. Texts of 80 characters or fewer are shown whole with
        // no toggle.
        if (temp.length() > 80) {

            description2.setVisibility(View.VISIBLE);

            int i = 80;
            String word = temp.substring(0, i);


            temp = temp.substring(i);
            LogUtil.logE("SUBSTRING: "+word);
            word = word + "...";

            description.setText(word);

            final String finalWord = word;
            description2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expanded[0]) {
                        expanded[0] = false;
                        description.setText(finalWord);
                        description2.setText(R.string.m);
                    } else {
                        expanded[0] = true;
                        description.setText(sponsor.getDescription());
                        description2.setText(R.string.info_sponosor_title);
                    }
                }
            });

        } else {
            description.setText(sponsor.getDescription());
        }


        // Clearing the container first ensures that each rebuild shows one row per field and never
        // repeats a row.
        infoList.removeAllViews();

        // Get Url
        if (sponsor.getUrl().length() > 0) {
            View view = inflater.inflate(R.layout.element_footer_calendar_place, null);
            ((TextView) view.findViewById(R.id.directions_info_email))
                    .setText(R.string.type_in_name);
            Button text = (Button) view.findViewById(R.id.directions_info_phone_header);
            text.setText(sponsor.getUrl());
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Failures such as no app being able to open the link are caught and logged,
                    // so the tap does not crash the screen.
                    try {
                        String url = sponsor.getUrl();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {

                        Log.e("com.talnomex.conference", "Error", e);

                    }
                }
            });
            infoList.addView(view);
        }

        // Get email
        if (sponsor.getEmail().length() > 0) {
            View view = inflater.inflate(R.layout.element_footer_calendar_place, null);
            ((TextView) view.findViewById(R.id.directions_info_email))
                    .setText(R.string.description_hint);
            Button text = (Button) view.findViewById(R.id.directions_info_phone_header);
            text.setText(sponsor.getEmail());
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_SEND with a text/plain type and the address in EXTRA_EMAIL lets
                        // the user choose any app that accepts plain-text shares, with the
                        // recipient prefilled.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[] { sponsor.getEmail() });
                        emailIntent.setType("text/plain");
                        startActivity(emailIntent);
                    } catch (Exception e) {

                        Log.e("com.talnomex.conference", "Error", e);

                    }
                }
            });
            infoList.addView(view);
        }

        // Get sponsor phone
        if (sponsor.getPhone().length() > 0) {
            View view = inflater.inflate(R.layout.element_footer_calendar_place, null);
            ((TextView) view.findViewById(R.id.directions_info_email))
                    .setText(R.string.other_place);
            Button text = (Button) view.findViewById(R.id.directions_info_phone_header);
            text.setText(sponsor.getPhone());
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String number = "";
                        // Only digits and a leading plus sign are kept. "+1 (555) 010-20" dials
                        // "+155501020".
                        for (int i = 0; i < sponsor.getPhone().length(); i++) {
                            if (Character.isDigit(sponsor.getPhone().charAt(i))
                                    || (number.length() == 0 && sponsor.getPhone().charAt(i) == '+')) {
                                number += sponsor.getPhone().charAt(i);
                            }
                        }

                        System.err.println(number);
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number.trim()));
                        startActivity(intent);
                    } catch (Exception e) {

                        Log.e("com.talnomex.conference", "Error", e);

                    }
                }
            });
            infoList.addView(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the home button and action_menu_divider close the screen; the second case falls
        // into default, which only breaks. The method returns false in every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_menu_divider:
                finish();
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The empty catch ensures super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
