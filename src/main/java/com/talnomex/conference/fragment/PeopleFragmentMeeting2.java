/*
 * Shows conference people in one list, either attendees fetched page by page from a web service or
 * speakers taken from PersonFactory, and lets the user search either group. setPeopleType picks
 * the mode, onCreateView builds the adapter and starts the first attendee page, and onResume sets
 * up the action bar as a plain title (SEPARATE_PEOPLE preference) or as two tabs that call
 * switchPeople. onCreateOptionsMenu switches the action bar between those tabs and a search field,
 * depending on the static searchEnabled flag. Typed text reaches searchPeople, which queries the
 * search service for attendees or filters speakers locally. The fields page, loading, firstLoaded
 * and attendeesLoaded are shared by loadPeople, the load-more listener, the response callback and
 * the offline cache reader, which all update them in the same way.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapterMeeting;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PeopleFragmentMeeting2 extends SherlockFragment {

  TabHost mTabHost;
  LinearLayout tabsLayout;
  RelativeLayout searchLayout;
  LoadMoreListView list;
  ImageButton cancel;
  public EditText search;
  /**
   * Set in onCreate, so it refers to the most recently created instance.
   */
  public static PeopleFragmentMeeting2 staticPeople;
  /**
   * Static, so it outlives this fragment; while true, onCreateOptionsMenu shows the search field
   * instead of the tabs.
   */
  public static boolean searchEnabled = false;

  /**
   * A non-empty value is used once by onResume or searchTag: it is copied into searchString, reset
   * to "" and search mode is turned on.
   */
  public static String tagClick = "";
  private LinearLayout noDataLL;
  private View noDataImg;
  private TextView noDataText;
  /**
   * True while an attendee page request is pending, so load-more and refresh do not issue a second
   * one.
   */
  private boolean loading;
  private ProgressDialog progressDialog;
  /**
   * Page size sent to both services; an attendee page shorter than this marks the list as fully
   * loaded.
   */
  final int limit = 10;
  /**
   * Once true, no progress dialog is shown for later pages, and onCreateView, onResume and the
   * attendee tab do not request the first page again.
   */
  public boolean firstLoaded = false;
  /**
   * Next attendee page to request, starting at 1; it is incremented after each applied page, and
   * page 1 replaces attendeesLoaded instead of appending to it.
   */
  int page = 1;
  boolean isAttendees = true;
  /**
   * Set by onAttach so that the next onCreateOptionsMenu empties the search field instead of
   * restoring searchString.
   */
  boolean clearSearch = false;
  /**
   * Search text saved in onPause and put back into the field by onCreateOptionsMenu.
   */
  String searchString = "";
  /**
   * URL of the newest search request; SearchWebServiceCallback drops any response whose URL
   * differs from it.
   */
  String lastSearchUrl;
  public static final int ATTENDEES = 1;
  public static final int SPEAKERS = 2;
  int type = 0;
  public int peopleType = 0;
  private PeopleTypeStrategy mStrategy;
  /**
   * Filled from PersonFactory in onCreateView; null before that, which makes switchPeople do
   * nothing.
   */
  private List<Person> speakers;

  /**
   * Attendee mode is chosen only for ATTENDEES (1); SPEAKERS, 0 or any other value gives speaker
   * mode.
   */
  public void setPeopleType(int type) {
    LogUtil.logD("Setting people type " + type);
    this.peopleType = type;
    isAttendees = (peopleType == ATTENDEES);
    mStrategy = (isAttendees ? new AttendeesStrategy() : new SpeakersStrategy());
    LogUtil.logD("Setting people isAttendees= " + isAttendees);
  }

  public int getPeopleType() {
    return this.peopleType;
  }

  /**
   * Attendee pages loaded so far, from the service or the offline cache, in request order.
   */
  List<Person> attendeesLoaded = new ArrayList<>();
  /**
   * Results of the latest attendee search; it is cleared and refilled in place rather than
   * replaced.
   */
  List<Person> attendeesSearched = new ArrayList<>();
  private PersonWithSectionListAdapterMeeting adapter;

  /**
   * Must run on the inflated view before showNoData or hideNoData are called, because both use
   * these cached views.
   */
  private void initNoData(View v) {
    this.noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
    this.noDataImg = v.findViewById(R.id.mail_layout);
    this.noDataText = (TextView) v.findViewById(R.id.mail_place);
  }

  /**
   * showImg only toggles the image; the container and text are always shown.
   */
  public void showNoData(String text, boolean showImg) {
    this.noDataLL.setVisibility(View.VISIBLE);
    this.noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    this.noDataText.setText(text);
  }

  public void hideNoData() {
    this.noDataLL.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.logD("People fragment created " + this);
    // With the instance retained, fields such as attendeesLoaded, page and firstLoaded survive a
    // configuration change, and onAttach runs again with the new activity.
    this.setRetainInstance(true);
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
    setHasOptionsMenu(true);
    staticPeople = this;
  }

  @Override
  public void onPause() {
    // search is null until onCreateOptionsMenu has run, hence the check.
    if (search != null) searchString = search.getText().toString();
    super.onPause();
  }

  @Override
  public void onDetach() {
    // Turns off the custom action bar view (tabs or search field) so it does not stay on the
    // activity after this fragment leaves.
    getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
    super.onDetach();
  }

  @Override
  public void onAttach(Activity activity) {
    // The retained instance gets a new activity here, so the progress dialog is rebuilt for it,
    // replacing the one made in onCreate.
    clearSearch = true;
    progressDialog = new ProgressDialog(activity);
    super.onAttach(activity);
  }

  /**
   * Calling invalidateOptionsMenu rebuilds the menu in search mode, and onCreateOptionsMenu then
   * puts searchString into the field, unless clearSearch is set.
   */
  public void searchTag() {
    if (!tagClick.equalsIgnoreCase("")) {
      searchString = tagClick;
      tagClick = "";
      searchEnabled = true;
      getSherlockActivity().invalidateOptionsMenu();
    }
  }

  @Override
  public void onResume() {
    if (!tagClick.equalsIgnoreCase("")) {
      searchString = tagClick;
      tagClick = "";
      searchEnabled = true;
      getSherlockActivity().invalidateOptionsMenu();
    }
    // With SEPARATE_PEOPLE set, each mode gets its own title and no tabs; otherwise one tab host
    // switches between the two modes.
    if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {

      if (this.peopleType == ATTENDEES) {


        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(this.getSherlockActivity(), "attendees"));
        // Shows attendees already loaded, then requests page 1 only if no page has been applied
        // yet.
        switchPeople(false);

        this.isAttendees = true;
        list.setAllLoaded(false);
        list.setOnLoadMoreListener(lOnLoadMore);
        if (!firstLoaded) loadPeople();
        list.setAllLoaded(false);
      } else if (this.peopleType == SPEAKERS) { //speakers

        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(this.getSherlockActivity(), "speakers"));

        switchPeople(true);
        this.isAttendees = false;
        // Speakers are not paged, so marking the list fully loaded keeps load-more from firing.
        list.setAllLoaded(true);
      }
    } else {
      // The tab layout is inflated again on every resume and becomes the custom action bar view.
      tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_appointment_details, null);
      getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
      getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

      mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
      mTabHost.setup();

      String speakers = StringManager.getString(this.getSherlockActivity(), "speakers");
      TabHost.TabSpec tspec1 = mTabHost.newTabSpec(speakers);
      LayoutInflater mInflater = LayoutInflater.from(getActivity());
      View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
      TextView textView = (TextView) tabView.findViewById(R.id.ll_logo_confrenz_bg);
      textView.setText(speakers);
      tspec1.setIndicator(tabView);
      tspec1.setContent(android.R.id.tabcontent);

      TabHost.TabSpec tspec2 = mTabHost.newTabSpec(this.getSherlockActivity().getString(R.string.additional_questions));

      View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
      TextView textView2 = (TextView) tabView2.findViewById(R.id.ll_logo_confrenz_bg);
      textView2.setText(R.string.additional_questions);
      tspec2.setIndicator(tabView2);
      tspec2.setContent(android.R.id.tabcontent);

      // The tab tagged with R.string.additional_questions is the attendee tab, as the listener
      // below shows; it is added first, so index 0 is attendees and index 1 is speakers.
      mTabHost.addTab(tspec2);
      mTabHost.addTab(tspec1);

      ActionBarUtil.setTabTheme(mTabHost);

      if (isAttendees) {
        mTabHost.setCurrentTab(0);
      } else {
        mTabHost.setCurrentTab(1);
      }

      mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
          // Tabs are told apart by comparing the tag with that string, ignoring case.
          if (tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.additional_questions))) {
            switchPeople(false);
            isAttendees = true;
            list.setAllLoaded(false);
            list.setOnLoadMoreListener(lOnLoadMore);
            if (!firstLoaded)
              loadPeople();
            list.setAllLoaded(false);
          } else {
            switchPeople(true);
            isAttendees = false;
            list.setAllLoaded(true);
          }
          // Rebuilds the menu so that the refresh and add items match the new mode.
          getSherlockActivity().invalidateOptionsMenu();
        }
      });
      getSherlockActivity().invalidateOptionsMenu();
    }
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LogUtil.logD("onCreateView isAttendees" + isAttendees);
    View v = inflater.inflate(R.layout.item_gallery, container, false);
    // Speakers are read once per view creation; local speaker search and switchPeople(true) use
    // this list.
    speakers = PersonFactory.getSpeakers();
    initNoData(v);

    list = (LoadMoreListView) v.findViewById(R.id.SRC_OUT);
    adapter = new PersonWithSectionListAdapterMeeting(getActivity());
    MainActivity main = (MainActivity) getActivity();
    // A non-null contentDetails enables the xlarge adapter, and in switchPeople it also makes the
    // first person's profile open beside the list.
    if (main.contentDetails != null) {
      adapter.xlarge = true;
    }
    list.setAdapter(adapter);
    if (getPeopleType() == SPEAKERS)
      adapter.setItems(speakers, true);
    if (speakers.size() > 0) {
      hideNoData();
    } else {
      showNoData(StringManager.getString(this.getSherlockActivity(), "no_speakers"), false);
    }


    System.err.println("!allLoaded");
    list.setOnLoadMoreListener(lOnLoadMore);
    // switchPeople(false) then puts attendeesLoaded into the adapter, and the first page is
    // requested unless a retained instance already has one.
    switchPeople(false);
    list.setAllLoaded(false);
    list.setOnLoadMoreListener(lOnLoadMore);
    if (!firstLoaded) loadPeople();
    list.setAllLoaded(false);
    return v;
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // A new search layout, and so a new EditText, is inflated each time the menu is rebuilt, so
    // the cancel and text listeners below are attached again.
    searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_add_appointment, null);

    inflater.inflate(R.menu.people_menu, menu);

    menu.findItem(R.id.private_messages_list).setIcon(ActionBarUtil.getSearchIcon());

    MenuItem refresh = menu.findItem(R.id.private_messages_search).setIcon(ActionBarUtil.getRefreshIcon());
    MenuItem empty = menu.findItem(R.id.private_messages_cancel).setIcon(R.drawable.ic_add_white_36dp);

    // Refresh appears only in attendee mode, because only attendees come from the paged service;
    // the other item is shown for speakers but always disabled.
    if (isAttendees) {
      refresh.setVisible(true);
      empty.setVisible(false);
    } else {
      refresh.setVisible(false);
      empty.setVisible(true);
    }
    empty.setEnabled(false);
    search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);

    // Entering search mode clears attendeesSearched, so the list shows the no-data text until text
    // is typed.
    if (searchEnabled) {
      refresh.setVisible(false);
      empty.setVisible(false);
      getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
      getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      menu.findItem(R.id.private_messages_list).setVisible(false);
      attendeesSearched.clear();
      if (adapter != null)
        adapter.setItems(attendeesSearched, false);

      if (attendeesSearched.size() > 0) {
        hideNoData();
      } else {
        showNoData(this.getSherlockActivity().getString(R.string.new_one), false);
      }

      //focus the search field and open keyboard
      search.requestFocus();
      InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
    } else {
      getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
      getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      menu.findItem(R.id.private_messages_list).setVisible(true);
      // Leaving search mode puts the full list of the current mode back into the adapter.
      if (adapter != null) {
        if (isAttendees) {
          adapter.setItems(attendeesLoaded, false);
          if (attendeesLoaded.size() > 0) {
            hideNoData();
          } else {
            showNoData(this.getSherlockActivity().getString(R.string.new_one), false);
          }
        } else {
          adapter.setItems(speakers, true);
          if (speakers.size() > 0) {
            hideNoData();
          } else {
            showNoData(StringManager.getString(this.getActivity(), "no_speakers"), false);
          }
        }
      }

      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);

    ActionBarUtil.setEditTextTheme(search, 1);
    cancel.setImageResource(ActionBarUtil.getXIcon());
    cancel.setVisibility(View.GONE);

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        search.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
      }
    });

    // The field is emptied before the watcher is attached, so clearing it sends no search.
    if (clearSearch)
      search.setText("");

    // Every edit sends a search; in attendee mode each keystroke starts a web request.
    search.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        searchPeople(s.toString());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // A restored searchString is set after the watcher is attached, so it searches again, and the
    // cursor is then moved to the end of the text.
    if (clearSearch)
      clearSearch = false;
    else {
      search.setText(searchString);
      Editable etext = search.getText();
      Selection.setSelection(etext, etext.length());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    switch (item.getItemId()) {
      // Refresh restarts attendee loading from page 1 via loadPeople(true).
      case R.id.private_messages_search: {
        loadPeople(true);
        break;
      }

      // Turns on search mode; the menu rebuild shows the search field and opens the keyboard.
      case R.id.private_messages_list: {
        searchEnabled = true;
        getSherlockActivity().invalidateOptionsMenu();
        break;
      }

      case android.R.id.home:
        return super.onOptionsItemSelected(item);
      case R.id.action_menu_divider:
        return super.onOptionsItemSelected(item);
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Works only after onCreateOptionsMenu has assigned search.
   */
  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
  }

  /**
   * Puts the chosen list into the adapter and shows the no-data text when it is empty. When
   * contentDetails is present, it also opens a ProfileFragmentMeeting2 in R.id.SRC for the first
   * entry whose isCategory() is false and returns. Speakers are passed by id; for attendees,
   * ProfileFragment.attendee is set and -5 is passed. It does nothing before onCreateView, while
   * adapter or speakers is null.
   */
  public void switchPeople(boolean isSpeakers) {
    if (adapter != null) {
      if (speakers != null) {
        if (isSpeakers) {
          adapter.setItems(speakers, isSpeakers);
          if (speakers.size() > 0) {
            hideNoData();
            if (getActivity() instanceof MainActivity) {
              MainActivity main = (MainActivity) getActivity();
              if (main.contentDetails != null) {
                int speakerId = -1;
                for (com.talnomex.conference.model.Person p : speakers) {
                  if (!p.isCategory()) {
                    speakerId = p.getId();
                    break;
                  }
                }
                if (speakerId >= 0) {
                  ProfileFragmentMeeting2 fragment = new ProfileFragmentMeeting2(speakerId);
                  fragment.peopleFragment = this;

                  main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                }
                return;
              }
            }
          } else {
            showNoData(StringManager.getString(this.getSherlockActivity(), "no_speakers"), false);
          }
        } else {
          adapter.setItems(attendeesLoaded, isSpeakers);
          if (attendeesLoaded.size() > 0) {
            hideNoData();

            if (getActivity() instanceof MainActivity) {
              MainActivity main = (MainActivity) getActivity();
              if (main.contentDetails != null) {
                boolean found = false;

                for (com.talnomex.conference.model.Person p : attendeesLoaded) {
                  if (!p.isCategory()) {
                    ProfileFragment.attendee = p;
                    found = true;
                    break;
                  }
                }

                if (found) {
                  ProfileFragmentMeeting2 fragment = new ProfileFragmentMeeting2(-5);
                  fragment.peopleFragment = this;

                  main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                }
                return;
              }
            }
          } else {
            showNoData(this.getSherlockActivity().getString(R.string.new_one), false);
          }
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Online, it shows online info and, in attendee mode, loads the next page unless one is pending.
   * Offline, it only shows offline info in attendee mode.
   */
  private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
    @Override
    public void onLoadMore() {
      System.err.println("onLoadMore");
      if (isOnline()) {
        list.displayOnlineInfo();

        if (!loading && isAttendees) {
          loadPeople();
        }
      } else {
        if (isAttendees) {
          list.DisplayOfflineInfo();
        }
      }
    }
  };

  /**
   * refreshAll resets paging so that the next response replaces attendeesLoaded; loading is
   * cleared too, so a request is sent even if an earlier one is pending.
   */
  public void loadPeople(boolean refreshAll) {
    System.err.println("dsad refresh loadpeople");
    if (refreshAll) {
      loading = false;
      firstLoaded = false;
      page = 1;
      list.setAllLoaded(false);
    }
    loadPeople();
  }

  /**
   * Attendee mode only. With page 3 the URL is PEOPLE_SERVICE +
   * "?page=3&limit=10&person_type=attendee". The progress dialog is shown only until the first
   * page arrives.
   */
  public void loadPeople() {
    LogUtil.logD("isAttendees " + isAttendees);
    // The loading flag stops load-more from issuing a second request while one is pending. It is
    // cleared when a page has been applied, on an invalid reply and on any error.
    if (isAttendees && !loading) {
      loading = true;
      if (!firstLoaded) {
        if (!progressDialog.isShowing()) {
          progressDialog.show();
          System.err.println("progress show");
        }
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
      }
      String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
      WebServiceClient.doGet(url, new WebServiceCallback(url));
    }
  }

  /**
   * Does nothing unless searchEnabled. Attendee text is URL-encoded (e.g. "ann lee" becomes
   * "ann+lee"); if encoding throws, the raw text is sent. Speakers are filtered locally by a
   * case-insensitive substring match on "first last", so "n l" matches "Ann Lee", and empty text
   * matches every speaker.
   */
  private void searchPeople(String search) {
    if (searchEnabled) {
      if (isAttendees) {
        String searchText = search;
        try {
          searchText = URLEncoder.encode(search, "utf-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
        // Recorded before the request is sent, so any earlier search response still in flight is
        // ignored when it arrives.
        lastSearchUrl = url;
        WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
      } else {
        String lowerSearch = search.toLowerCase();
        List<Person> foundSpeakers = new ArrayList<>();
        for (Person speaker : speakers) {
          String all = speaker.getFirstName() + " " + speaker.getLastName();
          if (all.toLowerCase().contains(lowerSearch)) {
            foundSpeakers.add(speaker);
          }
        }
        adapter.setItems(foundSpeakers, true);
        if (foundSpeakers.size() > 0) {
          hideNoData();
        } else {
          showNoData(StringManager.getString(this.getSherlockActivity(), "no_speakers"), false);
        }
      }
    }
  }

  /**
   * Handles one attendee page response and keeps its URL so the retry dialog can send the same
   * request again.
   */
  private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

    ByteArrayInputStream stream = null;
    String url;

    public WebServiceCallback(String url) {
      this.url = url;
    }

    @Override
    public void onResponseReceived(byte[] response) {
      // Dismissed before parsing, so the dialog closes whether the reply is valid or not.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
        System.err.println("progress dismiss");
      }
      JSonParser parser = new JSonParser();
      if (parser.isValid(response)) {
        // Only page 1 asks the parser to save the result, under the same file name that
        // readOfflineState reads from the content directory.
        boolean shouldSaveResult = (page == 1);
        List<Person> resultList = parser.getPeopleSearch(response, shouldSaveResult, "/attendees.json");
        // isAttendees is checked when the response arrives, not when it was requested. If the user
        // has switched to speakers by then, the page is dropped, page stays unchanged and loading
        // is cleared, so switching back requests it again.
        if (isAttendees) {
          if (page == 1) {
            attendeesLoaded = resultList;
          } else {
            attendeesLoaded.addAll(resultList);
          }
          adapter.setItems(attendeesLoaded, false);
          if (attendeesLoaded.size() > 0) {
            hideNoData();
          } else {
            showNoData(getSherlockActivity().getString(R.string.new_one), false);
          }

          list.onLoadMoreComplete();
          // With limit 10, a reply of 7 people ends paging. If there are exactly 20 attendees,
          // page 3 returns 0 and ends it.
          if (resultList.size() < limit) {
            list.allLoaded();
          }
          page++;
          loading = false;
          if (!firstLoaded) {
            firstLoaded = true;
          }
        } else {
          loading = false;
        }
      } else {
        // An invalid reply stops the load-more indicator and shows the parsed error message; page
        // is not advanced.
        loading = false;
        list.onLoadMoreComplete();
        ConnectionError error = parser.getError(response);
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onError(Exception exception) {
      LogUtil.logD("WebServiceCallback on error");

      if (exception instanceof Exception) {
        loading = false;
        list.onLoadMoreComplete();
        if (adapter.getCount() == 0) {
          loading = false;
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            System.err.println("progress dismiss");
          }
          // fall back to the cached attendee list
          if (!readOfflineState()) {
            final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
            dialog.show();
            dialog.setTitle(getString(R.string.done));
            dialog.setInfoText(getString(R.string.good));
            dialog.setOkButtonText(getString(R.string.question_count_one));
            dialog.setCancelButtonText(getString(R.string.attendee));
            dialog.setOkButtonOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                if (!loading) {
                  loading = true;
                  progressDialog.show();
                  WebServiceClient.doGet(WebServiceCallback.this.url, new WebServiceCallback(WebServiceCallback.this.url));
                  dialog.dismiss();
                }
              }
            });
          }
        }
      }
    }
  }

  /**
   * Handles attendee search responses and applies only the one whose URL matches lastSearchUrl.
   */
  private class SearchWebServiceCallback implements WebServiceClient.IWebserviceCallback {

    ByteArrayInputStream stream = null;
    String url;

    public SearchWebServiceCallback(String url) {
      this.url = url;
    }

    @Override
    public void onResponseReceived(byte[] response) {
      if (!url.equals(lastSearchUrl)) {
        return;
      }

      JSonParser parser = new JSonParser();
      if (parser.isValid(response)) {
        List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
        // The list is cleared and refilled in place, so the adapter keeps the same list object.
        // Responses for older search text are dropped, so only the latest search is shown.
        attendeesSearched.clear();
        attendeesSearched.addAll(resultList);
        adapter.setItems(attendeesSearched, false);
        if (attendeesSearched.size() > 0) {
          hideNoData();
        } else {
          showNoData(getSherlockActivity().getString(R.string.new_one), false);
        }
      } else {
        ConnectionError error = parser.getError(response);
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * A retry dialog appears only when the adapter is empty. The retried response is applied only
     * if no newer search has replaced lastSearchUrl in the meantime.
     */
    @Override
    public void onError(Exception exception) {
      if (exception instanceof Exception) {
        if (adapter.getCount() == 0) {
          final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
          dialog.show();
          dialog.setTitle(getString(R.string.done));
          dialog.setInfoText(getString(R.string.good));
          dialog.setOkButtonText(getString(R.string.question_count_one));
          dialog.setCancelButtonText(getString(R.string.attendee));
          dialog.setOkButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

              String url = SearchWebServiceCallback.this.url;
              WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
              dialog.dismiss();
            }
          });
        }
      }
    }
  }

  /**
   * Reads the whole cached attendees file in 1024-byte chunks and applies it exactly as a page
   * response would be applied: page 1 replaces, later pages append, and page, loading and
   * firstLoaded are updated. Returns false if the file is missing or cannot be opened. A read
   * error stops reading, and only the bytes read so far are parsed.
   */
  private boolean readOfflineState() {
    //read file, put into adapter
    boolean success = true;
    String filename = SDCardUtil.getContentDir(App.getContext()) + "/attendees.json";
    File file = new File(filename);
    boolean exists = file.exists();
    try {
      if (exists) {
        FileInputStream fis;
        fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
          for (int readNum; (readNum = fis.read(buf)) != -1; ) {
            bos.write(buf, 0, readNum);
            System.out.println("read " + readNum + " bytes,");
          }
        } catch (IOException ex) {
        }
        try {
          fis.close();
        } catch (IOException ex) {
        }
        byte[] bytes = bos.toByteArray();

        List<Person> attendees = new JSonParser().getPeopleSearch(bytes, false, "/attendees.json");
        // Same replace-or-append rule as WebServiceCallback, so the cached list can be shown as
        // the first page or appended after pages already loaded.
        if (page == 1) {
          attendeesLoaded = attendees;
        } else {
          attendeesLoaded.addAll(attendees);
        }

        adapter.setItems(attendeesLoaded, false);
        if (attendeesLoaded.size() > 0) {
          hideNoData();
        } else {
          showNoData(this.getSherlockActivity().getString(R.string.new_one), false);
        }

        list.onLoadMoreComplete();
        // Uses the size of the cached list, not the total, so a cache of fewer than 10 people ends
        // paging.
        if (attendees.size() < limit) {
          list.allLoaded();
        }
        page++;
        loading = false;
        if (!firstLoaded) {
          firstLoaded = true;
        }
        return success;
      } else {
        return false;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns true while the active network is connected or connecting, and false when there is no
   * active network.
   */
  public boolean isOnline() {
    ConnectivityManager cm =
            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  /**
   * setPeopleType assigns AttendeesStrategy for the attendee type and SpeakersStrategy for any
   * other type.
   */
  private interface PeopleTypeStrategy {
    void requestPeople(int page, int limit);

    void onRequestedPeopleLoaded(List<Person> result);
  }

  private class SpeakersStrategy implements PeopleTypeStrategy {

    @Override
    public void requestPeople(int page, int limit) {
    }

    @Override
    public void onRequestedPeopleLoaded(List<Person> result) {
    }
  }

  private class AttendeesStrategy implements PeopleTypeStrategy {

    @Override
    public void requestPeople(int page, int limit) {
    }

    @Override
    public void onRequestedPeopleLoaded(List<Person> people) {
    }
  }
}
