/*
 * Fetches the list of calendar days and shows one pager page per day through
 * CalendarViewPagerAdapter, with a tab indicator above the pager. Every onResume calls loadData,
 * which sends a GET to CALENDAR_SERVICE + "/days" behind a progress dialog. The callback either
 * handles error code 3 by clearing preferences and restarting at StartActivity, or parses the days
 * and updates the existing adapter or builds the pager with switchToViewPager. On a network error
 * it falls back to a cached calendardays.json in the content directory, and it offers a retry
 * dialog only when that file is absent. Page selection sets the sliding menu to full-screen touch
 * on page 0 and to margin touch on any other page.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarViewPagerFragment extends SherlockFragment {

    ViewPager vp;
    ExceptionFriendlyTabIndicator mIndicator;
    CalendarViewPagerAdapter adapter;
    /**
     * Day values from the most recent parse, written by both the network callback and the offline
     * reader.
     */
    List<Long> calendarDays = null;
    ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();
    /**
     * Never changed from -1 here; it is passed unchanged to every adapter this fragment builds.
     */
    private int userId = -1;
    private String userName = "";
    /**
     * Null when the no-argument constructor is used, so each page listener checks it before
     * changing touch modes.
     */
    SlidingMenu slidingMenu;

    /**
     * no delegate view
     */
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * Shared with the retry button, which starts a request only while this is false.
     */
    private boolean loading = false;

    public CalendarViewPagerFragment(){};

    public CalendarViewPagerFragment(SlidingMenu slidingMenu){
        this.slidingMenu = slidingMenu;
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
        // The text shown is always the no_delegates resource, and the image appears only when
        // showAttendee is true.
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showAttendee?View.VISIBLE:View.GONE);
        noDataText.setText(R.string.no_delegates);
    }

    /**
     * Hide no delegates view
     */
    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so fields such as calendarDays survive a configuration
        // change while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_template_lines, container, false);

        initNoData(view);

        // The instance is retained, so these fields would still refer to the previous view's
        // objects. Clearing adapter makes the next successful response call switchToViewPager for
        // the new pager, and clearing progressDialog makes loadData create a dialog for the
        // current activity.
        adapter = null;
        progressDialog = null;
        vp = (ViewPager) view.findViewById(com.facebook.R.id.automatic);

        mIndicator = (ExceptionFriendlyTabIndicator) view.findViewById(com.facebook.R.id.button);
        RelativeLayout mIndicatorLayout = (RelativeLayout) view.findViewById(com.facebook.R.id.box_count);
        // The indicator and its layout are prepared here, but they are bound to the pager only
        // once switchToViewPager runs.
        ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);

        View footer = view.findViewById(com.facebook.R.id.open_graph);
        TextView tfooter = (TextView)view.findViewById(com.facebook.R.id.page);
        footer.setVisibility(View.GONE);
        tfooter.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStop() {

        // Hides the custom action bar view whenever the fragment stops.
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);

        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null after a fresh view, so this refresh only happens when the existing view
        // is resumed again.
        if(adapter != null) {
            adapter.notifyDataSetChanged();

        }

        // Called on every resume, not only the first, so the day list is re-requested each time
        // the fragment comes back.
        loadData();
    }

    private void loadData() {
        // Unlike the day fragment, the request has no user or day segment.
        String url =  NetworkUtils.CALENDAR_SERVICE + "/days";
        loading = true;
        // One ProgressDialog is created lazily per view and reused for every load and retry.
        if(progressDialog==null) {
            progressDialog =  new ProgressDialog(getActivity());
        }
        progressDialog.show();
        // The message is set after show(), on the same dialog instance that the callbacks later
        // dismiss.
        progressDialog.setMessage(getActivity().getString(R.string.fill_out_your_profile2));
        WebServiceClient.doGet(url,
                new WebServiceCallback(url)
        );
    }

    /**
     * Returns true whenever the cache file exists, even if reading stops early or parsing gives no
     * days; the pager is rebuilt only when at least one day is parsed. Returns false when the file
     * is absent or cannot be opened.
     */
    private boolean readOfflineState() {
        boolean rs = false;
        String fName = SDCardUtil.getContentDir(App.getContext()) + "/calendardays.json";
        // The dialog is dismissed before reading, so no spinner stays up during the offline
        // fallback.
        if(progressDialog!=null)
            progressDialog.dismiss();
        File aFile = new File(fName);
        if (aFile.exists()) {

            try {
                FileInputStream fis = new FileInputStream(aFile);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in chunks of up to 1024 bytes. An IOException ends the loop
                    // but keeps the bytes read so far, and these are still parsed.
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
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
                // Overwrites calendarDays even when the cached file yields null or an empty list.
                calendarDays = parser.getCalendarDays(bytes);
                if (calendarDays != null && calendarDays.size() > 0) {
                    hideNoData();
                    switchToViewPager(calendarDays);
                }

                rs = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One dialog per view, shared by loadData, the response and error callbacks and the retry
     * button.
     */
    ProgressDialog progressDialog;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean answer;
        System.err.println("onoptionsitemselected");
        switch (item.getItemId()) {
            case android.R.id.home:
                answer = super.onOptionsItemSelected(item);
                break;
            case R.id.action_menu_divider:
                answer = super.onOptionsItemSelected(item);
                break;
            // Jumps the pager to the adapter's actual element and consumes the event.
            case R.id.private_conversation_message_list:
                setActualElement(false);
                answer = true;
                break;
            default:
                answer = super.onOptionsItemSelected(item);
                break;
        }
        return answer;
    }

    /**
     * adapter must already exist, since getActualElement is called first. The jump happens only
     * once the pager has child views, and start is passed on to the adapter.
     */
    public void setActualElement(boolean start) {
        int act = adapter.getActualElement();

        if(vp.getChildCount() > 0){
            vp.setCurrentItem(act, true);
            adapter.setActualListElement(act, start);
        }
    }

    public void switchToViewPager() {
        // Both switch methods give the pager the same fixed id, taken from the hashCode of the
        // string "VP".
        vp.setId("VP".hashCode());
        // Reuses an existing adapter; a newly created one gets no day list.
        if (adapter == null) {
            adapter = new CalendarViewPagerAdapter(getChildFragmentManager(), getActivity(), userId, userName);
        }
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int arg0) {
                // Forwards the selection to the tab indicator before updating the sliding menu.
                mIndicator.onPageSelected(arg0);
                // Page 0 allows full-screen swipes to open the menu; other pages restrict them to
                // the margin.
                if (slidingMenu != null) switch (arg0) {
                    case 0:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;
                }
            }
        });

        vp.setCurrentItem(0);

        mIndicator.setViewPager(vp);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                if (slidingMenu != null) switch (arg0) {
                    case 0:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;
                }
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        mIndicator.setViewPager(vp);
    }

    public void switchToViewPager(List<Long> calendarDays) {
        LogUtil.logD("Switched to ViewPager");
        vp.setId("VP".hashCode());
            // Unlike the no-argument version, this always replaces the adapter with one built from
            // the given days.
            adapter = new CalendarViewPagerAdapter(getChildFragmentManager(), getActivity(), userId,userName, calendarDays);
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int arg0) {
                mIndicator.onPageSelected(arg0);
                if (slidingMenu != null) switch (arg0) {
                    case 0:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;
                }
            }
        });

        vp.setCurrentItem(0);

        mIndicator.setViewPager(vp);
        // The indicator gets its own listener with the same touch-mode rule as the pager listener.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                if (slidingMenu != null) switch (arg0) {
                    case 0:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;
                }
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        mIndicator.setViewPager(vp);
    }

    public void refreshFavs() {
        ((ScheduleViewPagerAdapter) vp.getAdapter()).refreshFav(vp.getCurrentItem());
    }

    private class WebServiceCallback implements com.jalvito.util.WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        public WebServiceCallback(String url) {
            this.url = url;
        }

        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // Error code 3 wipes the stored session and restarts at StartActivity. Execution then
            // stops without parsing days from the response.
            if(parser.isError(response)!=null) {
                Err err = parser.isError(response);
                if(err.getCode() == 3) {
                    PreferencesUtil.putInt("USER_ID", -1);
                    PreferencesUtil.putString("USER_TOKEN","");
                    PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
                    PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
                    PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
                    PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
                    PreferencesUtil.putInt("PEOPLE_VERSION", -1);

                    PreferencesUtil.clearPreferences();

                    startActivity(new Intent(getSherlockActivity(), StartActivity.class));
                    getSherlockActivity().finish();
                    return;
                }
            }

            // Error codes other than 3 fall through, and the same response is still parsed for
            // days.
            calendarDays = parser.getCalendarDays(response);
            LogUtil.logD("data loaded from response. Size " + (calendarDays != null ? calendarDays.size() : 0));

            if (calendarDays == null || calendarDays.size() <= 0) {
                showNoData(getString(R.string.no_delegates), false);
            } else {
                hideNoData();
                // When the adapter already exists, its data is replaced in place; otherwise the
                // pager is built around a new adapter.
                if(adapter != null) {
                    adapter.setData(calendarDays);
                    adapter.notifyDataSetChanged();
                } else
                    switchToViewPager(calendarDays);
                if(progressDialog!=null)
                    progressDialog.dismiss();

            }
            // The dialog is dismissed in both the empty and the filled case. loading is not
            // cleared on this path.
            if(progressDialog!=null)
                progressDialog.dismiss();
        }

        @Override
        public void onError(Exception exception) {
            // Clears loading and the spinner and shows the empty-state view, then tries the cached
            // file; if that file has days, readOfflineState hides the empty-state view again.
            loading = false;
            if(progressDialog!=null)
                progressDialog.dismiss();
            showNoData(getString(R.string.no_delegates), false);
            // The retry dialog appears only when no cache file exists.
            if(!readOfflineState()) {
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
                            // Repeats loadData's steps inline with the stored url. The dialog
                            // stays open until a retry starts, and each retry gets a fresh
                            // callback, so a further failure runs this fallback again.
                            if (!loading) {
                                loading = true;
                                if(progressDialog==null) {
                                    progressDialog =  new ProgressDialog(getActivity());
                                }
                                progressDialog.show();
                                progressDialog.setMessage(getActivity().getString(R.string.fill_out_your_profile2));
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
}
