/*
 * Shows the conference schedule as a swipeable pager of day pages, with an action-bar tab host
 * whose second tab swaps in a list-style schedule fragment. Each resume requests the schedule from
 * the web service, and the inner callback parses the response and builds or refreshes the pager
 * from sessions sorted into per-day lists. On failure it falls back to a session.json file in the
 * content directory, and if that is missing it offers a retry dialog. Page changes update the tab
 * indicator, open a session in the detail pane when the hosting MainActivity has one, and set the
 * sliding menu's touch mode. The fields sessionList, adapter, progressDialog and loading are
 * shared by the fragment and its callbacks.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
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
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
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
import java.util.ArrayList;
import java.util.List;

public class ScheduleViewPagerFragment extends SherlockFragment {

 /**
  * May be null when the no-argument constructor is used; every touch-mode change below checks for
  * null first.
  */
 SlidingMenu slidingMenu;
 ScheduleViewPagerAdapter adapter;

 ViewPager vp;
 ExceptionFriendlyTabIndicator mIndicator;
 TabHost mTabHost;
 /**
  * The no-data views are bound by initNoData and must be set before showNoData or hideNoData runs.
  */
 private LinearLayout noDataLL;
 private TextView noDataText;
 private View noDataImg;
 private ProgressDialog progressDialog;
 /**
  * Flat list from the last successful parse, or null before any parse; it is kept when the server
  * reports the schedule as current, so the pager can be rebuilt from it.
  */
 List<Session> sessionList = null;
 ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();
 /**
  * Set true whenever a request starts and set false in onError; the retry button only sends a new
  * request while it is false.
  */
 private boolean loading = false;
 /**
  * Set true after the first response that yields a non-empty list; checkVersion passes it to the
  * callback as its check flag.
  */
 public boolean isFirstLoaded = false;

 public ScheduleViewPagerFragment() {

 }

 /**
  * Keeps the sliding menu so page changes can adjust its touch mode and so a replacement fragment
  * created in onResume gets the same menu.
  */
 public ScheduleViewPagerFragment(SlidingMenu slidingMenu2) {
  slidingMenu = slidingMenu2;

 }

 private void initNoData(View v) {
  noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
  noDataImg = v.findViewById(R.id.mail_layout);
  noDataText = (TextView) v.findViewById(R.id.mail_place);

 }

 /**
  * With showImg false the image is GONE rather than INVISIBLE, so it takes no space in the layout.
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
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // The retained instance keeps sessionList and other fields across configuration changes while
  // the view is still rebuilt, which is why onCreateView resets the view-bound adapter.
  setRetainInstance(true);

  Log.e("CREATE", "CREAAAATE");
  setHasOptionsMenu(true);

 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  final View v = inflater.inflate(R.layout.notification_template_lines, container, false);
  initNoData(v);
  // Clearing the adapter makes the next response build a new adapter bound to this freshly
  // inflated ViewPager instead of refreshing one tied to an old view.
  this.adapter = null;
  progressDialog = null;

  vp = (ViewPager) v.findViewById(com.facebook.R.id.automatic);
  mIndicator = (ExceptionFriendlyTabIndicator) v.findViewById(com.facebook.R.id.button);

  RelativeLayout mIndicatorLayout = (RelativeLayout) v.findViewById(com.facebook.R.id.box_count);
  ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);

  final View legendDivider = v.findViewById(com.facebook.R.id.open_graph);
  TextView legend = (TextView) v.findViewById(com.facebook.R.id.page);
  legend.setOnClickListener(new View.OnClickListener() {

   @Override
   public void onClick(View v) {
    getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));

   }

  });
  // The legend link and its divider are shown only for a positive stored colour-category count; a
  // count of 0 or any lower stored value hides both.
  if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
   legendDivider.setVisibility(View.VISIBLE);
   legend.setVisibility(View.VISIBLE);
  } else {
   legendDivider.setVisibility(View.GONE);
   legend.setVisibility(View.GONE);
  }
  return v;
 }

 @Override
 public void onStop() {

  // Removes the custom tab view that onResume installs in the action bar, so it does not stay
  // visible over other screens.
  getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
  super.onStop();
 }

 private void switchFragment(Fragment fragment) {
  // Does nothing when the fragment is detached or hosted by any activity other than MainActivity.
  if (getActivity() != null && getActivity() instanceof MainActivity) {

   MainActivity mainActivity = (MainActivity) getActivity();
   mainActivity.switchContent(fragment);
  }
 }

 @Override
 public void onResume() {
  // The tab host is inflated and installed again on every resume, which pairs with onStop turning
  // the custom view off.
  LinearLayout tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_appointment_details, null);
  getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
  getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

  mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
  mTabHost.setup();

  // Each tab's tag is its localized label, and the change listener compares against that same
  // string to tell the tabs apart.
  TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.rate_comments));

  LayoutInflater mInflater = LayoutInflater.from(getActivity());
  View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
  TextView textView = (TextView) tabView.findViewById(R.id.ll_logo_confrenz_bg);
  textView.setText(R.string.rate_comments);

  tspec1.setIndicator(tabView);
  tspec1.setContent(android.R.id.tabcontent);

  mTabHost.addTab(tspec1);

  TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.email_address));

  View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
  TextView textView2 = (TextView) tabView2.findViewById(R.id.ll_logo_confrenz_bg);
  textView2.setText(R.string.email_address);

  tspec2.setIndicator(tabView2);
  tspec2.setContent(android.R.id.tabcontent);

  mTabHost.addTab(tspec2);
  ActionBarUtil.setTabTheme(mTabHost);
  // The listener is set after both tabs are added, so adding them does not trigger it; only
  // choosing the second tab reacts.
  mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

   @Override
   public void onTabChanged(String tabId) {
    // Choosing the second tab replaces this fragment with a ScheduleFragment, seeded with the
    // app-wide cached session list when one exists.
    if (tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.email_address))) {
     Fragment f;
     if (App.getSessionList() != null) {
      f = new ScheduleFragment(App.getSessionList());
     } else {
      f = new ScheduleFragment();
     }

     ((MainActivity) getSherlockActivity()).switchContent(f);
    }

   }

  });

  super.onResume();
  // Non-null here only when the view survived since the last resume, so the existing pages are
  // redrawn, for example after favourites changed elsewhere.
  if (adapter != null) {
   adapter.notifyDataSetChanged();
  }

  // The flag is cleared before switching so the replacement fragment's own onResume does not
  // switch again.
  if (App.getChange()) {
   App.setChange(false);
   switchFragment(new ScheduleViewPagerFragment(slidingMenu));
  }
  if (!isFirstLoaded) {
   loadData();
  } else {
   loadData();
  }
 }

 /**
  * Passing isFirstLoaded as the check flag means the version test runs only after a schedule has
  * loaded once; before that the response is always parsed in full.
  */
 public void checkVersion() {
  int session_version = -1;
  if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT) {
   session_version = PreferencesUtil.getInt("SESSION_VERSION");
  }
  int people_version = -1;
  if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT) {
   people_version = PreferencesUtil.getInt("PEOPLE_VERSION");
  }

  String url = NetworkUtils.SCHEDULE_SERVICE;
  loading = true;
  WebServiceClient.doGet(url, new WebServiceCallback(url, isFirstLoaded));

 }

 /**
  * Uses the one-argument callback, whose check flag stays true, so every response from this path
  * is first tested for being the current version.
  */
 private void loadData() {
  int session_version = -1;
  if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT) {
   session_version = PreferencesUtil.getInt("SESSION_VERSION");
  }
  int people_version = -1;
  if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT) {
   people_version = PreferencesUtil.getInt("PEOPLE_VERSION");
  }

  String url = NetworkUtils.SCHEDULE_SERVICE;
  loading = true;
  WebServiceClient.doGet(url, new WebServiceCallback(url));
 }

 /**
  * Reads the whole cached file into memory in 1024-byte chunks. Returns true whenever the file
  * exists and could be opened, even if the parsed list is empty; returns false only when the file
  * is missing or cannot be opened.
  */
 private boolean readOfflineState() {
  String filename;
  boolean result = false;
  filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
  // This runs on the failure path, so any visible progress dialog is dismissed before the file is
  // read.
  if (progressDialog != null) {
   progressDialog.dismiss();
  }

  File file = new File(filename);
  if (file.exists()) {

   try {
    FileInputStream fis = new FileInputStream(file);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    try {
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
    byte[] bytes;

    bytes = bos.toByteArray();

    JSonParser parser = new JSonParser();
    sessionList = parser.getSessionList(bytes);

    // The pager is built only for a non-empty list; otherwise the no-data message already shown by
    // onError stays visible.
    if (sessionList != null && sessionList.size() > 0) {
     hideNoData();
     switchToViewPager(SessionFactory.getSortSession(sessionList));
    }
    result = true;

   } catch (FileNotFoundException e) {
    e.printStackTrace();
   }
  }
  return result;
 }

 @Override
 public void onSaveInstanceState(Bundle outState) {

  super.onSaveInstanceState(outState);

 }

 @Override
 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  super.onCreateOptionsMenu(menu, inflater);
  inflater.inflate(R.menu.schedule_menu, menu);

 }

 /**
  * Only the private_conversation_message_list item is handled here, by jumping the pager to the
  * adapter's current element; every other item goes to the superclass.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  System.err.println("onoptionsitemselected");
  boolean result;
  switch (item.getItemId()) {
   case android.R.id.home:

    result = super.onOptionsItemSelected(item);
    break;
   case R.id.private_conversation_message_list:

    setActualElement(false);
    result = true;
    break;
   case R.id.action_menu_divider:
    result = super.onOptionsItemSelected(item);
    break;

   default:
    result = super.onOptionsItemSelected(item);
    break;
  }
  return result;
 }

 public void setActualElement(boolean start) {
  // Before a schedule has loaded there is no adapter and no day to move to. The pager moves only
  // once it has laid out child pages.
  if (adapter == null) {
   return;
  }
  int act = adapter.getActualElement();
  if (vp.getChildCount() > 0) {
   vp.setCurrentItem(act, true);
   // The start flag is passed through to the adapter unchanged; the menu path passes false.
   adapter.setActualListElement(act, start);
  }
 }

 /**
  * Reuses the existing adapter or creates one with no schedule list, then wires the pager and
  * indicator. On page 0 the sliding menu opens by dragging anywhere, and on later pages only from
  * the margin, so swipes there reach the pager.
  */
 public void switchToViewPager() {

  // The id comes from the hash of a fixed string, so it is the same value on every call.
  vp.setId("VP".hashCode());
  if (adapter == null) {
   adapter = new ScheduleViewPagerAdapter(getActivity());
  }
  vp.setAdapter(adapter);
  vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
   public void onPageScrollStateChanged(int state) {
    // nothing
   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // nothing
   }

   public void onPageSelected(int position) {

    ScheduleViewPagerFragment.this.mIndicator.onPageSelected(position);
    if (slidingMenu != null) switch (position) {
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
   public void onPageSelected(int position) {

    if (slidingMenu != null) switch (position) {
     case 0:
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
      break;
     default:
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
      break;
    }

   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

   }

   public void onPageScrollStateChanged(int state) {

   }
  });
  mIndicator.setViewPager(vp);
 }

 /**
  * Always builds a new adapter over the per-day lists. An empty outer list shows the no-data
  * message. Otherwise the first non-category session of day 0 is opened in the detail pane; for
  * example, day 0 holding [category header, session 12, session 15] opens session 12.
  */
 public void switchToViewPager(final List<List<Session>> sessionList) {
  LogUtil.logD("Switched to ViewPager");
  vp.setId("VP".hashCode());

  adapter = new ScheduleViewPagerAdapter(getActivity(), sessionList);
  vp.setAdapter(adapter);
  vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

   public void onPageScrollStateChanged(int state) {
    // nothing
   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // nothing
   }

   public void onPageSelected(int position) {

    ScheduleViewPagerFragment.this.mIndicator.onPageSelected(position);
    // The adapter reports the session selected on the current page, with -1 meaning none has been
    // selected.
    int sessionId = ((ScheduleViewPagerAdapter) vp.getAdapter()).getSelectedOnList(vp.getCurrentItem());
    // nothing selected on this page: fall back to its first non-category session
    if (sessionId == -1) {
     for (Session s : ((ScheduleViewPagerAdapter) vp.getAdapter()).getData().get(position)) {
      if (!s.isCategory()) {
       sessionId = s.getId();
       break;
      }
     }
    }

    if (getActivity() instanceof MainActivity) {
     MainActivity main = (MainActivity) getActivity();
     // The id stays -1 when a page holds only category rows, and in that case the detail pane
     // keeps its current fragment.
     if (main.contentDetails != null && sessionId >= 0) {
      SessionFragment fragment = new SessionFragment(sessionId);
      main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
     }
    }
    if (slidingMenu != null) switch (position) {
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
  // -1 is the marker for no session to open, and the check before the detail transaction below
  // tests for it.
  int sessionId = -1;
  if (sessionList.size() == 0) {
   showNoData("No Scheduled", false);
  }
  if (sessionList.size() > 0) {
   for (Session s : sessionList.get(0)) {
    if (!s.isCategory()) {
     sessionId = s.getId();
     break;
    }
   }
  }
  if (getActivity() instanceof MainActivity) {
   MainActivity main = (MainActivity) getActivity();
   if (main.contentDetails != null && sessionId >= 0) {
    SessionFragment fragment = new SessionFragment(sessionId);
    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
   }
  }

  mIndicator.setViewPager(vp);

  // Repeats the pager listener's selection and touch-mode logic, but without forwarding the page
  // change back to the indicator.
  mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
   public void onPageSelected(int position) {
    int sessionId = ((ScheduleViewPagerAdapter) vp.getAdapter()).getSelectedOnList(vp.getCurrentItem());
    if (sessionId == -1) {
     for (Session s : ((ScheduleViewPagerAdapter) vp.getAdapter()).getData().get(position)) {
      if (!s.isCategory()) {
       sessionId = s.getId();
       break;
      }
     }
    }
    if (getActivity() instanceof MainActivity) {
     MainActivity main = (MainActivity) getActivity();
     if (main.contentDetails != null && sessionId >= 0) {
      SessionFragment fragment = new SessionFragment(sessionId);
      main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
     }
    }

    if (slidingMenu != null) switch (position) {
     case 0:
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
      break;
     default:
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
      break;
    }

   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

   }

   public void onPageScrollStateChanged(int state) {

   }
  });
  mIndicator.setViewPager(vp);
 }

 /**
  * Refreshes favourites only on the current page, and needs switchToViewPager to have set an
  * adapter on the pager first.
  */
 public void refreshFavs() {

  ((ScheduleViewPagerAdapter) vp.getAdapter()).refreshFav(vp.getCurrentItem());
 }

 /**
  * A new instance is made for each request. It keeps the url for the retry button, and its check
  * flag decides whether the version test runs.
  */
 private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
  ByteArrayInputStream stream = null;
  boolean check = true;
  String url;

  public WebServiceCallback(String url) {
   this.url = url;
  }

  public WebServiceCallback(String url, boolean check) {
   this.url = url;
   this.check = check;
  }

  /**
   * Steps run in this order: the error check, an optional version check, then parsing. An error
   * with code 3 ends the call before any schedule data is touched.
   */
  @Override
  public void onResponseReceived(byte[] response) {
   boolean isActualVersion = false;
   JSonParser parser = new JSonParser();
   if (parser.isError(response) != null) {
    Err err = parser.isError(response);
    // error code 3: reset the stored user state and return to the start screen
    if (err.getCode() == 3) {
     PreferencesUtil.putInt("USER_ID", -1);
     PreferencesUtil.putString("USER_TOKEN", "");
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

   // When the version check reports the schedule as current, the response is not parsed and the
   // earlier sessionList is shown again.
   if (check) {
    isActualVersion = parser.isActualScheduleVersion(response);
   }

   if (!isActualVersion) {
    sessionList = parser.getSessionList(response);
    LogUtil.logD("data loaded from response. Size " + (sessionList != null ? sessionList.size() : 0));

    if (sessionList != null && sessionList.size() > 0) {
     hideNoData();
     // Every session's favourite flag from the response is copied into SessionFactory, false
     // included, so favourites missing from the server are cleared locally.
     for (Session s : sessionList) {
      if (s.isFavourite()) {
       SessionFactory.setSessionFavourite(s, true);
      } else {
       SessionFactory.setSessionFavourite(s, false);
      }
     }
     // An existing adapter takes the new per-day data in place, keeping the pager and its
     // position; only the first load builds the pager.
     if (adapter != null) {
      adapter.setData(SessionFactory.getSortSession(sessionList));
      adapter.notifyDataSetChanged();
     } else {
      switchToViewPager(SessionFactory.getSortSession(sessionList));
     }

     if (progressDialog != null) {
      progressDialog.dismiss();
     }
     isFirstLoaded = true;
    } else {
     showNoData("No Scheduled", false);
    }
   } else {

    // A current version with no cached list leaves the screen unchanged.
    if (sessionList != null) {
     if (adapter != null) {
      adapter.notifyDataSetChanged();
     } else {
      switchToViewPager(SessionFactory.getSortSession((sessionList)));
     }
    }
   }

   if (progressDialog != null) {
    progressDialog.dismiss();
   }

  }

  @Override
  public void onError(Exception exception) {
   // Returns early when detached, because getString, the dialog and the offline fallback all need
   // an attached activity.
   if (getActivity() == null) {
    return;
   }
   loading = false;
   if (progressDialog != null) {
    progressDialog.dismiss();
   }
   showNoData("No Scheduled", false);
   // The cached file is tried first; the retry dialog appears only when no file could be opened.
   if (!readOfflineState()) {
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
       // A retry creates the progress dialog if needed and sends a new request with the version
       // check on. The dialog closes only when a retry actually starts.
       if (!loading) {
        loading = true;
        if (progressDialog == null) {
         progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.show();
        WebServiceClient.doGet(url, new WebServiceCallback(url));
        dialog.dismiss();
       }

      }
     });

    }

   }
  }

 }
}
