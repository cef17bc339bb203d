/*
 * Shows a paged list of attendees from the people service and lets a search field in the action
 * bar swap that list for search results. Pages come from loadPeople and are appended to attendees
 * by PeopleWebServiceCallback. Each search keystroke goes through searchPeople to
 * WebServiceCallback. currentSearchUrl is the shared switch: while it is null, the adapter shows
 * attendees, and otherwise only the response to the newest search URL reaches the adapter. A
 * broadcast receiver also shows a temporary banner, and a NotificationHandler hides it after a
 * delay.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.CalendarInviteListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CalendarInviteActivity extends SherlockActivity {

    /**
     * Holds either the accumulated attendees or the latest search results, never a mix of the two.
     */
    CalendarInviteListAdapter adapter;
    LoadMoreListView list;
    EditText search;
    ImageButton cancel;
    /**
     * Page size sent as the limit parameter in both page and search URLs. A page that returns
     * fewer rows than this ends paging.
     */
    int limit = 10;
    /**
     * Next page number to request, starting at 1. It only advances after a valid page response, so
     * a failed request is retried for the same page.
     */
    int page = 1;
    /**
     * True while a page request is in flight. onLoadMore and the retry button check it so that
     * only one page request runs at a time.
     */
    boolean loading = false;
    /**
     * Remembers that the last page arrived, so the list's load-more state can be restored when
     * search is left.
     */
    boolean allLoaded = false;
    /**
     * Set after the first valid page. initGui only starts loading while this is still false.
     */
    boolean firstLoaded = false;
    /**
     * Every page received, in request order. Search results are never added here.
     */
    List<Person> attendees = new ArrayList<Person>();
    /**
     * URL of the search whose results are shown, or null while the attendee list is shown.
     */
    String currentSearchUrl = null;
    /**
     * Handler holding the pending hide of the in-app banner.
     */
    private NotificationHandler bannerHandler;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    private ProgressDialog progressDialog;

    /**
     * Must run before initGui, because the first page response calls showNoData or hideNoData,
     * which use these views.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
        noDataImg = findViewById(R.id.mail_layout);
        noDataText = (TextView) findViewById(R.id.mail_place);
    }

    /**
     * With showImg false only the text line is visible and the image is hidden.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This uses the imported MenuItem from ActionBarSherlock
        getSupportMenuInflater().inflate(R.menu.news_menu, menu);
        // The menu item's action view contains both the search EditText and the cancel button used
        // below.
        menu.findItem(R.id.element_user_avatar_img_btn)
                .setIcon(ActionBarUtil.getSearchIcon());

        RelativeLayout searchLayout = (RelativeLayout) menu.findItem(
                R.id.element_user_avatar_img_btn).getActionView();
        search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard and consumes the event. Other actions
                // return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);
        ActionBarUtil.setEditTextTheme(search, 1);
        cancel.setImageResource(ActionBarUtil.getXIcon());
        search.setHint(R.string.h);
        // Stays hidden until text is typed. searchPeople shows or hides it as the text becomes
        // non-empty or empty.
        cancel.setVisibility(View.GONE);


        // Every edit, including the clear done by the cancel button, reaches searchPeople, so each
        // keystroke sends its own search request.
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable arg0) {
                searchPeople(arg0.toString());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which makes searchPeople restore the
                // attendee list.
                search.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });


        MenuItem menuItem = menu.findItem(R.id.element_user_avatar_img_btn);
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

                // Clearing the search URL drops any late search responses and lets page responses
                // update the adapter again.
                currentSearchUrl = null;
                // Copies the remembered end-of-list flag to the list, so load-more resumes only if
                // pages remain.
                if (!allLoaded) {
                    list.setAllLoaded(false);
                } else {
                    list.setAllLoaded(true);
                }
                adapter.setItems(attendees);

                if (attendees.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_attendees), false);
                }
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                search.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                // While the search view is open, the list is marked fully loaded and shows an
                // empty adapter with the no-data text until a search result arrives.
                list.setAllLoaded(true);
                adapter.setItems(new ArrayList<Person>());
                showNoData(getString(R.string.no_attendees), false);

                return true; // Return true to expand action view
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Only devices that Util reports as extra-large may rotate. All others are locked to
        // portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A caller sees a cancel unless a later result replaces it.
        setResult(RESULT_CANCELED);
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(com.facebook.R.layout.messenger_button_send_blue_round);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.h));

        // From API 33 the receiver is registered as not exported. Older versions instead require
        // senders to hold the package's C2D_MESSAGE permission. onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }
        // Order matters: the no-data views must exist before initGui starts the first page
        // request.
        initNoData();
        initGui();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private message recipient view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop, so it covers the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // search is null until the options menu has been created, so the keyboard is only hidden
        // once it exists.
        if (search != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    private void initGui() {
        list = (LoadMoreListView) findViewById(R.id.SRC_OUT);
        adapter = new CalendarInviteListAdapter(this);
        list.setAdapter(adapter);
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Do the work to load more items at the end of list
                System.err.println("onLoadMore");
                // Requests made while a page is loading are ignored, so pages are never fetched
                // twice at once.
                if (!loading) {
                    loadPeople();
                }
            }
        });

        if (!firstLoaded) {
            loadPeople();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button and action_menu_divider both close the activity. Returning false leaves
        // the event open for other handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_menu_divider:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Non-empty text is URL-encoded and sent as a search. Empty text returns to the attendee list.
     * For example, "a b" encodes to "a+b", and with limit 10 the URL ends in "?text=a+b&limit=10".
     */
    private void searchPeople(String search) {
        if (search.length() > 0) {
            cancel.setVisibility(View.VISIBLE);
            String searchText = search;
            try {
                // If encoding throws, the raw text is used in the URL unchanged.
                searchText = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
            // The URL is recorded before the request so WebServiceCallback can drop stale answers.
            // Typing "ab" sends "a" and then "ab", and only the response whose URL equals the
            // latest one is shown.
            currentSearchUrl = url;
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        } else {
            cancel.setVisibility(View.GONE);
            // With no search URL, pending search responses are dropped and page responses update
            // the adapter again.
            currentSearchUrl = null;
            if (!allLoaded) {
                list.setAllLoaded(false);
            } else {
                list.setAllLoaded(true);
            }
            adapter.setItems(attendees);
            adapter.notifyDataSetInvalidated();
            if (attendees.size() > 0) {
                hideNoData();
            } else {
                showNoData(getString(R.string.no_attendees), false);
            }
        }
    }

    /**
     * Marks a request in flight and fetches the current page. With page 1 and limit 10 the query
     * is "?page=1&limit=10&person_type=attendee". page is only advanced by the callback.
     */
    private void loadPeople() {

        System.err.println("loadPeople");
        loading = true;
        String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";

        WebServiceClient.doGet(url, new PeopleWebServiceCallback(url));
    }

    /**
     * Keeps its request URL so the retry button can ask for exactly the same page again.
     */
    private class PeopleWebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public PeopleWebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                // Each valid page is appended to attendees even while search results are
                // displayed.
                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                attendees.addAll(resultList);
                list.onLoadMoreComplete();
                // While search results are shown, the page only goes into attendees.
                if (currentSearchUrl == null) {
                    adapter.setItems(attendees);
                    if (attendees.size() > 0) {
                        hideNoData();
                    } else {
                        showNoData(getString(R.string.no_attendees), false);
                    }
                }
                // A short page ends paging. With limit 10, a page of 7 marks everything loaded. A
                // page of exactly 10 allows one more request, which may come back empty.
                if (resultList.size() < limit) {
                    list.allLoaded();
                    allLoaded = true;
                }
                // The page number is advanced only here, after a valid response.
                page++;
                loading = false;
                if (!firstLoaded) {
                    firstLoaded = true;
                }
            } else {
                // The loading flag and the list's footer are both reset without advancing page, so
                // the next load-more asks for the same page.
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // The failed request is over, so a retry or further paging may start again
            loading = false;
            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(
                        getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));

                // The retry only runs when no other page load is active. It sets loading first so
                // a second tap or onLoadMore cannot duplicate it. If a load is already running,
                // the dialog stays open.
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loading = true;
                            WebServiceClient.doGet(url, new PeopleWebServiceCallback(url));
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles search responses. The URL it was created with identifies which query its answer
     * belongs to.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // A result for a search that is no longer shown is dropped.
            if (!url.equals(currentSearchUrl)) {
                return;
            }
            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                // Results replace what the adapter shows but leave attendees untouched, so leaving
                // search restores every loaded page.
                adapter.setItems(resultList);
                adapter.notifyDataSetInvalidated();
                if (resultList.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_attendees), false);
                }
            } else {
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // The no-data text is made visible, while the adapter's items are left as they were.
            showNoData(getString(R.string.no_attendees), false);

            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(
                        getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The retry reuses the same URL. If the search text changed meanwhile, the
                        // answer is dropped by the URL check above.
                        WebServiceClient.doGet(url, new WebServiceCallback(url));
                        dialog.dismiss();
                    }
                });
            }
        }

    }

    /**
     * Handles in-app message broadcasts. Type 1 shows a message banner that opens a conversation
     * or the main screen, and type 3 shows a banner that opens the news screen. Any other type is
     * ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent.getExtras().getInt("type") == 1) {
                final String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
                final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // On extra-large screens a tap opens MainActivity with the person id and
                        // clears activities above it. Otherwise it opens the conversation directly
                        // and hides the banner first.
                        if ((Util.isIfXlarge())) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);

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
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
                notificationBtn.startAnimation(animation);
                if (bannerHandler != null) {
                    bannerHandler.removeCallbacksAndMessages(null);
                }
                NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                bannerHandler = notificationHandler;
                // Hides the banner after 5000 ms, 5 seconds, unless a tap hid it first. A newer
                // broadcast cancels the earlier pending hide, so each banner gets its full time.
                notificationHandler.sendMessageDelayed(new Message(), 5000);
            } else if (intent.getExtras().getInt("type") == 3) {
                final String newMessage = intent.getExtras().getString("message");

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
                // For type 3 the title is a fixed string resource and the broadcast's message goes
                // into the body.
                notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
                notificationBtn.startAnimation(animation);
                if (bannerHandler != null) {
                    bannerHandler.removeCallbacksAndMessages(null);
                }
                NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                bannerHandler = notificationHandler;
                notificationHandler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * Hides its view when any message arrives. It is created inside onReceive on the main thread,
     * so handleMessage also runs on that thread and may change the view.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Pairs with the registration in onCreate. Any exception thrown by unregistering, such
            // as for a receiver that is not registered, is ignored so the activity still finishes
            // destroying.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
