/*
 * Shows the event's places either as a map or as a list, chosen through two action-bar tabs, and
 * falls back to a no-data fragment when the event info holds no places. Both place fragments share
 * one callback, which opens EventInfoPlaceActivity for the chosen place. While the activity lives
 * it also listens for an in-app message broadcast; each handled message type fills a banner view,
 * fades it in, sets its click to a matching screen, and schedules it to hide five seconds later
 * through NotificationHandler. onCreate registers that receiver and onDestroy unregisters it,
 * while onStart and onStop bracket an analytics session.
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
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class EventInfoMapActivity extends SherlockFragmentActivity {

    LayoutInflater inflater;
    TextView text;
    /**
     * Created on the first selection of the map tab and reused on later selections, so switching
     * tabs shows the same fragment instance again; mListFragment works the same way for the list
     * tab.
     */
    private EventPlacesMapFragment mMapFragment;
    private EventPlacesListFragment mListFragment;
    /**
     * Shared by the map and list fragments, so a place reported by either opens the same detail
     * screen, passing the place id under the "place_id" extra.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
        public void onPlaceChosen(Place place) {
            Intent i = new Intent(EventInfoMapActivity.this, EventInfoPlaceActivity.class);
            i.putExtra("place_id", place.getId());
            EventInfoMapActivity.this.startActivity(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only extra-large screens may rotate; every other screen is locked to portrait.
        if(   Util.isIfXlarge()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // views they create.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        // This layout must hold both the fragment container used by the tabs and the banner views
        // the receiver looks up by id.
        setContentView(R.layout.element_sponsor_details_row);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.date);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
        // From API 33 a runtime receiver must state whether it is exported, and this one is
        // registered as not exported; on older versions the sender must instead hold the app's
        // C2D_MESSAGE permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info directions view");

        // A null or empty place list shows the no-data fragment, and in that case no tabs are
        // added at all.
        if (App.getEventInfo().getPlaces() == null || App.getEventInfo().getPlaces().isEmpty()) {
            showNoData();
        } else {
            initTabs();
        }
    }

    private void showNoData()
    {
        NoDataFragment noDataFragment = new NoDataFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Uses the same container that the tab listener later fills, so the no-data view occupies
        // the spot the map or list would take.
        ft.replace(R.id.edit_profile_skills_text, noDataFragment);
        ft.commit();
    }

    private void initTabs()
    {

        ActionBar ab = getSupportActionBar();

        ActionBar.TabListener listener = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tabs are told apart by their label: the tab whose text equals the
                // R.string.loading_ string gets the map, and any other tab gets the list.
                if (tab.getText().equals(getResources().getString(R.string.loading_))) {
                    if (mMapFragment == null) {
                        mMapFragment = new EventPlacesMapFragment();
                        mMapFragment.setCommInterface(mPlacesMapComm);
                    }
                    // The replace joins the transaction the action bar passes in, and the action
                    // bar commits it after this callback returns, so no commit() is called here.
                    ft.replace(R.id.edit_profile_skills_text, mMapFragment);
                } else {
                    if (mListFragment == null) {
                        mListFragment = new EventPlacesListFragment();
                        mListFragment.setCommInterface(mPlacesMapComm);
                    }
                    ft.replace(R.id.edit_profile_skills_text, mListFragment);
                }
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab mapTab = ab.newTab();
        mapTab.setText(R.string.loading_);
        mapTab.setTabListener(listener);

        ActionBar.Tab listTab = ab.newTab();
        listTab.setText(R.string.internet_connection_error_first);
        listTab.setTabListener(listener);

        // The map tab is added unselected and the list tab selected; adding it selected fires
        // onTabSelected, so the list fragment is what appears first.
        ab.addTab(mapTab, false);
        ab.addTab(listTab, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a session covers exactly the time the activity is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both the home (up) button and R.id.action_menu_divider close the activity; the method
        // returns false for every item, including those two.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_menu_divider:
                finish();
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; any exception is swallowed
        // here so that super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Dispatches on the "type" extra: 1, 3, 4, and 5 or 6 share one branch, while any other value
     * is ignored. getExtras() is read without a null check, so senders must attach extras. Every
     * branch reuses the same banner layout and its title and body views, replaces the banner's
     * click listener, fades it in, and schedules its hiding.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        String newMessage = intent.getExtras().getString("message");
                        final int id = intent.getExtras().getInt("id");
                        final String name = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        final String msgBody = intent.getExtras().getString("body");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // On extra-large screens the click goes to MainActivity with the
                                // message id and type 1, clearing activities above it; elsewhere
                                // it hides the banner and opens the conversation directly with id,
                                // name and image timestamp.
                                if (  Util.isIfXlarge()) {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("id_notification", id);
                                    intent.putExtra("type_notification", 1);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else
                                {
                                    Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                                    notificationIntent.putExtra("id", id);
                                    notificationIntent.putExtra("name", name);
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
                        // Each new handler cancels the one before it, so only the latest banner's
                        // timer can hide the view.
                        NotificationHandler handlerVisibility = new NotificationHandler(notificationBtn);
                        Message msgHandlerVisibility = new Message();
                        // The empty Message carries no data, because handleMessage only hides its
                        // view; 5000 ms is the time the banner stays on screen.
                        handlerVisibility.sendMessageDelayed(msgHandlerVisibility, 5000);
                    } else if (type == 3) {
                        // Type 3 puts a fixed string in the title and the broadcast's message in
                        // the body; a click hides the banner and opens NewsActivity.
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent notificationIntent = new Intent(context, NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);
                            }
                        });
                        notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                        NotificationHandler handlerVisibility = new NotificationHandler(notificationBtn);
                        Message msgHandlerVisibility = new Message();
                        handlerVisibility.sendMessageDelayed(msgHandlerVisibility, 5000);

                    } else if (type == 4) {
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                                // "invId" is read from the broadcast intent when the banner is
                                // clicked, not when the broadcast arrives, through the captured
                                // final intent parameter.
                                intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                                intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentAppointment);
                            }
                        });

                        notifTitle.setText(context.getResources().getString(R.string.add_meeting));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                        NotificationHandler handlerVisibility = new NotificationHandler(notificationBtn);
                        Message msgHandlerVisibility = new Message();
                        handlerVisibility.sendMessageDelayed(msgHandlerVisibility, 5000);

                    } else if (type == 5 || type == 6) {
                        // Types 5 and 6 show the same title as type 4, but a click opens the
                        // calendar pager with that title string instead of a single appointment.
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                        final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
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
                        NotificationHandler handlerVisibility = new NotificationHandler(notificationBtn);
                        Message msgHandlerVisibility = new Message();
                        handlerVisibility.sendMessageDelayed(msgHandlerVisibility, 5000);

                    }
                }
            };

    // Hides the given view when a message is delivered.
    private NotificationHandler hideHandler;

    /**
     * Hides one banner view when its delayed message is delivered and tracks the latest instance
     * in hideHandler. It is created with the default constructor, so it uses the looper of the
     * creating thread; onReceive runs on the main thread, so handleMessage can touch the view.
     */
    public class NotificationHandler extends Handler {
        View v;
        public NotificationHandler(View v){
            this.v = v;
            // Drops every pending message of the previous handler before this one takes its place.
            // For example, a banner shown at 0 s would hide at 5 s, but a second banner at 3 s
            // cancels that message and hides at 8 s instead.
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }

        @Override
        public void handleMessage(Message msg)
        {
           // Only sets visibility; the message content is never read.
           v.setVisibility(View.GONE);
        }
    }
}
