/*
 * Shows one day's calendar intervals in a list fetched from a web service. onCreateView finds the
 * list, progress and empty-state views and builds a first adapter, and onResume then calls
 * loadData, which sends an asynchronous GET for dayTimestamp and an optional user id. The
 * WebServiceCallback parses the response into list and binds a new adapter, or shows the
 * empty-state view. The user id, user name and day are written to the saved-state bundle and read
 * back in onCreate, and the scroll position saved in onPause is reapplied in onResume. The loading
 * flag is shared with the error dialog's retry button, which starts a request only while loading
 * is false.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CalendarDayListAdapter;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class CalendarDayFragment extends SherlockFragment {

    /**
     * Replaced by a fresh instance on each non-empty response. listView only ever receives the
     * adapter built in onResponseReceived.
     */
    CalendarDayListAdapter adapter;
    private ListView listView;
    TabHost mTabHost;
    /**
     * -1 means no user filter: loadData adds the "?uid=" query only when userId >= 0.
     */
    int userId = -1;
    String userName = "";
    private boolean loading = false;
    long dayTimestamp;
    /**
     * Holds the parsed intervals of the last response; the callback treats a null parse result
     * like an empty one.
     */
    List<CalendarDayInterval> list;

    /**
     * no delegate view
     */
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    private View progress;

    /**
     * Used when the framework recreates the fragment; the ids then come from the saved bundle in
     * onCreate.
     */
    public CalendarDayFragment() {
    }

    /**
     * The int dayTimestamp is widened to long, and the list passed in is replaced once a response
     * arrives.
     */
    public CalendarDayFragment(int userId, String userName,int dayTimestamp, List<CalendarDayInterval> list) {
        super();
        this.userId = userId;
        this.userName = userName;
        this.dayTimestamp = dayTimestamp;
        this.list = list;
    }

    /**
     * Starts with an empty list until the first response is parsed.
     */
    public CalendarDayFragment(int userId, String userName, long dayTimestamp) {
        super();
        this.userId = userId;
        this.userName = userName;
        this.dayTimestamp = dayTimestamp;
        list = new ArrayList<CalendarDayInterval>();
    }

    /**
     * Saved list scroll position
     */
    private int top, index;

    @Override
    public void onPause() {
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);

        super.onPause();
        // Example: first visible row 5 is partly scrolled off with top = -20 and row 6 is laid out
        // at 40, so index becomes 6 and top becomes 40, and the restore lines up a whole row.
        if (listView != null) {
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            if (top < 0 && listView.getChildAt(1) != null) {
                ++index;
                top = listView.getChildAt(1).getTop();
            }
        }
    }

    /**
     * Every branch delegates to super, so each item gets the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean answer;
        switch (item.getItemId()) {
            case android.R.id.home:
                answer = super.onOptionsItemSelected(item);
                break;
            case R.id.action_menu_divider:
                answer = super.onOptionsItemSelected(item);
                break;
            default:
                answer = super.onOptionsItemSelected(item);
                break;
        }
        return answer;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume on every resume, so each return to the fragment refetches the
        // day; progress must already be set by onCreateView.
        loadData();

        super.onResume();
        if (listView != null) {
            listView.setSelectionFromTop(index, top);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restored values override the constructor arguments; if the "userName" key is absent,
        // getString yields null.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId", userId);
            userName = savedInstanceState.getString("userName");
            dayTimestamp = savedInstanceState.getLong("dayTimestamp", dayTimestamp);
        }
    }

    /**
     * Finds the views shown when there is no data or loading failed
     * @param v - v.findViewById()
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView)v.findViewById(R.id.mail_place);
    }

    /**
     * Show no delegates view
     */
    public void showNoData(String string,boolean showAttendee) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showAttendee?View.VISIBLE:View.GONE);
        noDataText.setText(string);
    }

    /**
     * Hide no delegates view
     */
    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    private void checkNotNull(Object reference, String msg) {
        if (reference == null)
            throw new NullPointerException("");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initNoData must run here before any showNoData or hideNoData call, since both use the
        // views it finds.
        View v = inflater.inflate(R.layout.activity, container, false);
        initNoData(v);
        listView = (ListView) v.findViewById(R.id.underline);
        progress = v.findViewById(R.id.textView4);
        adapter = (new CalendarDayListAdapter(getActivity(), userId, userName));


        // xlarge is set only when the host is a MainActivity whose contentDetails is non-null.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).contentDetails != null) {
            adapter.xlarge = true;
        }

        View footer = v.findViewById(com.facebook.R.id.open_graph);
        TextView tfooter = (TextView)v.findViewById(com.facebook.R.id.page);
        footer.setVisibility(View.GONE);
        tfooter.setVisibility(View.GONE);


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("userId", userId);
        outState.putString("userName", userName);
        outState.putLong("dayTimestamp", dayTimestamp);
    }

    private void loadData() {
        progress.setVisibility(View.VISIBLE);
        // Example: dayTimestamp 86400 with userId 7 gives CALENDAR_SERVICE + "/86400/?uid=7"; with
        // userId -1 it gives CALENDAR_SERVICE + "/86400".
        String url =  NetworkUtils.CALENDAR_SERVICE + "/" + dayTimestamp + (userId >= 0 ? "/?uid=" + userId :"");
        loading = true;
        WebServiceClient.doGet(url,
                new WebServiceCallback(url)
        );
    }

    private class WebServiceCallback implements com.jalvito.util.WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        /**
         * Kept so the retry button can repeat the same request.
         */
        String url;
        public WebServiceCallback(String url) {
            this.url = url;
        }

        public void onResponseReceived(byte[] response) {
            // A response can arrive after the fragment has left its activity; it then returns
            // without touching views or the loading flag.
            if (getActivity() == null) {
                return;
            }
            JSonParser parser = new JSonParser();
            list = parser.getCalendarDayIntervals(response);
            LogUtil.logD("data loaded from response. Size " + (list != null ? list.size() : 0));

            if (list == null || list.size() <= 0) {
                showNoData(getString(R.string.no_delegates), false);
            } else {
                hideNoData();
                // A new adapter is built per response from the current userId and userName and
                // gets the whole parsed list.
                adapter = (new CalendarDayListAdapter(getActivity(), userId, userName));
                adapter.setItems(list);
                listView.setAdapter(adapter);
            }
            // Progress is hidden and loading is cleared in both the empty and the filled case.
            progress.setVisibility(View.GONE);
            loading = false;
        }

        @Override
        public void onError(Exception exception) {
            if (getActivity() == null) {
                return;
            }
            loading = false;
            progress.setVisibility(View.GONE);
            showNoData(getString(R.string.no_delegates), false);
            // The dialog is offered for any non-null exception.
            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps while a retry request is running do nothing, and the dialog stays
                        // open until a retry actually starts; each retry gets its own callback, so
                        // a further failure opens a new dialog.
                        if (!loading) {
                            loading = true;
                            progress.setVisibility(View.VISIBLE);
                            WebServiceClient.doGet(url,
                                    new WebServiceCallback(url)
                            );
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }
}
